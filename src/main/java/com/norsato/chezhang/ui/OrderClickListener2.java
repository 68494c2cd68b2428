/*
 * Click listener bound to one order. It opens OrderActivity with the order key's full id in the
 * "object" extra.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.view.View;

import com.norsato.chezhang.ticket.Order;

final class OrderClickListener2 implements View.OnClickListener {
	final JoinXianquanActivity activity;
	private final Order order;

	OrderClickListener2(JoinXianquanActivity activity, Order order) {
		this.activity = activity;
		this.order = order;
	}

	@Override
	public final void onClick(View v) {
		// The order is fixed when the listener is constructed, so each order row needs its own
		// listener.
		Intent intent = new Intent(activity, OrderActivity.class);
		intent.putExtra("object", order.getKey()
				.getFullId());
		activity.startActivity(intent);
	}
}
