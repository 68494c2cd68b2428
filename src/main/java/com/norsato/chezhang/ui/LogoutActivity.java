/*
 * Takes a new password twice and, for a user signed in only by token, sets it while logging out.
 * onClick checks the inputs, and ProcessSetPass sends the current and new passwords to the
 * service. Its success and failure handlers both end in loginout, so the user is logged out
 * whichever way the call goes. loginout stops the push service, logs out, sends two broadcasts and
 * finishes with RESULT_OK.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.norsato.chezhang.R;
import com.norsato.chezhang.background.PushService;
import com.norsato.chezhang.user.User;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.ClearEditText;

/**
 * @Title 退出登陆
 */
public class LogoutActivity extends FragmentBaseActivity implements View.OnClickListener {

	private ClearEditText m_EtPass;
	private ClearEditText m_EtRePass;
	private Button m_BtnConfirm;
	/**
	 * Read once in onCreate; if it is null the task returns false without calling the service.
	 */
	private User m_CurUser;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logout);
		initHeader("退出登录", true);
		initView();
		m_CurUser = m_SystemService.getCurrentUser();
	}
	
	private void initView() {
		m_EtPass = (ClearEditText) findViewById(R.id.et_password);
		m_EtRePass = (ClearEditText) findViewById(R.id.et_repassword);
		m_BtnConfirm = (Button) findViewById(R.id.btn_confirm);
		m_BtnConfirm.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String pass;
		String repass;
		if (m_BtnConfirm == v) {
			pass = Misc.toString(m_EtPass.getText());
			repass = Misc.toString(m_EtRePass.getText());
			if (Misc.isEmpty(pass)) {
				m_EtPass.shake("请输入密码");
				return;
			} else {
				// Length check: "12345" (5 characters) is rejected and "123456" passes; this runs
				// before the repeat field is looked at.
				if (pass.length() < 6) {
					showmsg("密码长度不能少于6位");
					return;
				}
				if (Misc.isEmpty(repass)) {
					m_EtRePass.shake("请再次输入密码");
					return;
				} else {
					if (!pass.equals(repass)) {
						showmsg("两次输入的密码不相同~");
						return;
					}
				}
			}
			new ProcessSetPass(this, pass).execute();
		}
	}
	
	private class ProcessSetPass extends AbstractAsyncTask<String, Boolean> {
		String pass;
		public ProcessSetPass(Activity a, String pass) {
			// The last argument is false here, while the login tasks pass true.
			super(a, "请稍候...", true, false);
			this.pass = pass;
		}
		@Override
		protected Boolean doInBackground(String... params) {
			// Gives false with no service call when there is no current user or the user is not
			// token-only, which leads to the failure message and still logs out.
			return m_CurUser != null && m_CurUser.isOnlyTokenLogin() ? m_SystemService.logoutAndSetPass(m_CurUser.getPassword(), pass) : false;
		}
		@Override
		protected void onSuccess() {
			showmsg("密码设置成功");
			loginout();
		}
		@Override
		protected void onFailure() {
			showmsg("噢，密码设置失败~");
			loginout();
		}
	}
	
	private void loginout() {
		stopService(new Intent(this, PushService.class));
		m_SystemService.logout();
		onEventLog("LOGOUT", null);
		sendBroadcast(new Intent("recive_allmsg"));
		sendBroadcast(new Intent("update_recommend"));
		// Calls Activity.setResult directly, not the setResults used by the login screens.
		setResult(Activity.RESULT_OK);
		finish();
	}
}
