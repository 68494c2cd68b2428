/*
 * Receives helper talk broadcasts. A true "refresh" extra reloads all messages; otherwise the talk
 * named by "object_id" is fetched from the repository and appended to the adapter's list.
 */
package com.norsato.chezhang.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norsato.chezhang.sns.message.ConsultTalk;

final class HelperTalkReceiver extends BroadcastReceiver {
	final HelperActivity activity;

	HelperTalkReceiver(final HelperActivity paramHelperActivity) {
		this.activity = paramHelperActivity;
	}

	@Override
	public void onReceive(Context paramContext, Intent paramIntent) {
		String str = paramIntent.getStringExtra("object_id");
		ConsultTalk consultTalk = (ConsultTalk) activity.serviceLocator.getRepository(ConsultTalk.class).get(str);
		if ((paramIntent != null) && (paramIntent.getBooleanExtra("refresh", false))) {
			this.activity.loadMsg();
			return;
		}
		// Ids not found in the repository are ignored.
		if (consultTalk != null) {
			this.activity.talkList.add(consultTalk);
			this.activity.chatAdapter.setData(this.activity.talkList);
		}
	}
}
