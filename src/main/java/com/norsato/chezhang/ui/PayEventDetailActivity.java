/*
 * Shows a payment event's title and body, read from intent extras keyed by PayEventExtras
 * constants. onCreate binds the two text views before the first initView. onNewIntent reuses
 * initView, so a redelivered intent replaces the displayed text.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.ui.model.PayEventExtras;

/**
 * 支付活动的相关说明 查看界面
 */
public class PayEventDetailActivity extends FragmentBaseActivity {
    TextView titleView;
    TextView contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_event_detail);
        initHeader("支付活动", true);
        titleView = (TextView) findViewById(R.id.tvTitle);
        contentView = (TextView) findViewById(R.id.tvContent);
        initView(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The text views were bound in onCreate, so only the text needs refreshing here.
        initView(intent);
        super.onNewIntent(intent);
    }

    private void initView(Intent intent) {
        String title = intent.getStringExtra(PayEventExtras.EXTRA_TITLE);
        String content = intent.getStringExtra(PayEventExtras.EXTRA_CONTENT);
        titleView.setText(title);
        contentView.setText(content);
    }

}
