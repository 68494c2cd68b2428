/*
 * UI-thread follow-up to TicketLookupTask that closes the waiting dialog, then either reports
 * there is no upcoming ticket or opens ElectronicTicketActivity for the order.
 */
package com.norsato.chezhang.ui;

import android.app.Dialog;
import android.content.Intent;

import com.norsato.chezhang.ticket.Order;

import java.util.Date;

final class TicketDialogTask implements Runnable {
	final TicketLookupTask task;
	private final Dialog dialog;
	private final Order order;

	TicketDialogTask(final TicketLookupTask task, final Dialog dialog, final Order order) {
		this.task = task;
		this.dialog = dialog;
		this.order = order;
	}

	@Override
	public void run() {
		this.dialog.dismiss();
		if (this.order == null) {
			task.activity.showdialog("最近没有待坐车的车票");
		} else {
			Intent intent = new Intent(task.activity, ElectronicTicketActivity.class);
			intent.putExtra("object", this.order.getIdentity().getId());// 订单id
			Date currentTime = new Date();// 当前时间
			// With an outbound departure at 09:00 and a return at 18:00, isGo is false at 12:00
			// and true at 08:00 or 19:00.
			if ((this.order.getReturnCoach() != null) && (this.order.getReturnCoach().getDepartureTime().after(currentTime)) && (this.order.getGoCoach().getDepartureTime().before(currentTime))) {
				// 过了去程的发车时间并且未过返程的发车时间
				intent.putExtra("isGo", false);
			} else {
				intent.putExtra("isGo", true);
			}
			task.activity.startActivity(intent);
		}
	}
}
