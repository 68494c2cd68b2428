/*
 * Stand-in for the UnionPay payment plugin SDK: the plugin is never installed; not the real SDK.
 * startPay() always answers -1 and starts nothing, so no payment result ever comes back.
 */
package com.unionpay;

import android.content.Context;

/**
 * 银联支付控件入口。
 */
public final class UPPayAssistEx {

	private UPPayAssistEx() {
	}

	/**
	 * 调起银联支付控件。
	 *
	 * @param tn   交易流水号
	 * @param mode "00" 正式环境，"01" 测试环境
	 * @return -1: 支付控件未安装
	 */
	public static int startPay(Context context, String spId, String sysProvider, String tn, String mode) {
		return -1;
	}
}
