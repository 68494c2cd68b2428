/*
 * Handles taps on a chat item's image. For the user's own message with an id number, it loads the
 * large image; for someone else's message, it opens that user's profile.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.norsato.tern.util.StringUtil;

// 大图
final class ChatImageClickListener implements View.OnClickListener {
	final GroupChatActivity.ChatAdapter.ItemHolder holder;

	ChatImageClickListener(final GroupChatActivity.ChatAdapter.ItemHolder itemholder) {
		this.holder = itemholder;
	}

	@Override
	public void onClick(View paramView) {
		String s = StringUtil.valueOf(paramView.getTag());
		// Nothing happens without a network, while the image is still tagged "loading", or when
		// the holder has no user.
		if ((!holder.adapter.activity.hasNoNet()) && (!s.equals("loading")) && (holder.user != null)) {
			String id = holder.user.getIdentity().getId();
			if ((holder.isMine) && (holder.user.getIdNumber() != null)) {
				holder.adapter.activity.loadBigChatImg(id, (ImageView) paramView, 1);
			} else if (!holder.isMine) {
				Intent intent = new Intent(holder.adapter.activity, UserInfoActivity.class);
				intent.putExtra("object", id);
				holder.adapter.activity.startActivity(intent);
			}
		}
	}
}
