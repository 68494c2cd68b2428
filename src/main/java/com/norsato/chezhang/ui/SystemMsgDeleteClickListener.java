/*
 * Forwards a delete-button click to the message activity, passing the button's parent view as the
 * row to collapse and delete.
 */
package com.norsato.chezhang.ui;

import android.view.View;

/**
 * 删除消息点击监听器
 */
final class SystemMsgDeleteClickListener implements View.OnClickListener {

	final SystemMsgActivity.MessageListAdapter holder;

	SystemMsgDeleteClickListener(SystemMsgActivity.MessageListAdapter holder) {
		this.holder = holder;
	}

	@Override
	public final void onClick(View v) {
		holder.activity.delete((View) v.getParent());
	}

}
