/*
 * Click listener that sends a view click to the activity's back-press handling, so the view acts
 * like the Back key.
 */
package com.norsato.chezhang.ui;

import android.view.View;

final class BackPressClickListener implements View.OnClickListener {

    BackPressClickListener(FragmentBaseActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View view) {
        activity.onBackPressed();
    }

    final FragmentBaseActivity activity;
}
