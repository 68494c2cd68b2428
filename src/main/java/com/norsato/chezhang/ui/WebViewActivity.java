/*
 * Shows the page from the url extra in a WebView with JavaScript enabled, titled by the title
 * extra or by a default name. A loading view with a running animation stays hidden while the page
 * shows. When a page finishes, MyWebViewClient stops the animation, hides the loading view and
 * shows the WebView. Tapping the no-data text reloads the url unless m_IsLoading is set.
 */
package com.norsato.chezhang.ui;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.tern.util.Misc;

public class WebViewActivity extends FragmentBaseActivity implements
		View.OnClickListener {

	private WebView m_WebView;
	private MyWebViewClient m_Client;
	private TextView m_TvNoData;
	private String m_Url;
	private View m_VLoaidng;
	private ImageView m_IvLoading;
	private boolean m_IsLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_page);
		String title = getIntent().getStringExtra("title");
		m_Url = getIntent().getStringExtra("url");
		// A missing or empty title extra falls back to a fixed default.
		if (Misc.isEmpty(title)) {
			title = "rideway";
		}
		initHeader(title, !false);
		m_TvNoData = (TextView) findViewById(R.id.tv_nodata);
		m_WebView = (WebView) findViewById(R.id.web_view);
		m_VLoaidng = findViewById(R.id.v_Loading);
		m_IvLoading = (ImageView) findViewById(R.id.iv_Loading);
		m_TvNoData.setText("加载中");
		m_TvNoData.setOnClickListener(this);

		m_WebView.getSettings().setJavaScriptEnabled(true);
		m_WebView.requestFocus();
		m_Client = new MyWebViewClient();
		// With a client set, link navigation stays inside this WebView and onPageFinished can
		// drive the loading view.
		m_WebView.setWebViewClient(m_Client);
		
		Animation ani = AnimationUtils.loadAnimation(this,
				R.anim.loading_animation);
		m_IvLoading.startAnimation(ani);

		showView(m_WebView);
		hideView(m_VLoaidng);

		m_WebView.loadUrl(m_Url);

	}

	@Override
	public void onClick(View v) {
		if (m_TvNoData == v) {
			if (!m_IsLoading)
				m_WebView.loadUrl(m_Url);
		}
	}

	public class MyWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// This runs after every finished load, so reloads also clear the animation and show
			// the WebView.
			m_IvLoading.clearAnimation();
			hideView(m_VLoaidng);
			showView(m_WebView);
		}

	}

}
