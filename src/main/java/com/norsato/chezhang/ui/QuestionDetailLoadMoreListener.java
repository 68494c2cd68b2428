/*
 * Click handler that starts a new LoadTask on the question detail activity unless allLoaded is
 * true, after which clicks are ignored.
 */
package com.norsato.chezhang.ui;

import android.view.View;

final class QuestionDetailLoadMoreListener implements View.OnClickListener {
	final QuestionDetailActivity activity;

	QuestionDetailLoadMoreListener(QuestionDetailActivity paramQuestionDetailActivity) {
		this.activity = paramQuestionDetailActivity;
	}

	public final void onClick(View view) {
		if (!activity.allLoaded)
			activity.new LoadTask(activity).execute(new String[0]);
	}
}
