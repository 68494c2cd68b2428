/*
 * Click handler that shows the clicked view's tag text through the activity's showmsg; an empty or
 * missing tag shows nothing.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.tern.util.StringUtil;

final class ShowMsgClickListener implements View.OnClickListener {

	ShowMsgClickListener(RouteResultActivity.RouteListAdapter adapter) {
		this.adapter = adapter;
	}
	
	private final RouteResultActivity.RouteListAdapter adapter;
	
	@Override
	public final void onClick(View v) {
		String msg = StringUtil.asString(v.getTag());
		if (!StringUtil.isEmpty(msg)) {
			adapter.activity.showmsg(msg);
		}
	}
}
