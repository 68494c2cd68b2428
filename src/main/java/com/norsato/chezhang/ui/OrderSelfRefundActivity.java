/*
 * Shows self-refund instructions by rendering the HTML passed in the "refundtext" extra inside a
 * WebView with JavaScript enabled. If the text is empty or missing, the activity closes
 * immediately.
 */
package com.norsato.chezhang.ui;

import android.os.Bundle;
import android.webkit.WebView;

import com.norsato.chezhang.R;
import com.norsato.tern.util.Misc;

/**
 * 自行退票操作指南说明页由WebView加载文本字符中的html语句
 */
public class OrderSelfRefundActivity extends FragmentBaseActivity {
    private WebView webView;
    /** 退票文本 */
    private String refundText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_webview);
        initHeader("自行退票操作指南", true);
        webView = (WebView) findViewById(R.id.wv_refundtext);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.requestFocus();
        refundText = getIntent().getStringExtra("refundtext");
        if (Misc.isEmpty(refundText)) {
            finish();
        } else {
            // With a null base URL, the HTML is loaded as a string instead of being fetched.
            webView.loadDataWithBaseURL(null, refundText, "text/html", "UTF-8", null);
        }
    }
}
