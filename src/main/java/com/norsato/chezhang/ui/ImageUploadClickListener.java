/*
 * Opens the activity's image selection on click, but only when its checkShaking check returns
 * false.
 */
package com.norsato.chezhang.ui;

import android.view.View;

final class ImageUploadClickListener implements View.OnClickListener {
	final ImageUploadActivity activity;

	ImageUploadClickListener(final ImageUploadActivity imageuploadactivity) {
		this.activity = imageuploadactivity;
	}

	@Override
	public void onClick(View view) {
		if (!activity.checkShaking()) {
			activity.selectImage();
		}
	}
}
