/*
 * Sends an SMS invitation to a friend who has not joined. The clicked view's tag is used as the
 * row index into the activity's not-joined adapter.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.chezhang.user.AddressFriend;
import com.norsato.tern.util.StringUtil;
import com.norsato.ui.app.AppUtil;

/**
 * invite button's message tip on click listener
 */
final class FriendSmsClickListener implements View.OnClickListener {

	final com.norsato.chezhang.ui.AddressBookFriendsActivity.NotJoinedFriendsAdapter adapter;

	FriendSmsClickListener(
			com.norsato.chezhang.ui.AddressBookFriendsActivity.NotJoinedFriendsAdapter notjoinedfriendsadapter) {
		adapter = notjoinedfriendsadapter;
	}

	@Override
	public final void onClick(View view) {
		// The tag is turned into text and then into an int, with -1 passed as the default. Any
		// negative result sends nothing.
		int j = StringUtil.toInt(StringUtil.toString(view.getTag()), -1);
		if (j >= 0) {
			AddressFriend addressfriend = adapter.activity.notJoinedAdapter.getItem(j);
			// The recipient is the friend's address, and the message text comes from getSMSMsg for
			// that friend.
			AppUtil.sendSms(adapter.activity, addressfriend.getAddress(), adapter.activity.getSMSMsg(addressfriend));
		}
	}
}
