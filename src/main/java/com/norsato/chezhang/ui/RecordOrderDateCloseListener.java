/*
 * Close callback for a DateView that dismisses the record order activity's managed dialog 1,
 * keeping the dialog instance instead of removing it.
 */
package com.norsato.chezhang.ui;

import com.norsato.ui.myview.DateView;

final class RecordOrderDateCloseListener implements DateView.OnCloseListener {
	final RecordOrderActivity activity;

	RecordOrderDateCloseListener(RecordOrderActivity paramRecordOrderActivity) {
		this.activity = paramRecordOrderActivity;
	}

	@Override
	public void onClose() {
		this.activity.dismissDialog(1);
	}
}
