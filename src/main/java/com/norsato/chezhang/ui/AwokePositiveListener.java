/*
 * Handles the positive button of the awoke screen's dialog. It cancels the awoke, opens
 * OrderActivity for the activity's current order when showOrder is set, and always finishes the
 * activity afterwards.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.view.View;

import com.norsato.ui.myview.MessageDialog;

final class AwokePositiveListener implements MessageDialog.OnPositiveClickListener {
	final AwokeActivity activity;
	private final boolean showOrder;

	AwokePositiveListener(AwokeActivity awoke, boolean showOrder) {
		activity = awoke;
		this.showOrder=showOrder;
	}
	
	@Override
	public void onPositiveClick(View v, MessageDialog md) {
		activity.cancelAwoke();
		if(showOrder){
			Intent order=new Intent(activity,OrderActivity.class);
			// The order travels by its full id under the "object" extra, so activity.order must be
			// non-null whenever showOrder is true.
			order.putExtra("object",activity.order.getOrderKey().getFullId());
			activity.startActivity(order);
		}
		activity.finish();
	}
	
}
