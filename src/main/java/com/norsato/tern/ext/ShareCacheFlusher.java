/*
 * Cache shared by persisters, made of two maps keyed by persister identity and ordinal. m_Cache is
 * bounded and evicts the least recently used entry. m_Pending is unbounded and holds marked
 * objects until flush writes them. get checks m_Pending first, so a marked object evicted from
 * m_Cache still reads back. mark starts the DelayFlusher if one is set.
 */
package com.norsato.tern.ext;

import com.norsato.tern.Persistent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 各存储器共用的对象缓存，并延后写入被标记的对象。
 * <p>
 * 缓存最多保留capacity个对象（最近使用的优先）；被标记待写的对象另外保存，写入前不会丢。
 * 待写对象在flush()时写入，或由设置的DelayFlusher过一段时间后写入。
 */
public class ShareCacheFlusher {
	final int m_Capacity;
	final Map<Key, Persistent> m_Cache;
	final Map<Key, Persistent> m_Pending = new LinkedHashMap<Key, Persistent>();
	DelayFlusher m_Flusher;

	/**
	 * @param capacity
	 *            缓存的对象数
	 * @param flags
	 *            选项位，本实现不使用
	 */
	public ShareCacheFlusher(int capacity, int flags) {
		m_Capacity = capacity;
		m_Cache = new LinkedHashMap<Key, Persistent>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<Key, Persistent> eldest) {
				// Access order plus this test evicts the least recently used entry: with capacity
				// 2, putting A and B, reading A, then putting C evicts B.
				return size() > m_Capacity;
			}
		};
	}

	public synchronized void setFlusher(DelayFlusher flusher) {
		m_Flusher = flusher;
	}

	/**
	 * 立即写入所有待写对象。
	 */
	public void flush() {
		List<Map.Entry<Key, Persistent>> list;
		synchronized (this) {
			// The snapshot is taken under the lock, but the writes below run outside it, so slow
			// writes do not block get, put or mark.
			list = new ArrayList<Map.Entry<Key, Persistent>>(new LinkedHashMap<Key, Persistent>(m_Pending).entrySet());
		}
		for (Map.Entry<Key, Persistent> e : list) {
			synchronized (this) {
				// Skips entries that were removed or replaced by another object since the
				// snapshot.
				if (m_Pending.get(e.getKey()) != e.getValue()) {
					continue;
				}
			}
			try {
				e.getKey().persister.write(e.getValue());
				synchronized (this) {
					// The identity test keeps an object marked again during the write pending for
					// the next flush.
					if (m_Pending.get(e.getKey()) == e.getValue()) {
						m_Pending.remove(e.getKey());
					}
				}
			} catch (RuntimeException x) {
				// A failed write is logged and stays in m_Pending, so the next flush tries it
				// again.
				PersisterCache._Logger.warn("写入失败:" + e.getKey().ordinal, x);
			}
		}
	}

	/**
	 * 丢弃缓存和待写的对象。
	 */
	public synchronized void cleanup() {
		m_Cache.clear();
		m_Pending.clear();
		if (m_Flusher != null) {
			// Pending objects are dropped unwritten, and any planned delayed flush is cancelled.
			m_Flusher.cancel();
		}
	}

	synchronized Persistent get(PersisterCache<?> ps, String ordinal) {
		Key key = new Key(ps, ordinal);
		Persistent pt = m_Pending.get(key);
		// A pending object wins over the cached copy because it is the newest version.
		return pt != null ? pt : m_Cache.get(key);
	}

	/**
	 * 缓存对象；pt为null时去掉缓存着的对象。
	 */
	synchronized void put(PersisterCache<?> ps, String ordinal, Persistent pt) {
		if (pt == null) {
			m_Cache.remove(new Key(ps, ordinal));
		} else {
			m_Cache.put(new Key(ps, ordinal), pt);
		}
	}

	/**
	 * 标记待写。
	 */
	synchronized void mark(PersisterCache<?> ps, String ordinal, Persistent pt) {
		m_Pending.put(new Key(ps, ordinal), pt);
		if (m_Flusher != null) {
			m_Flusher.schedule(this);
		}
	}

	/**
	 * 已经写入，不再待写。
	 */
	synchronized void unmark(PersisterCache<?> ps, String ordinal) {
		m_Pending.remove(new Key(ps, ordinal));
	}

	synchronized void remove(PersisterCache<?> ps, String ordinal) {
		Key key = new Key(ps, ordinal);
		m_Cache.remove(key);
		m_Pending.remove(key);
	}

	/**
	 * 丢弃一个存储器的缓存和待写对象。
	 */
	synchronized void cleanup(PersisterCache<?> ps) {
		removeAll(m_Cache, ps);
		removeAll(m_Pending, ps);
	}

	static void removeAll(Map<Key, Persistent> map, PersisterCache<?> ps) {
		for (Iterator<Key> it = map.keySet().iterator(); it.hasNext();) {
			// Removing through the iterator keeps the loop valid; callers hold the lock.
			if (it.next().persister == ps) {
				it.remove();
			}
		}
	}

	static final class Key {
		final PersisterCache<?> persister;
		final String ordinal;

		Key(PersisterCache<?> persister, String ordinal) {
			this.persister = persister;
			this.ordinal = ordinal;
		}

		@Override
		public boolean equals(Object o) {
			// The persister is compared by identity, which matches identityHashCode below, so two
			// persisters with the same name never share entries.
			return o instanceof Key && ((Key) o).persister == persister && ((Key) o).ordinal.equals(ordinal);
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(persister) * 31 + ordinal.hashCode();
		}
	}
}
