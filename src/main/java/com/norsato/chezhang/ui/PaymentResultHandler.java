/*
 * Turns a payment result message into either a PayCheckTask run or an error dialog on the order
 * activity.
 */
package com.norsato.chezhang.ui;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.norsato.pay.PayResult;

/**
 * Handler which receiving payment processing message
 */
final class PaymentResultHandler extends Handler {
	final OrderActivity activity;

	PaymentResultHandler(OrderActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message msg) {
		String s = (String) msg.obj;
		// A null result string always starts PayCheckTask, whatever msg.what is.
		if (s == null) {
			activity.new PayCheckTask().execute(new Void[0]);
		} else {
			PayResult payresult = new PayResult(s);
			// A non-null result is handled only when what is 1; other codes are ignored. Success
			// starts PayCheckTask. Cancel, data-format error, frozen account and any other status
			// each show their own dialog text.
			if (1 == msg.what) {
				if (payresult.isSuccess()) {
					activity.new PayCheckTask().execute(new Void[0]);
				} else if (payresult.isCanceled()) {
					activity.showdialog("你已取消了本次订单的支付~！");
				} else if (payresult.isDataFormatError()) {
					Log.i("com.norsato.chezhang", "数据格式错误");
					activity.showdialog("支付异常，无法完成操作");
				} else if (payresult.isAccountFrozen()) {
					activity.showdialog("该用户绑定的支付宝账户被冻结或不允许支付");
				} else {
					activity.showdialog("支付宝支付系统异常");
				}
			}
		}
	}
}
