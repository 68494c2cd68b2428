/*
 * First step of the password reset: it validates the typed mobile number, asks the system service
 * in the background to send a reset verification code, and on success opens ResetPassTwoActivity
 * with the number as loginName. When that second screen returns anything other than
 * RESULT_CANCELED, this screen finishes too, so a completed reset closes both steps.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.norsato.chezhang.R;
import com.norsato.ui.app.ClearEditText;
import com.norsato.ui.app.PageHelp;

public class ResetPassOneActivity extends FragmentBaseActivity implements View.OnClickListener{
    protected final int REQUEST_RESET = 1000;

	private ClearEditText m_TvMobile;
	private Button m_BtnNextStep;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.resetpass_one);
		initHeader(R.string.resetpass, true);
		
		m_TvMobile = (ClearEditText)findViewById(R.id.et_mobile);
		m_BtnNextStep = (Button)findViewById(R.id.btn_next_step);
		m_BtnNextStep.setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View v) {
		if(m_BtnNextStep == v){
			String mobile = m_TvMobile.getText().toString();
			// An invalid number never reaches the service, so no code is requested for it.
			if(!PageHelp.isMobilePhone(mobile)){
				showmsg("请输入有效的手机号码");
			}else{
				new ProcessVerifyCode(mobile).execute();
			}
		}
	}
    
	/**
	 * 跳转到下一步
	 * @param mobile 手机号码
	 */
	private void nextStep(String mobile){
		Intent intent =  new Intent(this,ResetPassTwoActivity.class);
		intent.putExtra("loginName", mobile);
		// Started for a result so that onActivityResult can tell whether the reset was completed.
		startActivityForResult(intent, REQUEST_RESET);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if(REQUEST_RESET == requestCode && resultCode!=Activity.RESULT_CANCELED){
	       finish(); 
	    }
	}
	
	/**
	 * 获取验证码
	 *
	 */
	private class ProcessVerifyCode extends AbstractAsyncTask<String, Boolean>{
		String mobile;
		public ProcessVerifyCode(String mobile) {
			this(ResetPassOneActivity.this, "验证码获取中...", true, true);
			this.mobile = mobile;
		}

		public ProcessVerifyCode(Activity activity, String msg, boolean showloading, boolean cancelable) {
			super(activity, msg, showloading, cancelable);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// The service's boolean decides whether onSuccess moves on to the next step.
			return m_SystemService.verifyCodeForReset(mobile);
		}
		
		@Override
		protected void onSuccess() {
			nextStep(mobile);
		}
	}

	

}
