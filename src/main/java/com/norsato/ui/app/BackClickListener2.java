/*
 * Click listener that handles any click by calling the given tab activity's onBackPressed, as if
 * Back were pressed.
 */
package com.norsato.ui.app;

import android.view.View;

final class BackClickListener2 implements View.OnClickListener {
	BackClickListener2(final MyTabActivity activity) {
		this.activity = activity;
	}

	final MyTabActivity activity;

	@Override
	public final void onClick(final View v) {
		this.activity.onBackPressed();
	}
}
