/*
 * Stand-in for the WeChat SDK: text content of a shared message. Written from the app's callers;
 * not the real SDK.
 */
package com.tencent.mm.sdk.modelmsg;

/**
 * 文本内容。
 */
public final class WXTextObject implements WXMediaMessage.IMediaObject {
	public String text;
}
