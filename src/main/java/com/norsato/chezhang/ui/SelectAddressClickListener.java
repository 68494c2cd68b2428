/*
 * A click on an address row returns to MainActivity's route tab, passing the row's address as the
 * start or destination according to the activity's isStart flag, then finishes this screen.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.tern.util.StringUtil;
import com.norsato.ui.app.MyTabActivity;

/**
 * 选择返回出发地或者目的地的点击事件
 *
 */
final class SelectAddressClickListener implements View.OnClickListener {

    SelectAddressClickListener(CommonPoiMapActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View v) {
        // The address is read from the clicked row's own tv_address child, so one listener can
        // serve every row.
        TextView tv_address = (TextView) v.findViewById(R.id.tv_address);
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra(MyTabActivity.TAB_NAME_KEY, RouteActivity.class.getSimpleName());
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and clears the activities
        // above it, delivering the extras through onNewIntent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(activity.isStart ? "start" : "dest", StringUtil.asString(tv_address.getText()));
        activity.startActivity(intent);
        activity.finish();
    }

    final CommonPoiMapActivity activity;
}
