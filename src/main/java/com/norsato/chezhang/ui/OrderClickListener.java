/*
 * Opens OrderActivity with the order id taken from the clicked view's tag as the "object" extra.
 * An empty tag shows an "order data lost" message instead.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.view.View;

import com.norsato.tern.util.StringUtil;

final class OrderClickListener implements View.OnClickListener {
	final HelperActivity.ChatAdapter holder;

	OrderClickListener(final HelperActivity.ChatAdapter paramChatAdapter) {
		this.holder = paramChatAdapter;
	}

	@Override
	public void onClick(final View paramView) {
		String s = StringUtil.valueOf(paramView.getTag());
		if (StringUtil.isEmpty(s)) {
			this.holder.activity.showmsg("订单数据丢失了");
		} else {
			Intent localIntent = new Intent(this.holder.activity, OrderActivity.class);
			localIntent.putExtra("object", s);
			this.holder.activity.startActivity(localIntent);
		}
	}
}
