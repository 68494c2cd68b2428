/*
 * Base for persistent objects, holding a UniteId, a context of type D and a flag passed to the
 * store on every write. markUpdate and flush both find the store through getPersister and pass it
 * this object with the current m_Persistent value. The static helpers turn lists of persistent
 * objects into comma-joined id text and back; the reverse direction goes through PersisterSet.get.
 */
package com.norsato.tern.ext;

import com.norsato.tern.Persistent;
import com.norsato.tern.Persister;
import com.norsato.tern.PersisterSet;
import com.norsato.tern.UniteId;
import com.norsato.tern.Variant;

import java.util.ArrayList;
import java.util.List;

/**
 * 持久对象的父类：标识加上下文。上下文是BusinessDi时，对象经
 * di.getPersister(getClass())写入：
 * <ul>
 * <li>markUpdate()：标记待写，由ShareCacheFlusher稍后（DelayFlusher）或在其flush()时写入；</li>
 * <li>flush()：立即写入；</li>
 * <li>markPersistent()（或构造时persistent为true）：对象保留在缓存里，之后get(id)取到的就是它；
 * 否则写入时去掉缓存着的同序号对象，下次get从表中读。</li>
 * </ul>
 * 没有标识、上下文不是BusinessDi或没有该类的存储器时不写入。
 */
public abstract class AbstractPersistent<D> implements Persistent {
	protected UniteId m_Id;
	final D m_Di;
	boolean m_Persistent;

	/**
	 * 没有标识的对象。
	 */
	public AbstractPersistent(D di) {
		this(di, null, false);
	}

	/**
	 * @param id
	 *            完整标识，可为null
	 */
	public AbstractPersistent(D di, String id) {
		this(di, id, false);
	}

	/**
	 * 标识由子类设置m_Id。
	 */
	public AbstractPersistent(D di, boolean persistent) {
		// m_Id stays null until the subclass sets it, and while it is null getPersister returns
		// null.
		m_Di = di;
		m_Persistent = persistent;
	}

	public AbstractPersistent(D di, String id, boolean persistent) {
		m_Di = di;
		m_Id = UniteId.valueOf(id);
		m_Persistent = persistent;
	}

	public D getPersistenceDi() {
		return m_Di;
	}

	/**
	 * @return 上下文，同getPersistenceDi()
	 */
	public Object getStore() {
		return m_Di;
	}

	@Override
	public UniteId getPersistenceId() {
		return m_Id;
	}

	/**
	 * 对象保留在缓存里。
	 */
	public void markPersistent() {
		m_Persistent = true;
	}

	/**
	 * 标记待写。
	 */
	public void markUpdate() {
		PersisterCache<AbstractPersistent<D>> ps = getPersister();
		if (ps != null) {
			// The flag is read on each call, so markPersistent affects only later updates and
			// flushes.
			ps.update(this, m_Persistent);
		}
	}

	/**
	 * 立即写入。
	 */
	public void flush() {
		PersisterCache<AbstractPersistent<D>> ps = getPersister();
		if (ps != null) {
			ps.save(this, m_Persistent);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	PersisterCache<AbstractPersistent<D>> getPersister() {
		if (m_Id != null && m_Di instanceof BusinessDi) {
			Persister ps = ((BusinessDi) m_Di).getPersister((Class) getClass());
			// A store that is not a PersisterCache, or a null result, counts as no store.
			if (ps instanceof PersisterCache) {
				return (PersisterCache<AbstractPersistent<D>>) ps;
			}
		}
		return null;
	}

	/**
	 * 把对象的完整标识用','连接（Variant.getIdArray()拆开）；跳过null。
	 * 
	 * @return list为null时返回null
	 */
	public static String toIdArrayString(List<? extends Persistent> list) {
		if (list == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Persistent pt : list) {
			if (pt != null) {
				if (sb.length() > 0) {
					sb.append(Variant.ARRAY_SEPARATOR);
				}
				// An element whose id is null throws NullPointerException here. For ids "a@User"
				// and "g12@RouteGroup@g12" the result is "a@User,g12@RouteGroup@g12"; an empty
				// list gives "".
				sb.append(pt.getPersistenceId().getId());
			}
		}
		return sb.toString();
	}

	/**
	 * 按完整标识经PersisterSet.get取对象；取不到的跳过。
	 * 
	 * @return ids为null时返回null
	 */
	@SuppressWarnings("unchecked")
	public static <E> List<E> fromIdArray(String[] ids, PersisterSet persisters) {
		if (ids == null) {
			return null;
		}
		List<E> list = new ArrayList<E>(ids.length);
		for (String id : ids) {
			// Untyped ids, and ids whose type has no registered persister, give null and are
			// skipped. The cast is unchecked, so a wrong E shows up only when the elements are
			// used.
			Persistent pt = persisters.get(id);
			if (pt != null) {
				list.add((E) pt);
			}
		}
		return list;
	}
}
