/*
 * Close callback for a TimeView that dismisses managed dialog 2 of the record order activity
 * without removing it.
 */
package com.norsato.chezhang.ui;

import com.norsato.ui.myview.TimeView;

final class RecordOrderTimeCloseListener implements TimeView.OnCloseListener {
	final RecordOrderActivity activity;

	RecordOrderTimeCloseListener(RecordOrderActivity paramRecordOrderActivity) {
		this.activity = paramRecordOrderActivity;
	}

	public void onClose() {
		this.activity.dismissDialog(2);
	}
}
