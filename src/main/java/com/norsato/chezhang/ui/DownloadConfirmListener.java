/*
 * Positive-button handler for a message dialog. It starts the index activity's download of the URI
 * captured at construction when the user confirms.
 */
package com.norsato.chezhang.ui;

import android.net.Uri;
import android.view.View;

import com.norsato.ui.myview.MessageDialog;

final class DownloadConfirmListener implements MessageDialog.OnPositiveClickListener {
    final IndexActivity activity;
    private final Uri uri;

    DownloadConfirmListener(IndexActivity activity, Uri uri) {
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public final void onPositiveClick(View v, MessageDialog dialog) {
        activity.startDownLoad(uri);
    }
}
