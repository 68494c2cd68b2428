/*
 * Deferred task that fades out a GuideView's detail panel. It does nothing once the panel's tag no
 * longer equals this task's string form, so only the latest scheduled task acts.
 */
package com.norsato.ui.myview;

import com.norsato.tern.util.Misc;

/**
 * 淡出详细信息面板
 */
final class GuideRestartRunnable implements Runnable {
    final GuideView guideView;

    GuideRestartRunnable(GuideView guideView) {
        this.guideView = guideView;
    }

    @Override
    public final void run() {
        // 标签仍为本任务时才执行，否则已被其他操作替换，可以被忽略
        if (Misc.toString(guideView.m_VDetail.getTag()).equals(toString())) {
            guideView.m_VDetail.clearAnimation(); // 清除当前动画
            guideView.m_VDetail
                    .startAnimation(guideView.m_FadeOut); // 开始淡出动画
        }
    }
}
