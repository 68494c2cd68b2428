/*
 * Shows a frequently-asked-questions page. onCreate starts a spinning loading view, hides the
 * rules area, and has ProcessURl fetch the page link from SnsService in the background. A link is
 * loaded into a WebView with JavaScript enabled, and MyWebViewClient.onPageFinished stops the
 * animation and replaces the loading view with the rules area. Without a link, m_TvNoData shows a
 * retry message; tapping it reloads while no load is running. The other tappable view opens
 * HelperActivity and finishes this screen.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.sns.SnsService;

public class ActivityRulesActivity extends FragmentBaseActivity implements
		View.OnClickListener {
	private TextView m_TvNoData;
	private WebView m_WebView;
	private SnsService m_SnsService;
	private MyWebViewClient m_Client;
	private ImageView m_IvLoading;
	private View m_VLoaidng, m_Vhasquestion, m_VRules;
	/**
	 * Set when a load starts and cleared only when the link fetch fails, so once a link has been
	 * returned, taps on the retry text do nothing.
	 */
	private boolean m_IsLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_SnsService = m_DataSource.getService(SnsService.class);
		setContentView(R.layout.activity_rules);
		initHeader("常见问题", true);
		m_TvNoData = (TextView) findViewById(R.id.tv_nodata);
		m_WebView = (WebView) findViewById(R.id.web_rules);
		m_VLoaidng = findViewById(R.id.v_Loading);
		m_IvLoading = (ImageView) findViewById(R.id.iv_Loading);
		m_Vhasquestion = findViewById(R.id.v_hasquestion);
		m_VRules = findViewById(R.id.v_rules);

		m_Vhasquestion.setOnClickListener(this);
		// The retry text stays empty until a failure fills it in.
		m_TvNoData.setText("");
		m_TvNoData.setOnClickListener(this);

		m_WebView.getSettings().setJavaScriptEnabled(true);
		m_WebView.requestFocus();
		m_Client = new MyWebViewClient();
		m_WebView.setWebViewClient(m_Client);

		Animation ani = AnimationUtils.loadAnimation(this,
				R.anim.loading_animation);
		m_IvLoading.startAnimation(ani);
		showView(m_VLoaidng);
		hideView(m_VRules);
		laodURL();

	}

	private void laodURL() {
		m_IsLoading = true;
		new ProcessURl().execute();
	}

	@Override
	public void onClick(View v) {
		if (m_TvNoData == v && !m_IsLoading) {
			laodURL();
		} else if (m_Vhasquestion == v) {
			Intent intent = new Intent(this, HelperActivity.class);
			// If HelperActivity is already in the task, the activities above it are cleared and
			// that instance is reused instead of a new one being created.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			this.finish();
		}
	}

	private class ProcessURl extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			return m_SnsService.loadRuleLink();
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				m_WebView.loadUrl(result);
			} else {
				// Clearing the flag here is what re-enables the retry tap.
				m_IsLoading = false;
				m_TvNoData.setText("获取信息失败\n点击屏幕重新加载");
			}
		}

	}

	public class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			m_IvLoading.clearAnimation();
			hideView(m_VLoaidng);
			showView(m_VRules);
		}
	}
}
