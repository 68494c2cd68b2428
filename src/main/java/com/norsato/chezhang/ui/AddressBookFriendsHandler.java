/*
 * Main-thread handler for the two-step friend load: message 1 either starts the friend-loading
 * thread or shows a failure title, and message 2 fills the joined and not-joined lists.
 */
package com.norsato.chezhang.ui;

import android.os.Handler;
import android.os.Message;

final class AddressBookFriendsHandler extends Handler {
	final AddressBookFriendsActivity activity;

	AddressBookFriendsHandler(final AddressBookFriendsActivity paramAddressBookFriendsActivity) {
		this.activity = paramAddressBookFriendsActivity;
	}

	@Override
	public void handleMessage(Message paramMessage) {
		switch (paramMessage.what) {
		case 1:// 1，开始线程
			if (paramMessage.arg1 == 1) {
				activity.StartThread(2, "好友加载中");
			} else {
				activity.headerTitle.setText("未读取到好友信息");
				activity.hideLoading();
			}
			break;
		case 2:// 2，加载好友完毕
			if (paramMessage.arg1 == 1) {
				activity.showNoJoinList();
				activity.showJoinList();
			}
			// The loading indicator is hidden whether or not loading succeeded.
			activity.hideLoading();
			break;
		}
	}
}
