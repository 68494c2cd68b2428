/*
 * Stand-in for the WeChat SDK: app data content of a shared message. Written from the app's callers;
 * not the real SDK. Nothing is ever sent (see IWXAPI).
 */
package com.tencent.mm.sdk.modelmsg;

/**
 * 应用数据内容。
 */
public final class WXAppExtendObject implements WXMediaMessage.IMediaObject {
	/** 附带的文件数据。 */
	public byte[] fileData;
}
