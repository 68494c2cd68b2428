/*
 * Stand-in for the WeChat SDK: the message carried by a share request. Written from the app's
 * callers; not the real SDK.
 */
package com.tencent.mm.sdk.modelmsg;

/**
 * 分享的消息。
 */
public final class WXMediaMessage {
	/** 消息内容：文本、图片或网页。 */
	public IMediaObject mediaObject;
	public String title;
	public String description;
	/** 缩略图数据。 */
	public byte[] thumbData;

	public WXMediaMessage() {
	}

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	/**
	 * 消息内容的类型标记。
	 */
	public interface IMediaObject {
	}
}
