package com.norsato.ui.myview;

import com.norsato.tern.util.StringUtil;

/**
 * 淡出详细信息面板
 */
final class GuideRestartRunnable implements Runnable {
    final GuideView guideView;

    GuideRestartRunnable(GuideView guideView) {
        this.guideView = guideView;
    }

    /**
     * The tag is compared with this object's default toString. Only the most recently tagged
     * runnable starts the fade-out; older ones do nothing.
     */
    @Override
    public final void run() {
        // 标签仍为本任务时才执行，否则已被其他操作替换，可以被忽略
        if (StringUtil.asString(guideView.detailView.getTag()).equals(toString())) {
            guideView.detailView.clearAnimation(); // 清除当前动画
            guideView.detailView
                    .startAnimation(guideView.fadeOutAnimation); // 开始淡出动画
        }
    }
}
