/*
 * When the dialog is cancelled, it dismisses the dialog and then asks the mine activity to leave
 * full-screen mode.
 */
package com.norsato.chezhang.ui;

import android.content.DialogInterface;

final class FullScreenCancelListener2 implements DialogInterface.OnCancelListener {
    final MineActivity activity;

    FullScreenCancelListener2(MineActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        activity.cancelFullScreen();
    }
}
