/*
 * Stand-in for the WeChat SDK: the payment request, filled from the server's order data. Written
 * from the app's callers; not the real SDK. The stand-in never delivers it, so no payment starts.
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * 微信支付请求。
 */
public final class PayReq extends BaseReq {
	public String appId;
	public String partnerId;
	public String prepayId;
	public String nonceStr;
	public String timeStamp;
	public String packageValue;
	public String sign;
}
