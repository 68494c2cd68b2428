/*
 * Confirm handler for a message dialog. It starts the join activity's download of the URI given at
 * construction when the positive button is pressed.
 */
package com.norsato.chezhang.ui;

import android.net.Uri;
import android.view.View;

import com.norsato.ui.myview.MessageDialog;

final class XianquanDownloadListener implements MessageDialog.OnPositiveClickListener {
    final JoinXianquanActivity activity;
    private final Uri uri;

    XianquanDownloadListener(JoinXianquanActivity activity, Uri uri) {
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public final void onPositiveClick(View v, MessageDialog dialog) {
        activity.startDownLoad(uri);
    }
}
