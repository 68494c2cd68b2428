/*
 * Holds the two Intent extra keys for the pay event detail screen. The private constructor stops
 * the class from being instantiated.
 */
package com.norsato.chezhang.ui.model;

/**
 * 支付活动说明界面（PayEventDetailActivity）的Intent参数，与PayEventInfo的TILE_KEY、RULES_KEY同名
 */
public final class PayEventExtras {
	/**
	 * 活动标题
	 */
	public static final String EXTRA_TITLE = "pay_event_tile";
	/**
	 * 活动说明（规则）
	 */
	public static final String EXTRA_CONTENT = "pay_event_rules";

	private PayEventExtras() {
	}
}
