/*
 * Long-click handler that records the pressed view under the longclickview tag on the context
 * menu's content view, then shows the menu anchored to it.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.chezhang.R;

final class QuestionDetailLongClickListener implements View.OnLongClickListener {
	final QuestionDetailActivity activity;

	QuestionDetailLongClickListener(QuestionDetailActivity paramQuestionDetailActivity) {
		this.activity = paramQuestionDetailActivity;
	}

	public final boolean onLongClick(View view) {
		this.activity.contextMenu.getContentView().setTag(R.id.longclickview, view);
		this.activity.contextMenu.show(view);
		// Returning true consumes the long click, so no ordinary click follows it.
		return true;
	}
}
