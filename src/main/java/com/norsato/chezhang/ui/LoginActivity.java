/*
 * Login screen that offers password login, two separate login activities (ZC and phone) and WeChat
 * authorization, and signals success through the activity result. Every successful path ends in
 * loginSuccess, which starts PushService, broadcasts "recive_allmsg", logs the event and sets
 * RESULT_OK. The WeChat path registers a receiver, sends an auth request, and turns the returned
 * code into a ProcessWxLogin call. A User result counts as logged in; a String result sends the
 * user to phone verification, whose result comes back as REQUEST_WX_VERIFY_PHONE. hasRegist
 * records whether the receiver is registered, so onBackPressed and onDestroy unregister it at most
 * once.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.background.PushService;
import com.norsato.chezhang.user.User;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.ClearEditText;
import com.norsato.ui.myview.MyProgressDialog;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class LoginActivity extends FragmentBaseActivity implements View.OnClickListener{

	/**
	 * Action of the broadcast that carries the WeChat authorization code in the "code" extra.
	 */
	public static final String BROADCAST_WX_LOGIN_EMPOWER="wx_login_empower";
	/**
	 * Sent as the state of the WeChat auth request.
	 */
	public static final String REQUEST_WX_LOGIN="wx_login";
	
	private final int REQUEST_ZC_LOGIN=1001;
	private final int REQUEST_WX_VERIFY_PHONE = 1002;
	private final int REQUEST_PHONE_LOGIN=1003;
	
	private TextView m_TvHasQuestion,m_TvRegist;
	private Button m_BtnLogin,m_BtnZCLogin,m_BtnWXLogin;
	private IWXAPI m_WxApi;
	
	private ClearEditText m_EtLoginName;
	private ClearEditText m_EtPassword;
	
	private String m_From;
	/**
	 * True only between registerReceiver in loginByWX and the next unregisterReceiver.
	 */
	private boolean hasRegist=false;
	private Dialog m_WxLoginDialog;
	private BroadcastReceiver m_WxLoginReciver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String code=intent.getStringExtra("code");
			// A missing or empty code ends the flow with a message, and no login request is made.
			if(Misc.isEmpty(code)){
				showmsg("微信登陆授权失败");
				return;
			}
			
			new ProcessWxLogin(LoginActivity.this,code).execute();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);		
		initHeader("登录线圈",true);
		
		//注册微信 
		m_WxApi=WXAPIFactory.createWXAPI(LoginActivity.this, "YOUR_WX_APP_ID");
		// The app must be registered with the SDK before sendReq in loginByWX.
		m_WxApi.registerApp("YOUR_WX_APP_ID");
		
		initpage();
	}

	private void initpage() {
		m_TvHasQuestion=(TextView)findViewById(R.id.tv_has_question);
		m_TvRegist=(TextView)findViewById(R.id.tv_regist);		
		m_BtnLogin=(Button)findViewById(R.id.btn_login);
		m_BtnZCLogin=(Button)findViewById(R.id.btn_zclogin);
		m_BtnWXLogin=(Button)findViewById(R.id.btn_wxlogin);

		m_EtLoginName=(ClearEditText)findViewById(R.id.et_loginname);
		m_EtPassword=(ClearEditText)findViewById(R.id.et_password);
		
		m_TvHasQuestion.setOnClickListener(this);
		m_TvRegist.setOnClickListener(this);
		m_BtnLogin.setOnClickListener(this);
		m_BtnZCLogin.setOnClickListener(this);
		m_BtnWXLogin.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if(m_TvHasQuestion == v){			
			showMenu();
		}else if(m_TvRegist == v){
			loginByPhone();
		}else if(m_BtnLogin == v){
			login();
		}else if(m_BtnZCLogin == v){
			loginByZC();
		}else if(m_BtnWXLogin == v){
			loginByWX();
		}
	}
	
	private void loginByWX(){
		// Checked before registering the receiver, so no receiver is registered when WeChat is
		// missing.
		if(!m_WxApi.isWXAppInstalled()){
			showmsg("亲，你还没安装微信哦~");
			return;
		}
		registerReceiver(m_WxLoginReciver, new IntentFilter(BROADCAST_WX_LOGIN_EMPOWER));
		hasRegist=true;
		SendAuth.Req req=new SendAuth.Req();
		req.scope="snsapi_userinfo";
		req.state=REQUEST_WX_LOGIN;
		m_WxApi.sendReq(req);
	}
	
	private void loginByPhone(){
		Intent intent=new Intent(LoginActivity.this,LoginByPhoneActivity.class);
		startActivityForResult(intent, REQUEST_PHONE_LOGIN);
	}

	private void loginByZC() {
		Intent intent = new Intent(this, LoginByZCActivity.class);
		startActivityForResult(intent, REQUEST_ZC_LOGIN);
	}
	
	private void login(){
		String name=Misc.toString(m_EtLoginName.getText());
		String pass=Misc.toString(m_EtPassword.getText());

		// Only the first empty field is flagged; the password is checked only when a name is
		// present.
		if (Misc.isEmpty(name)){
			m_EtLoginName.shake("请输入手机号码");
		} else if (Misc.isEmpty(pass)) {
			m_EtPassword.shake("请输入密码");
		} else {
			// The order matters: ProcessLogin reads params[0] as the name, params[1] as the
			// password and params[2] as the location.
			new ProcessLogin().execute(name, pass,getLocation());
		}
	}
	
	private void showWxLoginDialog(){
		// Created lazily; closeWxLoginDialog sets the field to null, so the next call builds a
		// fresh dialog.
		if(m_WxLoginDialog ==null){
			m_WxLoginDialog = MyProgressDialog.create(LoginActivity.this, "登录中...", false, true);
		}
		if(m_WxLoginDialog !=null && !m_WxLoginDialog.isShowing()){
			m_WxLoginDialog.show();
		}
	}
	
	private void closeWxLoginDialog(){
		if(m_WxLoginDialog !=null){
			m_WxLoginDialog.dismiss();
			m_WxLoginDialog=null;
		}
	}
	
	private void showMenu() {
		// A new dialog is built on every call; each option dismisses it after starting its
		// activity.
		final Dialog da = new Dialog(this, R.style.theme_list_dialog);
		View otherLogin = getLayoutInflater().inflate(R.layout.dialog_login,
				null);
		otherLogin.findViewById(R.id.tv_resetpass).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent=new Intent(LoginActivity.this, ResetPassOneActivity.class);
						startActivity(intent);
						da.dismiss();
					}
				});
		
		otherLogin.findViewById(R.id.tv_phonelogin).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						loginByPhone();
						da.dismiss();
					}
				});
		
		da.requestWindowFeature(Window.FEATURE_NO_TITLE);
		da.setContentView(otherLogin);
		da.show();
	}

	private void loginSuccess(){
		startService(new Intent(this,PushService.class));
		sendBroadcast(new Intent("recive_allmsg"));
		
		onEventLog("LOGIN_ACCOUNT",null);
		
		try {
			// With m_From set, the result intent targets that class; if the class cannot be found,
			// no result is set.
			if(Misc.isEmpty(m_From)){
				setResults(RESULT_OK);				
			}else{
				Intent data=new Intent(this, Class.forName(m_From));
				setResults(RESULT_OK, data);
			}
			
		} catch (ClassNotFoundException e) {	}
	}
	
	/**
	 * Runs the password login off the UI thread; on success it refreshes the login user and, when
	 * the user has an icon, caches both icon sizes.
	 */
	private class ProcessLogin extends AbstractAsyncTask<String,Boolean>{
		
		public ProcessLogin() {
			super(LoginActivity.this,"登录中",true,true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = m_SystemService.login(params[0],params[1],"1",params[2]);		
			if(result){
				updateLoginUser();
				if(m_LoginUser.hasIcon()){
					// Cache keys use the user id: an id of "42" gives "42" for the thumbnail and
					// "big42" for the full icon.
					String key=m_LoginUser.getPersistenceId().getId();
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
	
	/**
	 * Message 1 broadcasts "update_recommend" after the delay set in onActivityResult.
	 */
	private Handler m_Handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(1 == msg.what){
				sendBroadcast(new Intent("update_recommend"));
				return;
			}
		};
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean phonelogin=(REQUEST_PHONE_LOGIN==requestCode);
		// True for both the phone login result and the WeChat phone-verification result.
		phonelogin=phonelogin?true:(REQUEST_WX_VERIFY_PHONE==requestCode?true:phonelogin);
		
		if ((REQUEST_ZC_LOGIN==requestCode || phonelogin)
				&& Activity.RESULT_OK == resultCode) {
			// Phone paths delay the broadcast 5 * 1000 = 5000 ms; the ZC path delays it 1000 ms.
			m_Handler.sendEmptyMessageDelayed(1, phonelogin?5*1000:1000);
			loginSuccess();
		} 
	}
	
	private class ProcessWxLogin extends AsyncTask<String, Integer, Object>{
		
		private String code;
		
		/**
		 * The progress dialog is shown when the task is constructed, on the UI thread, before
		 * execute runs.
		 */
		public ProcessWxLogin(Activity activity,String code){
			this.code=code;
			showWxLoginDialog();
		}

		@Override
		protected Object doInBackground(String... params) {
			// onPostExecute reads the result as follows: null means the request failed, a User
			// means logged in, and a String is token JSON that still needs phone verification.
			Object obj=m_SystemService.WxLogin(code);
			return obj;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			if(result == null){ // 请求异常
				showmsg("登录失败，微信验证出错");
				closeWxLoginDialog();
			}else if(result instanceof User){ //  登陆成功
				loginSuccess();
				closeWxLoginDialog();
			}else{
				// Other non-null types only close the dialog.
				if(result instanceof String){
					Intent intent=new Intent(LoginActivity.this, LoginByPhoneActivity.class);
					intent.putExtra("token_json", Misc.toString(result));
					intent.putExtra("wx_verify", true);
					startActivityForResult(intent, REQUEST_WX_VERIFY_PHONE);
				}
				closeWxLoginDialog();
			}
		}
	}
	
	@Override
	public void onBackPressed() {		
		super.onBackPressed();		
		// Unregisters here so the receiver does not outlive the screen; hasRegist keeps onDestroy
		// from unregistering it a second time.
		if(hasRegist && m_WxLoginReciver !=null){
			unregisterReceiver(m_WxLoginReciver);
			hasRegist=false;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(hasRegist && m_WxLoginReciver !=null){
			unregisterReceiver(m_WxLoginReciver);
			hasRegist=false;
		}
	}
}
