/*
 * Sends the reply at one list position with a new SendReplyTask when its row is clicked.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.chezhang.sns.message.AppealReply;

final class QuestionDetailReplyClickListener implements View.OnClickListener {
	final QuestionDetailActivity.ReplyListHolder holder;
	private final int position;

	QuestionDetailReplyClickListener(
			QuestionDetailActivity.ReplyListHolder holder, int position) {
		this.holder = holder;
		this.position = position;
	}

	public void onClick(View paramView) {
		// The reply is looked up at click time, not at construction, so the holder's replies list
		// must still hold this position.
		AppealReply reply = holder.replies.get(this.position);
		holder.activity.new SendReplyTask(holder.activity, reply)
				.execute(new String[0]);
	}
}
