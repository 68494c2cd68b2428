/*
 * Acts as the positive-button handler for a MessageDialog, passing the Uri given at construction
 * to AboutActivity.startDownLoad when the user confirms.
 */
package com.norsato.chezhang.ui;

import android.net.Uri;
import android.view.View;

import com.norsato.ui.myview.MessageDialog;

/**
 * 对话框确认后开始下载
 */
final class DownloadDialogListener implements MessageDialog.OnPositiveClickListener{

	private final Uri uri;
	
	final AboutActivity aboutActivity;
	
	DownloadDialogListener(AboutActivity aboutActivity, Uri marketUri) {
		this.aboutActivity = aboutActivity;
		uri = marketUri;
	}
	
	@Override
	public void onPositiveClick(View v, MessageDialog dlg) {
		aboutActivity.startDownLoad(uri);
	}
}
