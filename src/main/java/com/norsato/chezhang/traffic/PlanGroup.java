/*
 * Bundles a group name with a list of items, both fixed at construction with no setters.
 */
package com.norsato.chezhang.traffic;

import com.norsato.tern.util.StringUtil;

import java.util.List;

/**
 * 行程组
 */
public final class PlanGroup {
	private String name; // 名字
	private List items; // 列表

	public PlanGroup(String name, List items) {
		this.name = name;
		this.items = items;
	}

	/**
	 * 分组名字
	 */
	public final String getName() {
		// The name is passed through StringUtil.toString, while getItems returns the stored list
		// as is.
		return StringUtil.toString(name);
	}

	/**
	 * 集合
	 */
	public final List getItems() {
		return items;
	}

}
