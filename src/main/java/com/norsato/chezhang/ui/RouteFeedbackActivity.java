/*
 * Lets a user send text feedback about one route. The route is looked up in m_DataSource by the id
 * in the "object" extra, and the page closes if it is missing. Committing requires trimmed text of
 * at least 5 characters, then a background task passes the text to the route's feedback call and
 * closes the page on success. Login is requested on creation, and a cancelled login goes through
 * the back-press path.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.norsato.chezhang.R;
import com.norsato.chezhang.traffic.Route;
import com.norsato.tern.util.Misc;
import com.norsato.ui.myview.AlertDialog;

/******************************************************************************
 * 用户信息反馈界面<br>
 * 
 ******************************************************************************/
public class RouteFeedbackActivity extends FragmentBaseActivity implements View.OnClickListener {

	private ImageButton m_BtnCommit;
	private EditText m_EdContent;
	private Route m_Route;
	private String m_RouteId;
	/**
	 * Id passed to showDialog and matched in onCreateDialog to build the leave confirmation.
	 */
	private final int DIALOG_CANCEL_CONFIRM = 1;
	private String m_FromSource;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route_feedback);
		
		m_VtitleRight =  m_BtnCommit = (ImageButton)findViewById(R.id.v_headRight);
		m_BtnCommit.setVisibility(View.VISIBLE);
		Drawable drawable = getResources().getDrawable(R.drawable.style_tab_btn_send);
		m_BtnCommit.setImageDrawable(drawable);
		m_BtnCommit.setOnClickListener(this);
		
		initHeader("信息反馈", true);
		m_EdContent = (EditText) findViewById(R.id.ed_fdb_content);
		Intent intent = getIntent();
		m_RouteId = intent.getStringExtra("object");
		m_Route = (Route) m_DataSource.getObject(m_RouteId);
		if (m_Route == null) {
			showmsg("线路信息丢失~");
			finish();
			showAnimationOut();
		}
		m_FromSource = intent.getStringExtra("EXTRA_FB_SOURCE");
		// 如果没登陆,这里就跳转到登陆页
		if (!hasLogin()) {
			goToLogin(REQUEST_LOGIN);
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v == m_BtnCommit){
			commit();
		}
	}

	void commit() {
		String content = Misc.toString(m_EdContent.getEditableText()).trim();
		// Example: "hello" (5 characters) passes; "hi" shows the tip and sends nothing.
		if (Misc.isEmpty(content) || (content.length() < 5)) {
			showmsg(R.string.no_content_tips);
			return;
		}
		ProcessRouteFeedback processRoute = new ProcessRouteFeedback(RouteFeedbackActivity.this, getResources()
				.getString(R.string.committing), false);
		processRoute.execute(content);
	}


	private class ProcessRouteFeedback extends AbstractAsyncTask<String, Boolean> {
		public ProcessRouteFeedback(Activity activity, String msg, boolean cancelable) {
			super(activity, msg, true, true);
		}
		@Override
		protected Boolean doInBackground(String... params) {
			// params[0] is the trimmed content handed to execute by commit.
			return m_Route.routeMsgFeedback(params[0]);
		}

		@Override
		protected void onSuccess() {
			showmsg(R.string.fb_success_tips);
			finish();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (DIALOG_CANCEL_CONFIRM == id) {
			AlertDialog alert = new AlertDialog(this, "温馨提示", "离开页面，将放弃本次信息反馈的编辑，是否确定离开本页？");					
			alert.setPostiveText("离开");
			alert.setOnPositiveClickListener(new AlertDialog.OnPositiveClickListener() {
				@Override
				public void onPositiveClick(View view, AlertDialog dialog) {
					finish();
					showAnimationOut();
				}
			});
			dialog = alert.create_2();
		}else dialog = super.onCreateDialog(id);
		return dialog;
	}
	
	@Override
	public void onBackPressed() {
		// A logged-in user must confirm before the edit is dropped; without login the page just
		// closes.
		if (hasLogin()) {
			showDialog(DIALOG_CANCEL_CONFIRM);
		} else {
			finish();
		}
	}

	/**
	 * On Enter, hides the soft keyboard if it is active, commits, and consumes the event; other
	 * keys return false and pass on.
	 */
	View.OnKeyListener onkey = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean flag = false;
			if (keyCode == KeyEvent.KEYCODE_ENTER) {// 回车事件
				InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				}
				commit();
				flag = true;
			}
			return flag;
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent Data) {
		if (requestCode == REQUEST_LOGIN) {
			if (resultCode == Activity.RESULT_OK) {
				updateLoginUser();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// After a cancelled login the user is still logged out, so onBackPressed closes
				// the page without the dialog.
				onBackPressed();
			}
		}
	}
}
