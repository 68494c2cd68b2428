/*
 * Stand-in for the WeChat SDK: the share request. Written from the app's callers; not the real SDK.
 * The stand-in never delivers it (see IWXAPI).
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * 分享消息到微信。
 */
public final class SendMessageToWX {

	private SendMessageToWX() {
	}

	/**
	 * 分享请求。
	 */
	public static class Req extends BaseReq {
		/** 分享给好友。 */
		public static final int WXSceneSession = 0;
		/** 分享到朋友圈。 */
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		/** WXSceneSession或WXSceneTimeline。 */
		public int scene;
	}
}
