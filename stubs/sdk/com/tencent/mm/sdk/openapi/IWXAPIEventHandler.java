/*
 * Stand-in for the WeChat SDK: receiver of what WeChat sends back. Written from the app's callers;
 * not the real SDK. The stand-in never calls it (see IWXAPI.handleIntent).
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * 处理微信发来的请求和响应。
 */
public interface IWXAPIEventHandler {

	/** 微信发给本应用的请求。 */
	void onReq(BaseReq req);

	/** 本应用请求的处理结果。 */
	void onResp(BaseResp resp);
}
