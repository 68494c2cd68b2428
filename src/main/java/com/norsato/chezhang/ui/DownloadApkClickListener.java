/*
 * Positive-button listener that logs the DL_ZUOCHE_APK event and then opens a fixed download
 * address with an ACTION_VIEW intent, leaving the choice of app to the system.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.norsato.ui.myview.MessageDialog;

/**
 * 监听下载apk的确认点击事件
 *
 */
final class DownloadApkClickListener implements MessageDialog.OnPositiveClickListener {

    DownloadApkClickListener(CoachRoutesActivity activity) {
        this.activity = activity;
    }

    public final void onPositiveClick(View view, MessageDialog dialog) {
        // The event is logged before startActivity, so it is recorded even if no app can handle
        // the address.
        activity.onEventLog("DL_ZUOCHE_APK", null);
        Uri uri = Uri.parse("http://download.example/ardownload.jspx?os=android&channel=XIANQUAN");
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(it);
    }

    final CoachRoutesActivity activity;
}
