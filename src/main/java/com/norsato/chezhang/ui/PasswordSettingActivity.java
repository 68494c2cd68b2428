/*
 * Sets a new password and nickname for the current non-system user, using the "token" and "mobile"
 * extras, then logs out and back in with the new password. pswSetting checks length and
 * confirmation before starting ProcessPasswordSetting, whose success calls setSuccess and so
 * reLogin. reLogin stops PushService, logs out, sends a broadcast and runs ProcessLogin with
 * m_Mobile as the login name. Only when that login succeeds is PushService started again and the
 * screen finished.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.background.PushService;
import com.norsato.chezhang.user.UserService;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.ClearEditText;

public class PasswordSettingActivity extends FragmentBaseActivity implements View.OnClickListener{

	private ClearEditText m_Password;
	private ClearEditText m_ConfirmPassword;
	private ClearEditText m_NickName;
	private TextView m_Account;
	private UserService m_UserService;
	private String m_Token;
	private String m_Mobile;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_setting);
		initHeader("密码设置", true);
		m_LoginUser = m_SystemService.getCurrentUser();
		// A null or system user closes the screen at once; the return keeps the view setup below
		// from running.
		if (m_LoginUser==null||m_LoginUser.isSystemUser()) {
			showmsg("抱歉，出错了~");
			finish();
			return;
		}
		m_UserService = m_DataSource.getService(UserService.class);
		m_Token = getIntent().getStringExtra("token");
		m_Mobile = getIntent().getStringExtra("mobile");
		findViewById(R.id.btn_confirm).setOnClickListener(this);
		findViewById(R.id.btn_verify).setOnClickListener(this);
		m_Account = (TextView) findViewById(R.id.tv_account);
		m_Password = (ClearEditText) findViewById(R.id.et_password);
		m_ConfirmPassword = (ClearEditText) findViewById(R.id.et_confirm_password);
		m_NickName = (ClearEditText) findViewById(R.id.et_nickname);
		m_Account.setText(m_LoginUser.getName());
	}

	private void pswSetting(){
		String psw = Misc.toString(m_Password.getText().toString());
		// At least 6 characters are required; a 5-character password is rejected before the
		// confirmation is compared.
		if(psw.length()<6){
			showmsg("请输入不少于6位的登录密码");
			return;
		}
		String pswCF = Misc.toString(m_ConfirmPassword.getText().toString());
		if(!pswCF.equals(psw)){
			showmsg("两次输入的密码不一致");
			return;
		}
		// No arguments are passed; doInBackground reads the fields and m_Token itself.
		new ProcessPasswordSetting().execute();
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.btn_confirm){
			pswSetting();
		} 
	}
	
	private void setSuccess(){
		showmsg("密码设置成功~");
		reLogin();
	}
	
	private void reLogin(){
		// Stopping the push service here pairs with startService in ProcessLogin.onSuccess, which
		// runs only after the new login succeeds.
		stopService(new Intent(this,PushService.class));
		m_SystemService.logout();
		onEventLog("LOGOUT",null);
		sendBroadcast(new Intent("recive_allmsg"));
		// The password is read again from the field, the one just stored, and login uses m_Mobile
		// as the name, so the "mobile" extra must be present for this to work.
		String psw = Misc.toString(m_Password.getText().toString());
		new ProcessLogin().execute(m_Mobile,psw,getLocation());
	}
	
	private class ProcessLogin extends AbstractAsyncTask<String, Boolean>{

		public ProcessLogin() {
			super(PasswordSettingActivity.this, "更新账号信息中" ,true, true);
		}
		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = m_SystemService.login(params[0], params[1], "1", params[2]);
			if(result){
				updateLoginUser();
				if(m_LoginUser.hasIcon()){
					String key = m_LoginUser.getPersistenceId().getId();
					putCache(key, m_LoginUser.loadThumbNailIconImage(true));
					putCache("big"+key, m_LoginUser.loadIconImage(true));
				}
			}
			return result;
		}
		@Override
		protected void onSuccess() {
			startService(new Intent(PasswordSettingActivity.this,PushService.class));
			finish();
		}
		
		@Override
		protected void onFailure() {
			// Without a successful login, PushService is not restarted and the screen is not
			// finished here.
			showmsg("账号信息更新异常");
		}
	}
	
	protected class ProcessPasswordSetting extends AbstractAsyncTask<String, Boolean>{
		boolean isSuccess;
		public ProcessPasswordSetting(Activity activity, String msg,boolean showloading, boolean cancelable) {
			super(activity, msg, showloading, cancelable);
		}
		public ProcessPasswordSetting() {
			this(PasswordSettingActivity.this,"正在设置密码",true,true);
		}
		@Override
		protected Boolean doInBackground(String... params) {
			// The password and nickname are read from the fields when the task runs, together with
			// the token and mobile taken in onCreate.
			String psw = Misc.toString(m_Password.getText().toString());
			String token = m_Token;
			String nickName = Misc.toString(m_NickName.getText().toString());
			Object paswrslt = m_UserService.paswordSetting(m_Mobile,token,psw,nickName);
			// Any non-null result from paswordSetting counts as success; null is treated as
			// failure.
			return paswrslt!=null?true:false;
		}
		
		@Override
		protected void onSuccess() {
			setSuccess();
		}
	}
}
