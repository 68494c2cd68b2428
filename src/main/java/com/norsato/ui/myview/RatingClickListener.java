package com.norsato.ui.myview;

import android.view.View;

import com.norsato.tern.util.StringUtil;

final class RatingClickListener implements View.OnClickListener {
    final RatingView ratingView;

    RatingClickListener(RatingView view) {
        this.ratingView = view;
    }

    /**
     * The tag holds the star count. A tag that is not a number falls back to the current
     * starCount.
     */
    @Override
    public final void onClick(View view) {
        final String tag = StringUtil.asString(view.getTag());
        int tagCount = StringUtil.toInt(tag, ratingView.starCount); // 获取标签数

        ratingView.onCountChanged(tagCount);
    }
}
