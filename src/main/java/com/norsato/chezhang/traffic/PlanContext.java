/*
 * Pairs a route with a text label, each filled in through its own setter.
 */
package com.norsato.chezhang.traffic;

public final class PlanContext {
	private Route route; // 路线
	private String label; // 标签

	/**
	 * 设置路线
	 */
	public final void setRoute(Route route) {
		this.route = route;
	}

	/**
	 * 设置标签
	 */
	public final void setLabel(String label) {
		this.label = label;
	}
}
