/*
 * Keeps values in one process-wide map, each stamped at put time with an expiry moment on the
 * elapsed-realtime clock, so changes to the wall clock do not move it. get removes an expired
 * entry when it meets one, and cleanup removes all expired entries in one pass; until then an
 * expired entry stays in the map. All three methods lock the same instance, so they never run at
 * the same time.
 */
package com.norsato;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 进程内的限时缓存：每项在放入时给定有效期，过期后取不到。
 */
public class CacheController {

	private static final CacheController s_Instance = new CacheController();

	/**
	 * 键 -> 项
	 */
	final Map<String, Entry> m_Entries = new HashMap<String, Entry>();

	public static CacheController getInstance() {
		return s_Instance;
	}

	/**
	 * 取缓存值；没有或已过期时返回null（过期项同时移除）。
	 */
	public synchronized Object get(String key) {
		final Entry e = m_Entries.get(key);
		if (e == null) {
			return null;
		}
		if (e.isExpired(SystemClock.elapsedRealtime())) {
			m_Entries.remove(key);
			return null;
		}
		return e.m_Value;
	}

	/**
	 * 放入缓存，ttlMillis毫秒后过期；同键的旧值被替换。
	 */
	public synchronized void put(String key, Object value, long ttlMillis) {
		// The expiry is now plus ttlMillis: with a ttl of 0 the value is still returned within the
		// same millisecond and is gone one millisecond later.
		m_Entries.put(key, new Entry(value, SystemClock.elapsedRealtime() + ttlMillis));
	}

	/**
	 * 移除所有过期项。
	 */
	public synchronized void cleanup() {
		final long now = SystemClock.elapsedRealtime();
		// Removing through the iterator lets entries leave the values view during the walk without
		// a ConcurrentModificationException.
		for (Iterator<Entry> it = m_Entries.values().iterator(); it.hasNext();) {
			if (it.next().isExpired(now)) {
				it.remove();
			}
		}
	}

	private static final class Entry {

		final Object m_Value;

		/**
		 * 过期时刻（SystemClock.elapsedRealtime）
		 */
		final long m_ExpireAt;

		Entry(Object value, long expireAt) {
			m_Value = value;
			m_ExpireAt = expireAt;
		}

		/**
		 * An entry is still valid at its expiry moment and expired one millisecond later.
		 */
		boolean isExpired(long now) {
			return now > m_ExpireAt;
		}
	}
}
