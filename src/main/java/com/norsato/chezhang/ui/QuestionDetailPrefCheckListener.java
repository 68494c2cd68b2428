/*
 * Positive-button handler that saves the dialog's checkbox state as a boolean preference under the
 * key given at construction, using the holder's activity preferences.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

final class QuestionDetailPrefCheckListener implements MessageDialog.OnPositiveClickListener {
	final QuestionDetailActivity.PrefsHolder holder;
	private final String key;

	QuestionDetailPrefCheckListener(QuestionDetailActivity.PrefsHolder holder, String key) {
		this.holder = holder;
		this.key = key;
	}

	@Override
	public void onPositiveClick(View paramView, MessageDialog dialog) {
		// commit writes synchronously, so the value is stored before this method returns.
		this.holder.activity.preferences.edit().putBoolean(this.key, dialog.isChecked()).commit();
	}
}
