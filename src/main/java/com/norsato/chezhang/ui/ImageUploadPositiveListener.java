/*
 * Positive button of the MessageDialog, which saves system_uploadimgpromot as false, then closes
 * the activity with its exit animation.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

final class ImageUploadPositiveListener implements MessageDialog.OnPositiveClickListener {
	final ImageUploadActivity activity;

	ImageUploadPositiveListener(final ImageUploadActivity paramImageUploadActivity) {
		this.activity = paramImageUploadActivity;
	}

	@Override
	public void onPositiveClick(View paramView, MessageDialog dialog) {
		// commit() writes synchronously, so the flag is saved before finish() runs.
		this.activity.preferences.edit().putBoolean("system_uploadimgpromot", false).commit();
		this.activity.finish();
		this.activity.showAnimationOut();
	}
}
