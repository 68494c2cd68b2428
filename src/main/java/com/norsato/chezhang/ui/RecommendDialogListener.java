/*
 * Acts as the positive-button handler for the different-date prompt built by CoachListUpdater.
 * Confirming calls selectedRecommend on the activity, reached through the updater's loader.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

/**
 * 确认后选择推荐日期的班次
 */
final class RecommendDialogListener implements MessageDialog.OnPositiveClickListener{

	final CoachListUpdater parentListener;
	
	RecommendDialogListener(CoachListUpdater parentListener) {
		this.parentListener = parentListener;
	}
	
	@Override
	public final void onPositiveClick(View v, MessageDialog dlg) {
		parentListener.parentTask.coachActivity.selectedRecommend();
	}
}
