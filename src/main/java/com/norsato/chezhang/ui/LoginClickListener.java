/*
 * Sends the user from the helper chat list to login by calling goToLogin with 1000.
 */
package com.norsato.chezhang.ui;

import android.view.View;

final class LoginClickListener implements View.OnClickListener {
	final HelperActivity.ChatAdapter holder;

	LoginClickListener(final HelperActivity.ChatAdapter paramChatAdapter) {
		this.holder = paramChatAdapter;
	}

	@Override
	public void onClick(final View paramView) {
		this.holder.activity.goToLogin(1000);
	}
}
