/*
 * Immutable name and numeric id pair, with a static linear lookup by id.
 */
package com.norsato.tern;

/**
 * 名称与编号的常量项。
 */
public class NameItem {
	public final String name;
	public final int id;

	public NameItem(String name, int id) {
		this.name = name;
		this.id = id;
	}

	/**
	 * @return 第一个编号为id的项；没有时返回null
	 */
	public static NameItem findById(int id, NameItem[] items) {
		// A null items array throws NullPointerException.
		for (NameItem item : items) {
			if (item.id == id) {
				return item;
			}
		}
		return null;
	}
}
