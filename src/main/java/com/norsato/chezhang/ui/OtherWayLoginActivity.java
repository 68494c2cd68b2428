/*
 * Signs in with a login name and password, validating both fields before starting ProcessLogin
 * with the name, password and getLocation(). A successful login logs an event and passes RESULT_OK
 * to setResults; pressing back passes RESULT_CANCELED the same way. The reset link opens a
 * two-item list dialog whose first item opens ResetPassOneActivity and whose second finishes this
 * screen.
 */
package com.norsato.chezhang.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.ClearEditText;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.myview.ListButtonDialog;

public class OtherWayLoginActivity extends FragmentBaseActivity implements View.OnClickListener,ListButtonDialog.OnDialogItemClick{

	/**
	 * Id passed to showDialog for the reset options and matched in onCreateDialog.
	 */
	private final int DIALOG_SHOWING = 1;
	private Button m_BtnLogin;              //登录按钮;
	private TextView m_BtnReSet;            //重置密码;
	private ClearEditText m_EtLoginName;    //登录名;
	private ClearEditText m_EtCode;         //密码;
	private ImageView m_CheckBox;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_otherway);
		initHeader(R.string.accountlogin,true);
		
		m_BtnLogin = (Button) findViewById(R.id.btn_login);
		m_BtnLogin.setOnClickListener(this);
		
		m_BtnReSet = (TextView) findViewById(R.id.tv_reset);
		m_BtnReSet.setOnClickListener(this);
		
		m_EtLoginName = (ClearEditText) findViewById(R.id.et_loginname);
		m_EtCode = (ClearEditText) findViewById(R.id.et_password);
		
		m_CheckBox = (ImageView) findViewById(R.id.iv_check);
		findViewById(R.id.lv_checkbox).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(m_BtnLogin==v){
			login();
		} else if(v==m_BtnReSet) {
			showDialog(DIALOG_SHOWING);
		}
	}

	private void login(){
		String name = Misc.toString(m_EtLoginName.getText());
		String code = Misc.toString(m_EtCode.getText());
		// verifyLoginName yields an empty result for an acceptable name and an error text
		// otherwise, which is shown by shaking the field; the password is only checked for being
		// non-empty.
		String result = PageHelp.verifyLoginName(name);
		if(!Misc.isEmpty(result)){
			m_EtLoginName.shake(result);
		}else if(Misc.isEmpty(code)){
			m_EtCode.shake("请输入登录密码");
		}else{
			// The argument order name, password, location matches params[0], params[1] and
			// params[2] in doInBackground.
			new ProcessLogin().execute(name,code,getLocation());
		}
	}
	
	private void loginSuccess() {
		onEventLog("LOGIN_ACCOUNT", null);
		setResults(RESULT_OK);
	}
	
	/**
	 * super is not called, so closing goes through setResults with RESULT_CANCELED, letting the
	 * caller tell an abandoned login from a successful one.
	 */
	@Override
	public void onBackPressed() {
		setResults(RESULT_CANCELED);
	}
	
	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if(DIALOG_SHOWING==id){
			ListButtonDialog listDialog = new ListButtonDialog(OtherWayLoginActivity.this, id);
			listDialog.setOnDialogItemClickListener(this);
			listDialog.addButton(" 忘记密码？点这里重置密码");
			listDialog.addButton("用手机验证方式登录");
			dialog = listDialog.create_2();
		}else{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onDialogItemClick(int dialogId, int position) {
		// Positions follow the addButton order in onCreateDialog: 0 opens password reset, 1
		// finishes this screen.
		if(position==0){
			Intent intent = new Intent(this,ResetPassOneActivity.class);
			startActivity(intent);
		}else if(1==position){
			finish();
		}
	}

	private class ProcessLogin extends AbstractAsyncTask<String, Boolean>{

		public ProcessLogin() {
			super(OtherWayLoginActivity.this,"登录中", true, true);
		}
		@Override
		protected Boolean doInBackground(String... params) {
			// The third argument is the literal "1"; the others are name, password and location in
			// the order login() passes them.
			boolean result = m_SystemService.login(params[0], params[1], "1", params[2]);
			if(result){
				// On success the user is refreshed and, if it has an icon, the thumbnail is cached
				// under the user id and the full image under the id prefixed with "big", both
				// loaded here on the background thread.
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
			loginSuccess();
		}
	}
}
