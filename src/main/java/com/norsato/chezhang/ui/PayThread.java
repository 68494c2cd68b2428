/*
 * Runs an Alipay SDK payment for the option's code on this thread. It then sends the result string
 * to the activity's delayedHandler as message what 1, and the handler runs the message on its own
 * thread.
 */
package com.norsato.chezhang.ui;

import android.os.Message;
import android.util.Log;

import com.norsato.chezhang.ticket.TicketOption;

final class PayThread extends Thread {
	final OrderActivity activity;
	private final TicketOption ticketOption;

	PayThread(OrderActivity activity, TicketOption ticketOption) {
		this.activity = activity;
		this.ticketOption = ticketOption;
	}

	@Override
	public final void run() {
		com.alipay.android.app.sdk.AliPay payTask = new com.alipay.android.app.sdk.AliPay(this.activity, this.activity.delayedHandler);

		// Result reported when the payment call fails
		String result = "resultStatus={10001};memo={};result={}";
		try {
			// Any Throwable from pay is caught, so the default string above is sent in its place.
			result = payTask.pay(ticketOption.code);
		} catch (Throwable ignored) {
		}
		Log.i("MYTAG", "result = " + result);
		// The handler gets the raw result string in obj.
		Message localMessage = new Message();
		localMessage.what = 1;
		localMessage.obj = result;
		this.activity.delayedHandler.sendMessage(localMessage);
	}
}
