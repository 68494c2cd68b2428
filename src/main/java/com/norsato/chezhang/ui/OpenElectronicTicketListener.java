/*
 * Opens ElectronicTicketActivity for the loaded order's unite id and forwards the isGo flag fixed
 * at construction.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.view.View;

final class OpenElectronicTicketListener implements View.OnClickListener {
	final OrderActivity activity;
	private final boolean isGo;

	OpenElectronicTicketListener(OrderActivity activity, boolean v) {
		this.activity = activity;
		isGo = v;
	}

	@Override
	public final void onClick(View view) {
		final Intent intent = new Intent(this.activity, ElectronicTicketActivity.class);
		// order and its unite must be loaded before this view can be clicked.
		intent.putExtra("object", this.activity.order.getUnite().getId());
		intent.putExtra("isGo", isGo);
		activity.startActivity(intent);
	}
}
