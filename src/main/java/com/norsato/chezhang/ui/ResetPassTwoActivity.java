/*
 * Second step of the password reset: it reads the mobile number passed as loginName, checks the
 * new password and its confirmation, and sends them with the verification code to the system
 * service in a background task. Without a number it shows a message and finishes before any view
 * is bound. A successful reset sets RESULT_OK, which makes the first step finish; pressing back
 * sets RESULT_CANCELED so the first step stays open.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.norsato.chezhang.R;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.ClearEditText;

public class ResetPassTwoActivity extends FragmentBaseActivity implements View.OnClickListener {

	private ClearEditText m_NewPsw;
	private ClearEditText m_NewPswCF;
	private ClearEditText m_VerifyCode;
	private Button m_BtnConfirm;
	private String m_LoginName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.resetpass_two);
		initHeader(R.string.resetpass, true);
		m_LoginName = getIntent().getStringExtra("loginName");
		// The button and fields are looked up only in the else branch, so none of them are bound
		// when the number is missing.
		if(Misc.isEmpty(m_LoginName)){
			showmsg("手机号信息丢失~");
			finish();
		}else{
			m_BtnConfirm = (Button)findViewById(R.id.btn_confirm);
			m_BtnConfirm.setOnClickListener(this);
			m_NewPsw = (ClearEditText)findViewById(R.id.et_new_psw);
			m_NewPswCF = (ClearEditText)findViewById(R.id.et_new_psw_cf);
			m_VerifyCode = (ClearEditText)findViewById(R.id.et_verify_code);
		}
	}
	
	@Override
	public void onBackPressed() {
		setResults(Activity.RESULT_CANCELED);
	}

	@Override
	public void onClick(View v) {
		if(m_BtnConfirm == v){
			String newPsw = m_NewPsw.getText().toString();
			// Checks run in order and stop at the first failure: length first, so five characters
			// are rejected even if both entries match, then an empty confirmation, then a
			// mismatch, then an empty code.
			if(newPsw.length()<6){
				showmsg("新密码长度不能少于6位");
			}else{
				String newPswCF = m_NewPswCF.getText().toString();
				if(Misc.isEmpty(newPswCF)){
					m_NewPswCF.shake("请再输入新密码以确认");
				}else if(!newPsw.equals(newPswCF)){
					showmsg("两次输入的密码不一致");
				}else{
					String verify = m_VerifyCode.getText().toString();
					if(!Misc.isEmpty(verify)){
						// Argument order matters: doInBackground reads params[0] as the new
						// password and params[1] as the verification code.
						new ProcessResetPsw().execute(newPsw,verify);
					}else{
						showmsg("请输入接收到的验证码");
					}
				}
			}
		}
	}
	
	/**
	 * 密码重置 任务
	 *
	 */
	private class ProcessResetPsw extends AbstractAsyncTask<String, Boolean>{

		public ProcessResetPsw() {
			super(ResetPassTwoActivity.this, "密码重置中", true, true);
		}
		
		public ProcessResetPsw(Activity activity, String msg,
				boolean showloading, boolean cancelable) {
			super(activity, msg, showloading, cancelable);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return m_SystemService.pswReSet(m_LoginName,params[0],params[1]);
		}
		
		@Override
		protected void onSuccess() {
			showmsg("密码重置成功");
			resetSuccess();
		}
	}
	
	/**
	 * 密码重置成功
	 */
	private void resetSuccess(){
		Intent data = new Intent(this,ResetPassOneActivity.class);
		// The intent carries only the target class; ResetPassOneActivity checks only the result
		// code, not this data.
		setResults(RESULT_OK,data);
	}
	
	
}
