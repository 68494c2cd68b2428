/*
 * Type name plus an ordered field array; the varargs array is stored without copying, so later
 * writes to it show through.
 */
package com.norsato.tern;

/**
 * 记录的结构：类型名加有序的字段。
 */
public class Metadata {
	final String m_Name;
	final Metaitem[] m_Items;

	Metadata(String name, Metaitem[] items) {
		m_Name = name;
		m_Items = items;
	}

	/**
	 * @param clazz
	 *            类型名取其简单类名
	 */
	public static Metadata valueOf(Class<?> clazz, Metaitem... items) {
		return new Metadata(clazz.getSimpleName(), items);
	}

	public static Metadata valueOf(String name, Metaitem... items) {
		return new Metadata(name, items);
	}

	public String getName() {
		return m_Name;
	}

	/**
	 * @return 主键字段，总是Metaitem.ID_STRING
	 */
	public Metaitem key() {
		// Returns ID_STRING even when that field is not among the items passed in.
		return Metaitem.ID_STRING;
	}

	public int size() {
		return m_Items.length;
	}

	public Metaitem get(int index) {
		return m_Items[index];
	}

	@Override
	public String toString() {
		// Lists the field names only, e.g. User(id,name).
		StringBuilder sb = new StringBuilder(m_Name).append('(');
		for (int i = 0; i < m_Items.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(m_Items[i].name);
		}
		return sb.append(')').toString();
	}
}
