/*
 * A Persister that keeps its objects in a shared ShareCacheFlusher, keyed by this instance and the
 * id's ordinal. get looks in the cache (pending writes first), then falls back to innerLoad.
 * update leaves the write to the flusher, which later calls write; save writes at once.
 */
package com.norsato.tern.ext;

import com.norsato.tern.Persistent;
import com.norsato.tern.Persister;
import com.norsato.tern.UniteId;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 带缓存的存储器。对象按序号缓存在共用的ShareCacheFlusher里，写入经它延后；
 * 子类实现innerLoad/innerSave/innerDelete三个存储方法。
 */
public abstract class PersisterCache<E extends Persistent> implements Persister<E> {
	protected static final Logger _Logger = LoggerFactory.getLogger(PersisterCache.class);

	/**
	 * 新序号：从启动时的毫秒数起递增
	 */
	static final AtomicLong _Ordinal = new AtomicLong(System.currentTimeMillis());

	final ShareCacheFlusher m_Cache;
	final String m_Name;

	/**
	 * @param name
	 *            名称（表名，即简单类名），也是新标识的类型名
	 */
	public PersisterCache(ShareCacheFlusher cache, String name) {
		m_Cache = cache;
		m_Name = name;
	}

	public String getName() {
		return m_Name;
	}

	/**
	 * 删除标识对应的记录。
	 */
	protected abstract boolean innerDelete(String id);

	/**
	 * @return 标识对应的对象；没有时为null
	 */
	protected abstract E innerLoad(String id);

	/**
	 * 写入对象。
	 */
	protected abstract String innerSave(E obj);

	@Override
	public E get(String id) {
		if (id == null) {
			return null;
		}
		String ordinal = UniteId.getOrdinal(id);
		@SuppressWarnings("unchecked")
		E obj = (E) m_Cache.get(this, ordinal);
		if (obj == null) {
			obj = innerLoad(id);
			if (obj != null) {
				// Only found objects are cached, so a missing id reaches innerLoad again on every
				// call.
				m_Cache.put(this, ordinal, obj);
			}
		}
		return obj;
	}

	@Override
	public E get(UniteId id) {
		return id == null ? null : get(id.getId());
	}

	/**
	 * @return 序号为"x-"加十六进制数、类型为getName()、没有远程标识的标识
	 */
	@Override
	public UniteId getNewId() {
		return UniteId.valueOf("x-" + Long.toHexString(_Ordinal.incrementAndGet()), m_Name, null);
	}

	@Override
	public boolean remove(String id) {
		// Removing the pending entry first keeps a later flush from writing the deleted object
		// back.
		m_Cache.remove(this, UniteId.getOrdinal(id));
		return innerDelete(id);
	}

	@Override
	public boolean remove(UniteId id) {
		return remove(id.getId());
	}

	@Override
	public void cleanup() {
		m_Cache.cleanup(this);
	}

	/**
	 * 标记待写。keep时缓存这个对象，否则去掉缓存着的同序号对象。
	 */
	void update(E obj, boolean keep) {
		String ordinal = obj.getPersistenceId().getOrdinal();
		// With keep false the cached copy is dropped, but the object stays pending, and get still
		// returns it until it is written.
		m_Cache.put(this, ordinal, keep ? obj : null);
		m_Cache.mark(this, ordinal, obj);
	}

	/**
	 * 立即写入，缓存同update。
	 */
	void save(E obj, boolean keep) {
		String ordinal = obj.getPersistenceId().getOrdinal();
		m_Cache.put(this, ordinal, keep ? obj : null);
		// Unmarking before innerSave stops an older pending copy from being written over this one
		// by a later flush.
		m_Cache.unmark(this, ordinal);
		innerSave(obj);
	}

	@SuppressWarnings("unchecked")
	void write(Persistent obj) {
		// The cast holds because the flusher passes only objects that were marked through this
		// same persister.
		innerSave((E) obj);
	}
}
