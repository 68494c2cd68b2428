/*
 * Click listener tied to one Dialog given at construction. A click dismisses it, which, unlike
 * cancel, does not fire the dialog's cancel listener.
 */
package com.norsato.chezhang.ui;

import android.app.Dialog;
import android.view.View;

/**
 * 撤消对话框的点击事件
 *
 */
final class DismissDialogClickListener implements View.OnClickListener {

    DismissDialogClickListener(ElectronicTicketActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    public final void onClick(View arg0) {
        dialog.dismiss();
    }

    final ElectronicTicketActivity activity;
    private final Dialog dialog;
}
