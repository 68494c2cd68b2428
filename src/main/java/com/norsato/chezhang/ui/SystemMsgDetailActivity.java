/*
 * Shows one stored system message, found by the id in the intent's "object" extra, and marks it
 * read before showing it. The message type decides what happens next. Appeal and comment types
 * pass the reference to a background loader, which then replaces this screen with the matching
 * detail screen. An HTTP link is loaded into a WebView behind a spinning loading view. Any other
 * message keeps its title, reference and send time in the scroll view. The m_IsLoading flag and
 * the no-data text tie loadURL, onClick and ProcessLoading together, so a tap retries only after a
 * failed load.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.sns.AppealMessage;
import com.norsato.chezhang.sns.Comment;
import com.norsato.chezhang.sns.SnsService;
import com.norsato.chezhang.sns.message.PushMessage;
import com.norsato.chezhang.sns.message.SystemMessage;
import com.norsato.ui.app.PageHelp;

public class SystemMsgDetailActivity extends FragmentBaseActivity implements
		View.OnClickListener {
	private TextView m_TvTitle, m_TvTime, m_TvContent;
	private WebView m_WebView;
	private ScrollView m_ScrollView;
	private View m_VLoaidng;
	private ImageView m_IvLoading;
	private TextView m_TvNoData;
	/**
	 * Set when a URL load starts and cleared only when the reference comes back null, so taps on
	 * the no-data text are ignored while a load runs or after one has succeeded.
	 */
	private boolean m_IsLoading;

	private SystemMessage m_CurMsg;

	private SnsService m_SnsService;

	private MyWebViewClient m_Client;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.systenmsg_detail);
		initHeader(R.string.systemmsg_detail, true);
		m_TvTitle = (TextView) findViewById(R.id.tv_sysmsgdetail_title);
		m_TvContent = (TextView) findViewById(R.id.tv_sysmsgdetail_content);
		m_TvTime = (TextView) findViewById(R.id.tv_sysmsgdetail_time);
		m_ScrollView = (ScrollView) findViewById(R.id.scrl_main_view);
		String id = getIntent().getStringExtra("object");
		m_SnsService = m_DataSource.getService(SnsService.class);
		m_CurMsg = (SystemMessage) m_DataSource.getPersister(
				SystemMessage.class).get(id);
		// A missing message only shows an error text; the views below are never looked up, and no
		// loader starts.
		if (m_CurMsg == null) {
			showmsg("信息有误");
		} else {
			// The read mark is flushed before the type dispatch, so it is stored even when a
			// loader below finishes and closes this screen.
			m_CurMsg.beReadded();
			m_CurMsg.flush();
			m_TvTitle.setText(m_CurMsg.getTitle());
			m_TvContent.setText(m_CurMsg.getReference());
			m_TvTime.setText(PageHelp.getTimestr(m_CurMsg.getSendTime()));

			m_TvNoData = (TextView) findViewById(R.id.tv_nodata);
			m_WebView = (WebView) findViewById(R.id.web_view);
			m_VLoaidng = findViewById(R.id.v_Loading);
			m_IvLoading = (ImageView) findViewById(R.id.iv_Loading);
			// 更新展示数据
			m_TvNoData.setText("数据加载中……");
			m_TvNoData.setOnClickListener(this);
			m_CurMsg.getReference();
			// The checks run in order and the first match wins: appeal reply and reply-accepted
			// both use the appeal loader, comment praise uses the comment loader, then the
			// HTTP-link check runs; any other message keeps the plain text view.
			if (m_CurMsg.isType(PushMessage.TYPE_APPEAL_RELPY.id))
				new ProcessAppealLoading(SystemMsgDetailActivity.this, null)
						.execute(m_CurMsg.getReference());
			// 是否为点评被采纳
			else if (m_CurMsg.isType(PushMessage.TYPE_RELPY_ACCEPT.id))
				new ProcessAppealLoading(SystemMsgDetailActivity.this, null)
						.execute(m_CurMsg.getReference());
			// 是否为点评被赞
			else if (m_CurMsg.isType(PushMessage.TYPE_COMMENT_PRAISE.id))
				new ProcessCommentLoading(SystemMsgDetailActivity.this, null)
						.execute(m_CurMsg.getReference());
			// 系统消息里面展示web页面
			else if (m_CurMsg.isHttpLink()) {
				m_ScrollView.setVisibility(View.GONE);
				m_WebView.setVisibility(View.VISIBLE);
				m_VLoaidng.setVisibility(View.VISIBLE);
				WebSettings webSettings = m_WebView.getSettings();
				webSettings.setJavaScriptEnabled(true);
				m_WebView.requestFocus();
				m_Client = new MyWebViewClient();
				m_WebView.setWebViewClient(m_Client);
				// 开始执行加载动画
				Animation ani = AnimationUtils.loadAnimation(this,
						R.anim.loading_animation);
				m_IvLoading.startAnimation(ani);
				// The loading view stays on top until MyWebViewClient.onPageFinished stops the
				// animation and swaps it for the WebView.
				showView(m_VLoaidng);
				hideView(m_WebView);
				loadURL();
			} else {
				m_ScrollView.setVisibility(View.VISIBLE);
				m_WebView.setVisibility(View.GONE);
				m_VLoaidng.setVisibility(View.GONE);
			}
		}
	}

	public void onClick(View v) {
		if (m_TvNoData == v && !m_IsLoading)
			loadURL();
	}

	private void loadURL() {
		m_IsLoading = true;
		m_TvNoData.setText("信息加载中……");
		new ProcessLoading().execute();
	}

	public class MyWebViewClient extends WebViewClient {
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			m_IvLoading.clearAnimation();
			hideView(m_VLoaidng);
			showView(m_WebView);
		}
	}

	private class ProcessLoading extends AsyncTask<Void, Void, String> {

		public ProcessLoading() {
		}

		@Override
		protected String doInBackground(Void... arg0) {
			return m_CurMsg.getReference();
		}

		/**
		 * A non-null reference is loaded as a URL and m_IsLoading stays true; null shows a
		 * tap-to-retry text and lets onClick call loadURL again.
		 */
		protected void onPostExecute(String result) {
			if (result != null) {
				m_WebView.loadUrl(result);
			} else {
				m_IsLoading = false;
				m_TvNoData.setText("获取信息失败\n点击屏幕重新加载");
			}

		}

	}

	protected class ProcessAppealLoading extends
			AbstractAsyncTask<String, Boolean> {
		AppealMessage appeal;

		public ProcessAppealLoading(Activity activity, String msg) {
			super(activity, msg, true, true);
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			// arg0[0] is the message reference passed to execute; the Boolean tells whether an
			// appeal came back.
			appeal = m_SnsService.loadAppealMsg(arg0[0]);
			return appeal != null ? true : false;
		}

		@Override
		protected void onSuccess() {
			super.onSuccess();
			// Opens the question detail for the loaded appeal with hasAttend set; here finish runs
			// before startActivity, while the comment task does the reverse.
			appeal.markTimestamp();
			Intent intent = new Intent(SystemMsgDetailActivity.this,
					QuestionDetailActivity.class);
			intent.putExtra("hasAttend", true);
			intent.putExtra("unite_id", appeal.getPersistenceId().getId());
			finish();
			startActivity(intent);

		}
	}

	// 如果是别人点评的点赞消息，则跳转至点赞的页面
	protected class ProcessCommentLoading extends
			AbstractAsyncTask<String, Boolean> {
		Comment comment;

		public ProcessCommentLoading(Activity activity, String msg) {
			super(activity, msg, true, true);
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			// Same pattern as the appeal loader: the reference from execute picks the comment, and
			// the Boolean tells whether one came back.
			comment = m_SnsService.loadCommentMsg(arg0[0]);
			return comment != null ? true : false;
		}

		@Override
		protected void onSuccess() {
			super.onSuccess();
			comment.markTimestamp();
			Intent intent = new Intent(SystemMsgDetailActivity.this,
					RouteCommentDetailActivity.class);
			intent.putExtra("object", comment.getPersistenceId().getId());
			startActivity(intent);
			finish();
		}
	}
}
