/*
 * Opens the large version of a chat image for the fixed chatId when its view is tapped, skipping
 * views still tagged "loading".
 */
package com.norsato.chezhang.ui;

import android.view.View;
import android.widget.ImageView;

import com.norsato.tern.util.StringUtil;

final class BigChatImageClickListener implements View.OnClickListener {
	final GroupChatActivity.ChatAdapter.ItemHolder holder;
	private final String chatId;

	BigChatImageClickListener(final GroupChatActivity.ChatAdapter.ItemHolder itemholder, final String chatId) {
		this.holder = itemholder;
		this.chatId = chatId;
	}

	@Override
	public void onClick(View paramView) {
		String s2 = StringUtil.valueOf(paramView.getTag());
		// Passes mode 2, whereas ChatImageClickListener passes mode 1 with a user id.
		if (!s2.equals("loading"))
			holder.adapter.activity.loadBigChatImg(this.chatId, (ImageView) paramView, 2);
	}
}
