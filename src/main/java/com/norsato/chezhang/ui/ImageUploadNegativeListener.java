/*
 * Negative button of the MessageDialog, which closes the activity and plays its exit animation
 * without touching the preference that the positive button clears.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

final class ImageUploadNegativeListener implements MessageDialog.OnNegativeClickListener {
	final ImageUploadActivity activity;

	ImageUploadNegativeListener(final ImageUploadActivity paramImageUploadActivity) {
		this.activity = paramImageUploadActivity;
	}

	@Override
	public void onNegativeClick(View paramView, MessageDialog dialog) {
		this.activity.finish();
		this.activity.showAnimationOut();
	}
}
