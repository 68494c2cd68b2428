/*
 * Holds one place record whose identity is its numeric id alone; every other field is plain data
 * set through setters, with no validation. NAME_ORDER gives a shared ordering by pinyin for
 * sorting place lists. Because equals and hashCode read only id, two records for the same id are
 * interchangeable in sets and maps, whatever their names.
 */
package com.norsato.gis;

import java.util.Comparator;

/**
 * 城市（地点）
 *
 */
public class GisMap {

	/**
	 * Orders places by pinyin. A null pinyin throws NullPointerException during sorting.
	 */
	public static final Comparator NAME_ORDER = new NameComparator();

	/**
	 * ID
	 */
	int id;

	/**
	 * 名称
	 */
	String name;

	/**
	 * 拼音，排序时使用的关键字。
	 */
	String pinyin;

	/**
	 * 所属省
	 */
	String province;

	/**
	 * 关键字
	 */
	String keyword;

	/**
	 * 是否可见
	 */
	boolean visible;

	/**
	 * 是否城市
	 */
	boolean city;

	public final int getId() {
		return id;
	}

	/**
	 * Changing id also changes the results of equals and hashCode.
	 */
	public final void setId(int id) {
		this.id = id;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getPinyin() {
		return pinyin;
	}

	public final void setPinYin(String pinyin) {
		this.pinyin = pinyin;
	}

	public final String getProvince() {
		return province;
	}

	public final void setProvince(String province) {
		this.province = province;
	}

	public final boolean isVisible() {
		return visible;
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	public final String getKeyword() {
		return keyword;
	}

	public final void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	/**
	 * The hash depends only on id, matching equals(). Changing id while the place sits in a hash
	 * collection makes it unfindable.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		// Example: id 5 hashes to 36. The mapping is one-to-one even when it overflows, so
		// distinct ids never share a hash.
		return prime + id;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class match, so a subclass instance never equals a plain GisMap.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final GisMap other = (GisMap) obj;
		// Name, pinyin, province and flags are ignored, so two records with the same id but
		// different names are equal.
		if (id != other.id) {
			return false;
		}
		return true;
	}

	/**
	 * 返回该地点是否城市。
	 */
	public final boolean isCity() {
		return city;
	}

	public final void setCity(boolean city) {
		this.city = city;
	}
}
