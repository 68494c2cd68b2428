/*
 * Restarts the slide-out animation on the group name text. Clearing first stops any running
 * animation so the new one begins at its start.
 */
package com.norsato.chezhang.ui;

/**
 * 动画线程
 * 
 * 
 */
final class ChatAnimationTask implements Runnable {

    ChatAnimationTask(GroupChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.groupNameText.clearAnimation();
        activity.groupNameText.startAnimation(activity.slideOutAnimation);
    }

    final GroupChatActivity activity;
}
