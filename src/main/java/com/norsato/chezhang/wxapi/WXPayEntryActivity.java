/*
 * Receives WeChat payment callbacks. A launch or new intent goes to handleIntent, which calls
 * onResp. For a payment response, success sends an in-app "wx_pay_result" broadcast, and each
 * failure shows and logs a message. The activity then finishes for any response.
 */
package com.norsato.chezhang.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.ui.FragmentBaseActivity;
import com.norsato.tern.util.Misc;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付回调Activity
 */
public class WXPayEntryActivity extends FragmentBaseActivity implements IWXAPIEventHandler {
	
	private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        api.registerApp("YOUR_WX_APP_ID");
        // 不是微信发来的intent：没有结果要处理
        if (!api.handleIntent(getIntent(), this)) {
        	finish();
        }
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this newer intent instead of the launch
		// intent.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {}

	@Override
	public void onResp(BaseResp bResp) {
		// 5: 支付的响应
		if (bResp.getType() == 5) {
			String result = null;
			
	        switch (bResp.errCode) {
	            // The codes 0, -2 and -4 are the SDK values that WXEntryActivity reads as ERR_OK,
	            // ERR_USER_CANCEL and ERR_AUTH_DENIED.
	            case 0:
	            	// 通知支付结果.
	    			Intent sIntent = new Intent("wx_pay_result");
	    			sIntent.setPackage(getPackageName());
	    			sendBroadcast(sIntent);
	                break;
	            case -2:
	            	result = "用户取消操作";
	                break;
	            case -4:
	            	result = "支付失败，认证被否决";
	            	break;
	            default:
	            	result = "支付失败，未知错误";
	                break;
	        }
			// On success result stays null, so only failures are shown and logged.
			if (!Misc.isEmpty(result)) {
				this.showmsg(result);
				BuyApplication._Logger.info("onPayFinish, errCode = " + bResp.errCode + "   result===>" + result);
			}
		}
		// A response of any other type also closes the activity, with no broadcast.
		this.finish();
	}

}
