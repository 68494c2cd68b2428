/*
 * Signs the user in with an account name and a password through the four-argument service login,
 * which also gets the fixed value "1" and the location. onClick checks both fields, ProcessLogin
 * runs the call and caches the user's icons, and the outcome goes back through setResults with
 * RESULT_OK on success or RESULT_CANCELED on back press.
 */
package com.norsato.chezhang.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.norsato.chezhang.R;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.ClearEditText;

/**
 * 坐车网登录
 */
public class LoginByZCActivity extends FragmentBaseActivity implements View.OnClickListener {

	private Button m_BtnLogin;
	private ClearEditText m_EtLoginName;
	private ClearEditText m_EtCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_by_zuoche);
		initHeader("坐车网登录", true);
		m_BtnLogin = (Button) findViewById(R.id.btn_login);
		m_BtnLogin.setOnClickListener(this);
		m_EtLoginName = (ClearEditText) findViewById(R.id.et_loginname);
		m_EtCode = (ClearEditText) findViewById(R.id.et_password);
	}

	@Override
	public void onClick(View v) {
		if(m_BtnLogin == v) {
			String loginName = Misc.toString(m_EtLoginName.getText());
			String code = Misc.toString(m_EtCode.getText());
			// The name is checked before the password, so only the first empty field shakes.
			if(Misc.isEmpty(loginName)) {
				m_EtLoginName.shake("请输入坐车网账号");
			} else if(Misc.isEmpty(code)) {
				m_EtCode.shake("请输入登录密码");
			} else {
				// The location is read here and passed as params[2], so the task takes it from its
				// arguments.
				new ProcessLogin().execute(loginName, code, getLocation());
			}
		}
	}

	private class ProcessLogin extends AbstractAsyncTask<String, Boolean> {

		public ProcessLogin() {
			super(LoginByZCActivity.this, "登录中", true, true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean b = m_SystemService.login(params[0], params[1], "1", params[2]);
			if(b) {
				updateLoginUser();
				// Same icon caching as the phone login: thumbnail under the user id, full image
				// under "big" plus the id.
				if (m_LoginUser.hasIcon()) {
					String userId = m_LoginUser.getPersistenceId().getId();
					putCache(userId, m_LoginUser.loadThumbNailIconImage(true));
					putCache("big" + userId, m_LoginUser.loadIconImage(true));
				}
			}
			return b;
		}

		@Override
		protected void onSuccess() {
			loginSuccess();
		}
	}
	/**
	 * 登录成功
	 */
	private void loginSuccess() {
		setResults(RESULT_OK);
	}

	@Override
	public void onBackPressed() {
		// Only a cancelled result is reported; super.onBackPressed is not called.
		setResults(RESULT_CANCELED);
	}
}
