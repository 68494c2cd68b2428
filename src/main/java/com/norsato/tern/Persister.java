/*
 * Contract for the store of one Persistent type: lookup and removal by id text or by parsed
 * UniteId, allocation of new ids, and queries returned as paged ResultPage results, plus cleanup
 * of cached and pending objects.
 */
package com.norsato.tern;

import java.util.Date;

/**
 * 一种持久对象的存储器（缓存加本地表）。
 */
public interface Persister<E extends Persistent> {
	/**
	 * 按标识（完整标识或仅序号）取对象：先查缓存，再查本地表。
	 * 
	 * @return 没有时返回null
	 */
	E get(String id);

	E get(UniteId id);

	/**
	 * @return 为新对象分配的本地标识
	 */
	UniteId getNewId();

	/**
	 * 从缓存和本地表删除。
	 */
	boolean remove(String id);

	boolean remove(UniteId id);

	/**
	 * @param where
	 *            SQL的WHERE条件，可带ORDER BY
	 */
	ResultPage<E> search(String where);

	ResultPage<E> search(Date begin, Date end);

	/**
	 * @param prefix
	 *            序号前缀；null或""表示全部
	 */
	ResultPage<E> startsWith(String prefix);

	/**
	 * @return 满足条件的记录的字节数
	 */
	long sizeOf(String where);

	/**
	 * 丢弃这个存储器缓存着和待写的对象（已存的记录不删除）。
	 */
	void cleanup();
}
