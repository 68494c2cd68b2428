/*
 * Stand-in for the WeChat SDK: the base of responses from WeChat. Written from the app's callers;
 * not the real SDK. The stand-in never creates a response (see IWXAPI).
 */
package com.tencent.mm.sdk.modelbase;

/**
 * 微信返回的响应。
 */
public abstract class BaseResp {
	/** 错误码，见ErrCode。 */
	public int errCode;

	/**
	 * 响应类型：1 登录授权，2 分享消息，5 支付。
	 */
	public abstract int getType();

	/**
	 * 错误码。
	 */
	public interface ErrCode {
		/**
		 * The real SDK also defines ERR_COMM, ERR_SENT_FAILED and ERR_UNSUPPORT.
		 */
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}
}
