package com.norsato.tern;

/**
 * 可持久化的对象。
 */
public interface Persistent {
	/**
	 * @return 对象的标识
	 */
	UniteId getPersistenceId();
}
