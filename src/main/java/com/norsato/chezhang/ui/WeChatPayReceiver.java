/*
 * Broadcast receiver that logs a payment-success message and starts a RefreshOrderTask on the
 * order activity. It does not read the intent, so any broadcast it receives triggers the refresh.
 */
package com.norsato.chezhang.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norsato.chezhang.BuyApplication;

final class WeChatPayReceiver extends BroadcastReceiver {
	final OrderActivity activity;

	WeChatPayReceiver(OrderActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		BuyApplication.logger.info("微信支付成功，刷新订单");
		activity.new RefreshOrderTask().execute();
	}
}
