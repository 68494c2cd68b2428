/*
 * Lets the user sign in with a phone number and a verification code, either as a plain login or,
 * when started with the "wx_verify" extra, as a login that also sends the "token_json" extra to
 * the service. Clicks go through onClick to either requesting a code or checking both fields, and
 * each path runs its service call in an AbstractAsyncTask subclass. A successful login refreshes
 * the user, caches their icons and reports RESULT_OK through setResults, while back press reports
 * RESULT_CANCELED.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.ClearEditText;
import com.norsato.ui.app.PageHelp;

/**
 * 手机登录
 */
public class LoginByPhoneActivity extends FragmentBaseActivity implements View.OnClickListener {

	/**
	 * Only read in the isWxVerify branch of MobileLoginTask, and null when the launching intent
	 * has no "token_json" extra.
	 */
	private String m_TokenJson;
	private TextView m_TvWxTip;
	// true 为微信授权发送验证码
	private boolean isWxVerify = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_by_phone);
		initHeader("手机验证", true);
		Intent intent = getIntent();
		isWxVerify = intent.getBooleanExtra("wx_verify", false);
		m_TokenJson = intent.getStringExtra("token_json");
		
		m_TvWxTip = (TextView) findViewById(R.id.tv_wxtip);
		findViewById(R.id.btn_verify).setOnClickListener(this);
		findViewById(R.id.btn_login).setOnClickListener(this);
		// The tip is shown only in wx mode and removed from the layout otherwise.
		m_TvWxTip.setVisibility(isWxVerify ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (R.id.btn_verify == id) {
			getVertifyCode();
		} else if (R.id.btn_login == id) {
			mobileLogin();
		}
	}

	/**
	 * 发送验证码
	 */
	private void getVertifyCode() {
		EditText et = (EditText) findViewById(R.id.et_phonenum);
		String phone = et.getText().toString();
		// The phone format is checked first, so an invalid number never reaches sendVertifyCode.
		if (!PageHelp.isMobilePhone(phone)) {
			showmsg("请输入正确的手机号");
		} else {
			// 发送验证码
			new ProcessVertifyCode().execute(phone);
		}
	}

	/**
	 * 手机登录检查
	 */
	private void mobileLogin() {
		ClearEditText etPhone = (ClearEditText) findViewById(R.id.et_phonenum);
		ClearEditText etCode = (ClearEditText) findViewById(R.id.et_verifynum);
		String phone = etPhone.getText().toString();
		String code = etCode.getText().toString();
		// Checks run phone first, then code, so with a bad phone and an empty code only the phone
		// field shakes; the code only has to be non-empty here.
		if (!PageHelp.isMobilePhone(phone)) {
			etPhone.shake("请输入正确的手机号");
		} else if (Misc.isEmpty(code)) {
			etCode.shake("请输入正确的验证码");
		} else {
			// 手机登录
			new MobileLoginTask().execute(phone, code);
		}
	}

	/**
	 * 手机登录任务
	 */
	private class MobileLoginTask extends AbstractAsyncTask<String, Boolean> {

		public MobileLoginTask() {
			super(LoginByPhoneActivity.this, "登录中", true, true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result;
			// isWxVerify picks the service method; both get the phone as params[0] and the code as
			// params[1], the order mobileLogin passes them in.
			if (isWxVerify) {
				result = m_SystemService.WxLogin(params[0],
						params[1], m_TokenJson, getLocation());
			} else {
				result = m_SystemService.login(params[0],
						params[1], getLocation());
			}
			if (result) {
				updateLoginUser();
				// Icons are loaded and cached off the UI thread: the thumbnail is keyed by the
				// user id and the full image by "big" plus the id, so user "42" gives "42" and
				// "big42".
				if (m_LoginUser.hasIcon()) {
					String userId = m_LoginUser.getPersistenceId().getId();
					putCache(userId, m_LoginUser.loadThumbNailIconImage(true));
					putCache("big" + userId, m_LoginUser.loadIconImage(true));
				}
			}
			return result;
		}

		@Override
		protected void onSuccess() {
			// The current user is read again here after the background work, before the OK result
			// is set.
			m_LoginUser = m_SystemService.getCurrentUser();
			setResults(Activity.RESULT_OK);
		}
	}

	private class ProcessVertifyCode extends AbstractAsyncTask<String, Boolean> {

		public ProcessVertifyCode(Activity a, String msg, boolean showloading, boolean cancelable) {
			super(a, msg, showloading, cancelable);
		}
		
		public ProcessVertifyCode() {
			super(LoginByPhoneActivity.this, "验证码发送中", true, true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return m_SystemService.sendVertifyCode(params[0]);
		}

		@Override
		protected void onSuccess() {
			onEventLog("VERIFY", null);
			showmsg("发送成功");
		}
	}

	@Override
	public void onBackPressed() {
		setResults(Activity.RESULT_CANCELED);
	}
}
