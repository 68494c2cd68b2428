/*
 * Shows the free-child-ticket rules web page whose address comes in the intent extra "url",
 * closing at once when that extra is missing or empty.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.norsato.chezhang.R;
import com.norsato.tern.util.Misc;

/**
 * 
 * 描述:免童票说明WEB页面
 * 
 */

public class ChildFeedRuleActivity extends FragmentBaseActivity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_webview);
		initHeader("免童票说明", true);
		Intent intent = getIntent();
		String url =intent.getStringExtra("url");
		if(Misc.isEmpty(url)){
			finish();
		}else{
	    webView = (WebView) findViewById(R.id.wv_refundtext);
		// JavaScript is enabled and UTF-8 is set as the default text encoding before the page is
		// loaded.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.requestFocus();
		WebSettings settings=webView.getSettings();
		settings.setDefaultTextEncodingName("UTF-8");
		webView.loadUrl(url);
		}
	}

}
