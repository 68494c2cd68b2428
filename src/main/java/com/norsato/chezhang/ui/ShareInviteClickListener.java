/*
 * Shares an invitation web page from the not-joined friends screen through the application's share
 * helper.
 */
package com.norsato.chezhang.ui;

import android.graphics.BitmapFactory;
import android.view.View;

import com.norsato.chezhang.R;
import com.norsato.chezhang.wxapi.WXShareHelper;
import com.norsato.ui.app.AppUtil;

import java.util.Date;

/**
 * share invite button's onclick listener
 */
final class ShareInviteClickListener implements View.OnClickListener {

	final com.norsato.chezhang.ui.AddressBookFriendsActivity.NotJoinedFriendsAdapter adapter;

	ShareInviteClickListener(
			com.norsato.chezhang.ui.AddressBookFriendsActivity.NotJoinedFriendsAdapter notjoinedfriendsadapter) {
		adapter = notjoinedfriendsadapter;
	}

	@Override
	public final void onClick(View view) {
		// A logged-out user is sent to login with a fixed request code, and nothing is shared.
		if (!adapter.activity.hasLogin()) {
			adapter.activity.goToLogin(0x3e8);
			return;
		}
		WXShareHelper wxhelper = adapter.activity.getBuyApplication().getWxShareHelper();
		// If the helper reports that sharing is unavailable, a message is shown and the click ends
		// there.
		if (!wxhelper.isAvailable()) {
			adapter.activity.showmsg((new StringBuilder("未安装微信，或微信版本不支持分享到朋友圈")).toString());
			return;
		} else {
			// The link carries the current time, formatted to the minute, as a query value. The
			// icon resource is decoded as the thumbnail, fixed title and description texts follow,
			// and false is passed as the last argument.
			wxhelper.shareWebpage(BitmapFactory.decodeResource(
					adapter.activity.getResources(), R.drawable.icon_xq),
					(new StringBuilder("http://share.example/sns/wxshare/invite.jspx?date=")).append(AppUtil.formatDateMinute(new Date())).toString(), "做线粉，享优惠，低价购买长途车票",
					(new StringBuilder("我刚刚下载了线圈客户端，不但可以方便地订购各地长途车票，还有超多的购票优惠！"
							+ "超详尽的线路信息！以及超好玩的线圈互动社区！大家都快来成为“线粉”吧！")).toString(),
					false);
			return;
		}
	}
}
