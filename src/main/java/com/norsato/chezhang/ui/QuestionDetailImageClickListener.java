/*
 * Opens a review image from a view's ReviewTag; clicks on views with no tag do nothing.
 */
package com.norsato.chezhang.ui;

import android.graphics.Bitmap;
import android.view.View;

import com.norsato.chezhang.sns.ReviewTag;

final class QuestionDetailImageClickListener implements View.OnClickListener {
	final QuestionDetailActivity activity;

	QuestionDetailImageClickListener(QuestionDetailActivity paramQuestionDetailActivity) {
		this.activity = paramQuestionDetailActivity;
	}

	// Shows the cached big image, or loads it first
	public final void onClick(View view) {
		ReviewTag tag = (ReviewTag) view.getTag();
		if (tag != null) {
			// The cache key is "big" followed by the tag's key, so a tag key abc is looked up as
			// bigabc; only a miss starts LoadBigImageTask.
			Bitmap b = activity.getCache("big" + tag.getKey());
			if (b != null)
				activity.showBigImg(b);
			else
				activity.new LoadBigImageTask(activity, tag).execute(new String[0]);
		}
	}
}
