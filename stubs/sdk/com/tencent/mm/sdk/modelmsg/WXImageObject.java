/*
 * Stand-in for the WeChat SDK: image content of a shared message. Written from the app's callers;
 * not the real SDK. Nothing is ever sent, so the image is not kept.
 */
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

/**
 * 图片内容。
 */
public final class WXImageObject implements WXMediaMessage.IMediaObject {

	public WXImageObject(Bitmap bitmap) {
	}
}
