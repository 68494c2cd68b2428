/*
 * Stand-in for the WeChat SDK: the app's handle on WeChat. Written from the app's callers; not the
 * real SDK. The handle from WXAPIFactory sees WeChat as not installed.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * 微信接口。
 */
public interface IWXAPI {

	/** 向微信注册应用；false when WeChat is not there. */
	boolean registerApp(String appId);

	/**
	 * 解析微信回调的Intent并分发给handler。
	 *
	 * @return false when the intent carries nothing from WeChat; handler is then not called
	 */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

	/** 发送请求到微信；false when it could not be sent. */
	boolean sendReq(BaseReq req);

	boolean isWXAppInstalled();

	/** 已安装微信支持的接口版本，未安装时为0。 */
	int getWXAppSupportAPI();
}
