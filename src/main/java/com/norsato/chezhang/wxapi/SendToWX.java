/*
 * Wraps the WeChat SDK's IWXAPI to share text, images, app data carrying an image file, and web
 * pages, either to a single chat or to Moments. Each public send method builds a WXMediaMessage
 * around the matching media object, adds a 200x200 compressed thumbnail when a bitmap is given,
 * and passes the message to sendMessage. sendMessage wraps it in a SendMessageToWX.Req with a
 * transaction id and a scene, then sends it. checkWX tests whether the installed app can take
 * requests; the send methods never call it themselves, so callers check it first if they need to.
 */
package com.norsato.chezhang.wxapi;

import android.content.Context;
import android.graphics.Bitmap;

import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信好友分享标准工具类,封装相应方法,简化分享时的调用
 */
public final class SendToWX {
	/** 微信分享接口  */  
	private IWXAPI api;

	/**
	 * Every instance creates its own API handle and registers the app again.
	 */
	public SendToWX(final Context context) {
		// 获得微信分享接口
		api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID");
		// 将该app注册到微信
		api.registerApp("YOUR_WX_APP_ID");
	}
	
	/**
	 * 分享文本
	 * @param text 要分享的文本
	 * @param toTimeLine 朋友圈(true),好友(false)
	 */
	public final void sendText(final String text, final boolean toTimeLine) {
		// 初始化一个WXTextObject对象
		WXTextObject textObj = new WXTextObject();
		// The text is stored twice: as the media object's content and, below, as the message
		// description.
		textObj.text = text;
		
		// 用WXTextObject对象初始化一个WXMediaMessage对象
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.description = text;
		sendMessage(msg, toTimeLine, "text");
	}

	/**
	 * 分享外部图片
	 * 
	 * @param bitmap 外部图片
	 * @param toTimeLine 朋友圈(true),好友(false)
	 */
	public final void sendImg(final Bitmap bitmap, final boolean toTimeLine) {
		// A null bitmap sends nothing and gives no error.
		if(null==bitmap){
			return;
		}		
		// The full-size bitmap goes into the image object; only the thumbnail below is scaled and
		// compressed.
		WXImageObject imageObject = new WXImageObject(bitmap);
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imageObject;
		
		// 设置缩略图
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 200, 200, true);
		// The thumbnail is forced to 200x200 whatever the source aspect ratio, so non-square
		// images are stretched. It is then compressed with a size argument of 32.
		msg.thumbData = PageHelp.compessBitmap(thumbBmp, Integer.valueOf(32));
		sendMessage(msg, toTimeLine, "img");
	}

	/**
	 * 分享应用数据（图片作为附带文件数据）
	 * 
	 * @param bitmap 图片
	 * @param toTimeLine 朋友圈(true),好友(false)
	 */
	public final void sendAppData(final Bitmap bitmap, final boolean toTimeLine) {
		if(null==bitmap){
			return;
		}
		WXAppExtendObject appData = new WXAppExtendObject();
		// The whole image travels as bytes in fileData. The message is built around appData
		// through the WXMediaMessage constructor rather than by setting mediaObject afterwards.
		appData.fileData = PageHelp.bitmap2Bytes(bitmap);
		WXMediaMessage msg = new WXMediaMessage(appData);
		// Builds the same 200x200 thumbnail with the same compression argument as sendImg, so a
		// non-square source is stretched here too.
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 200, 200, true);
		msg.thumbData = PageHelp.compessBitmap(thumbBmp, Integer.valueOf(32));
		sendMessage(msg, toTimeLine, "appdata");
	}

	/**
	 * 分享外部链接网页
	 * 
	 * @param bitmap 分享图片
	 * @param url 网页地址
	 * @param title 网页说明
	 * @param desc 详表描述
	 * @param toTimeLine 朋友圈(true),好友(false)
	 */
	public final void sendWebPage(final Bitmap bitmap, final String url, final String title, final String desc, final boolean toTimeLine) {
		// Sends only with a non-empty url plus a title or description; otherwise the call silently
		// does nothing. The bitmap is optional.
		if (!Misc.isEmpty(url) && (!Misc.isEmpty(title) || !Misc.isEmpty(desc))) {
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = url;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			// Title and description are each set only when non-empty, so an empty one is left at
			// the message default. For example, a title with an empty desc sends no description.
			if (!Misc.isEmpty(title)) {
				msg.title = title;
			}
			if (!Misc.isEmpty(desc)) {
				msg.description = desc;
			}
			// 设置缩略图
			if(null != bitmap){
				// Without a bitmap, the page is shared with no thumbnail.
				Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 200, 200, true);
				msg.thumbData = PageHelp.compessBitmap(thumbBmp, Integer.valueOf(32));
			}
			sendMessage(msg, toTimeLine, "webpage");
		}
	}
	
	/**
	 * 构建发送信息内容
	 * @param message 要发送到微信的消息内容
	 * @param toTimeLine 朋友圈(true),好友(false)
	 * @param type 微信分享信息类型(text,img,appdata,webpage)
	 */
	private void sendMessage(final WXMediaMessage message, final boolean toTimeLine, final String type) {
		
		final SendMessageToWX.Req req = new SendMessageToWX.Req();
		// 构造一个Req
		// transaction字段用于唯一标识一个请求
		req.transaction = type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
		req.message = message;
		// 分享到朋友圈，否则分享到好友
		req.scene = toTimeLine ? SendMessageToWX.Req.WXSceneTimeline   :SendMessageToWX.Req.WXSceneSession;
		// The boolean result of sendReq is dropped, so the public methods give callers no sign of
		// whether the request was handed over.
		api.sendReq(req);
	}
	
	/**
	 * 判断微信版本是否合适
	 */
	public final boolean checkWX(){
		// The supported API level must be strictly greater than this constant. Being installed
		// alone is not enough.
		return api.isWXAppInstalled() && (api.getWXAppSupportAPI() > 0x21020001);
	}
	
}
