/*
 * Positive-button handler that finishes the feedback activity and then calls its showAnimationOut,
 * in that order.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

final class RouteFeedbackFinishListener implements MessageDialog.OnPositiveClickListener {
	final RouteFeedbackActivity activity;

	RouteFeedbackFinishListener(RouteFeedbackActivity paramRouteFeedbackActivity) {
		this.activity = paramRouteFeedbackActivity;
	}

	public final void onPositiveClick(View view, MessageDialog d) {
		this.activity.finish();
		this.activity.showAnimationOut();
	}
}
