package com.norsato.tern;

/**
 * 由命名的Variant组成的记录。
 */
public interface Mapped {
	/**
	 * @return 字段值；没有该字段时返回空值（Variant.NULL），不返回null
	 */
	Variant get(String name);

	/**
	 * 设置字段值（保持放入的顺序）。
	 * 
	 * @return 原来的值
	 */
	Variant put(String name, Variant value);

	/**
	 * @return 记录结构，可能为null
	 */
	Metadata getMetadata();
}
