/*
 * Stand-in for the WeChat SDK: web page content of a shared message. Written from the app's
 * callers; not the real SDK.
 */
package com.tencent.mm.sdk.modelmsg;

/**
 * 网页内容。
 */
public final class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public String webpageUrl;
}
