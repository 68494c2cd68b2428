/*
 * Converts between objects of T and Mapped records in both directions.
 */
package com.norsato.tern;

/**
 * 对象与记录（Mapped）之间的映射器。
 */
public interface Mapper<T> {
	/**
	 * @return 记录结构；不存储的类型可返回null
	 */
	Metadata getMetadata();

	void toMapped(T object, Mapped mapped);

	T fromMapped(Mapped mapped);
}
