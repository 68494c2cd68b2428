/*
 * Stand-in for the WeChat SDK: the sign-in (authorisation) request and response. Written from the
 * app's callers; not the real SDK. The stand-in never creates a response, so no sign-in succeeds.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * 微信登录授权。
 */
public final class SendAuth {

	private SendAuth() {
	}

	/**
	 * 授权请求。
	 */
	public static class Req extends BaseReq {
		/** 授权范围，如"snsapi_userinfo"。 */
		public String scope;
		/** 原样带回的状态值。 */
		public String state;
	}

	/**
	 * 授权响应，类型1。
	 */
	public static class Resp extends BaseResp {
		/** 授权码。 */
		public String code;
		/** 请求中的状态值。 */
		public String state;

		@Override
		public int getType() {
			return 1;
		}
	}
}
