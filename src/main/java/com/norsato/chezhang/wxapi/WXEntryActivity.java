/*
 * Receives WeChat SDK callbacks for sharing and login. onCreate builds the API object and passes
 * the launch intent to handleIntent, which calls onResp on this activity. onResp turns the error
 * code into a message. On success it broadcasts either a share result or a login intent carrying
 * the auth code, and then the activity finishes.
 */
package com.norsato.chezhang.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.norsato.chezhang.R;
import com.norsato.chezhang.ui.FragmentBaseActivity;
import com.norsato.tern.util.Misc;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信分享/授权回调Activity
 */
public class WXEntryActivity extends FragmentBaseActivity implements IWXAPIEventHandler  {
	
	private IWXAPI api;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// The same literal app ID goes to createWXAPI and registerApp here and in
    	// WXPayEntryActivity.
    	api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        api.registerApp("YOUR_WX_APP_ID");
        // The intent comes from WeChat; handleIntent dispatches it to onReq or onResp on this
        // object. An intent WeChat did not send reaches neither; this screen has no view, so it closes.
        if (!api.handleIntent(getIntent(), this)) {
        	finish();
        }
    }

	/** 微信发送请求到第三方应用时，会回调到该方法 */
    public void onReq(BaseReq req) {}

    
	/**
	 * 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
	 * errCode返回码
	 */
	public void onResp(BaseResp bResp) {
		// This stays null on a successful login, so no message is shown in that case, while a
		// successful share sets it.
		String result = null;
		switch (bResp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
		
			// 2: 分享消息的响应
			if (2==bResp.getType()){
				result = getString(R.string.errcode_success);
				final Intent shareIntent = new Intent("filter_share_result");
				// setPackage limits the broadcast to receivers in this app, so neither the share
				// result nor the login code reaches another app.
				shareIntent.setPackage(getPackageName());
				sendBroadcast(shareIntent);
				onEventLog("SHARE","分享成功");
			}
			
			// 1: 登录授权的响应
			if (1==bResp.getType()&&"wx_login".equals(((SendAuth.Resp) bResp).state)){
				final Intent intent = new Intent("wx_login_empower");
				intent.setPackage(getPackageName());
				// The cast is reached only when the type is 1, because && short-circuits before
				// the cast in the condition above.
				String code=((SendAuth.Resp) bResp).code;
				intent.putExtra("code", code);	
				sendBroadcast(intent);
				onEventLog("EMPOWER","成功授权");
			}
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = getResources().getString(R.string.errcode_cancel);
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = getResources().getString(R.string.errcode_deny);
			break;
		default:
			// Any error code not matched above, including other SDK failures, ends up here with
			// the generic message.
			result = getResources().getString(R.string.errcode_unknown);
			break;
		}

		if (!Misc.isEmpty(result)) {
			this.showmsg(result);
		}
		
		// 关闭.
		this.finish();
	}
}
