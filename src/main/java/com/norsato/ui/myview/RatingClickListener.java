package com.norsato.ui.myview;

import android.view.View;

import com.norsato.tern.util.Misc;

final class RatingClickListener implements View.OnClickListener {
    final RatingView ratingView;

    RatingClickListener(RatingView view) {
        this.ratingView = view;
    }

    /**
     * The tag holds the star count. A tag that is not a number falls back to the current
     * m_ChildCount.
     */
    @Override
    public final void onClick(View view) {
        final String tag = Misc.toString(view.getTag());
        int tagCount = Misc.toInt(tag, ratingView.m_ChildCount); // 获取标签数

        ratingView.updateViewScore(tagCount, true);
    }
}
