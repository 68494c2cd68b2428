/*
 * On the dialog's positive button, logs a download event and opens the download page in whichever
 * app handles an ACTION_VIEW web link.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.norsato.ui.myview.MessageDialog;

/**
 * 下载主程序点击监听
 */
final class TrafficPlanDownloadListener implements MessageDialog.OnPositiveClickListener {

	final TrafficPlanActivity activity;

	TrafficPlanDownloadListener(TrafficPlanActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onPositiveClick(View view, MessageDialog dialog) {
		// The event is logged before the page opens, with no extra parameters.
		activity.onEventLog("DL_ZUOCHE_APK", null);
		final Uri uri = Uri.parse("http://download.example/ardownload.jspx?os=android&channel=XIANQUAN");
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		activity.startActivity(intent);
	}

}
