/*
 * Stand-in for the Alipay client SDK: starts no payment; not the real SDK. pay() always answers
 * that the order was not paid (status 4000, payment failed); no order string or setting makes it
 * answer paid.
 */
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

/**
 * 支付宝支付。
 */
public final class AliPay {
	/** Status 4000: the order was not paid. */
	private static final String NOT_PAID = "resultStatus={4000};memo={支付宝支付组件不可用};result={}";

	public AliPay(Activity activity, Handler handler) {
	}

	/**
	 * 支付订单，阻塞调用，须在工作线程执行。
	 *
	 * @param orderInfo 服务器签好的订单串
	 * @return 结果串 resultStatus={..};memo={..};result={..}, here always NOT_PAID
	 */
	public String pay(String orderInfo) {
		// This returns at once, though the real pay() blocks until paying ends.
		return NOT_PAID;
	}
}
