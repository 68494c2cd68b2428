/*
 * Opens RouteCommontActivity from the helper chat list using a two-element String array in the
 * clicked view's tag. Index 0 goes to "object", index 1 goes to "unite_id", and "fromhelper" is
 * set true.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.view.View;

final class RouteClickListener implements View.OnClickListener {
	final HelperActivity.ChatAdapter holder;

	RouteClickListener(final HelperActivity.ChatAdapter paramChatAdapter) {
		this.holder = paramChatAdapter;
	}

	@Override
	public void onClick(final View paramView) {
		String[] arrayOfString = (String[]) paramView.getTag();
		Intent localIntent = new Intent(this.holder.activity, RouteCommontActivity.class);
		localIntent.putExtra("object", arrayOfString[0]);
		localIntent.putExtra("unite_id", arrayOfString[1]);
		localIntent.putExtra("fromhelper", true);
		this.holder.activity.startActivity(localIntent);
	}
}
