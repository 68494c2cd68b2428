/*
 * Stand-in for the WeChat SDK: the base of requests sent to WeChat. Written from the app's callers;
 * not the real SDK.
 */
package com.tencent.mm.sdk.modelbase;

/**
 * 发送到微信的请求。
 */
public abstract class BaseReq {
	/** 请求的唯一标识。 */
	public String transaction;
}
