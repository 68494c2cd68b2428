/*
 * Clears any previously stored comment and restarts signing when the dialog's positive button is
 * pressed.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.view.View;

import com.norsato.chezhang.sns.message.ConsultTalk;
import com.norsato.chezhang.sns.params.CommentParams;
import com.norsato.tern.util.StringUtil;
import com.norsato.ui.myview.MessageDialog;

final class RouteCommontConfirmListener implements MessageDialog.OnPositiveClickListener {
	final RouteCommontActivity activity;

	RouteCommontConfirmListener(RouteCommontActivity paramRouteCommontActivity) {
		this.activity = paramRouteCommontActivity;
	}

	// Discards the previous comment before signing again
	public final void onPositiveClick(View view, MessageDialog paramMessageDialog) {
		String s = this.activity.preferences.getString("last_comment_id", null);
		if (!StringUtil.isEmpty(s)) {
			// With a stored last_comment_id, records with that id are removed from the
			// CommentParams and ConsultTalk repositories, has_signed is reset to false and
			// receive_systemmsg is broadcast.
			this.activity.serviceLocator.getRepository(CommentParams.class).remove(s);
			this.activity.serviceLocator.getRepository(ConsultTalk.class).remove(s);
			this.activity.preferences.edit().putBoolean("has_signed", false)
					.commit();
			this.activity.sendBroadcast(new Intent("receive_systemmsg"));
		}
		// These two steps run whether or not an earlier id was found.
		this.activity.isStartSign = true;
		this.activity.getpoi();
	}
}
