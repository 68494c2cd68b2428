/*
 * Manual load trigger for the comment list. Each click starts a new CommentLoadTask unless
 * allLoaded reports that every comment is present.
 */
package com.norsato.chezhang.ui;

import android.view.View;

/**
 * 评论列表手动加载点击监听器
 */
final class XianQuanCommentLoadListener implements View.OnClickListener {

	final XianQuanCommentListActivity activity;

	XianQuanCommentLoadListener(XianQuanCommentListActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		if (!activity.allLoaded)
			activity.new CommentLoadTask().execute();
	}

}
