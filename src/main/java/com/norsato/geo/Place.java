package com.norsato.geo;

import java.util.Comparator;

/**
 * PLACE
 *
 */
public class Place {

	/**
	 * Orders places by sortKey. A null sortKey throws NullPointerException during sorting.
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
	 * 排序时使用的关键字。
	 */
	String sortKey;

	/**
	 * 所属省
	 */
	String province;

	/**
	 * 城市
	 */
	String city;

	/**
	 * 是否可见
	 */
	boolean visible;

	/**
	 * 是否被标记
	 */
	boolean marked;

	public final int getId() {
		return id;
	}

	public final void setId(int id) {
		this.id = id;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getSortKey() {
		return sortKey;
	}

	public final void setSortKey(String sortKey) {
		this.sortKey = sortKey;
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

	public final String getCity() {
		return city;
	}

	public final void setCity(String city) {
		this.city = city;
	}

	/**
	 * The hash depends only on id, matching equals(). Changing id while the place sits in a hash
	 * collection makes it unfindable.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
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
		// Exact class match, so a subclass instance never equals a plain Place.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Place other = (Place) obj;
		if (id != other.id) {
			return false;
		}
		return true;
	}

	/**
	 * 返回该地点是否被标记。
	 */
	public final boolean isMarked() {
		return marked;
	}

	public final void setMarked(boolean marked) {
		this.marked = marked;
	}
}
