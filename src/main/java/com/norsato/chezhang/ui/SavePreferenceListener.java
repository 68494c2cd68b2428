/*
 * Positive button that saves the dialog's checkbox state under the key given at construction in
 * the order-fill activity's preferences.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

final class SavePreferenceListener implements MessageDialog.OnPositiveClickListener {
	final OrderFillActivity activity;
	private final String prefKey;

	SavePreferenceListener(OrderFillActivity activity, String key) {
		this.activity = activity;
		this.prefKey = key;
	}

	@Override
	public final void onPositiveClick(View view, MessageDialog d) {
		// commit writes synchronously and returns a success flag, which is not used here.
		this.activity.preferences.edit().putBoolean(this.prefKey, d.isChecked()).commit();
	}
}
