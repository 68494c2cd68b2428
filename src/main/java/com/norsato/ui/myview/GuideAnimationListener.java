package com.norsato.ui.myview;

import android.view.View;
import android.view.animation.Animation;

/**
 * The detail panel is made visible when the animation starts and passed to hideGuideText when it
 * ends.
 */
final class GuideAnimationListener implements Animation.AnimationListener {
    final GuideView guideView;

    GuideAnimationListener(GuideView view) {
        this.guideView = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        guideView.m_VDetail.setVisibility(View.VISIBLE); // 显示详细面板
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        guideView.hideGuideText();
    }
}
