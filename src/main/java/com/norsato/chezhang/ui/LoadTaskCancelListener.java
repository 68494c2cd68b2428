/*
 * When the dialog is cancelled, calls cancel(true) on the task and then the task's own onCancel
 * hook, in that order.
 */
package com.norsato.chezhang.ui;

import android.content.DialogInterface;

/**
 * 取消任务的动作
 */
final class LoadTaskCancelListener implements DialogInterface.OnCancelListener {

    LoadTaskCancelListener(FragmentBaseActivity.ProcessTask task) {
        this.task = task;
    }

    public final void onCancel(DialogInterface dialog) {
        task.cancel(true);
        task.onCancel();
    }
    
    final FragmentBaseActivity.ProcessTask task;
}
