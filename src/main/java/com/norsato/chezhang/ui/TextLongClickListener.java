/*
 * On a long press of a text view in the helper chat, stores the view on the context menu's content
 * view under R.id.longclickview and shows the menu; other views are not consumed.
 */
package com.norsato.chezhang.ui;

import android.view.View;
import android.widget.TextView;

import com.norsato.chezhang.R;

final class TextLongClickListener implements View.OnLongClickListener {
	final HelperActivity.ChatAdapter.ChatViewHolder holder;

	TextLongClickListener(final HelperActivity.ChatAdapter.ChatViewHolder paramChatViewHolder) {
		this.holder = paramChatViewHolder;
	}

	@Override
	public boolean onLongClick(final View paramView) {
		boolean flag = false;
		if ((paramView instanceof TextView)) {
			holder.adapter.activity.contextMenu.getContentView().setTag(R.id.longclickview, paramView);
			holder.adapter.activity.contextMenu.show(paramView);
			flag = true;
		}
		return flag;
	}
}
