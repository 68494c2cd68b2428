/*
 * Opens XianquanActivity for the row's first id, with loadNeeded and ask_att set. It uses request
 * code 2 so the result returns to the route activity.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.view.View;

final class XianquanButtonListener implements View.OnClickListener {

	XianquanButtonListener(RouteResultActivity.RouteListAdapter adapter, String[] ids) {
		this.adapter = adapter;
		this.ids = ids;
	}
	
	private final RouteResultActivity.RouteListAdapter adapter;
	
	private final String[] ids;
	
	@Override
	public final void onClick(View v) {
		Intent intent = new Intent(adapter.activity, XianquanActivity.class);
		// Only the first id is passed, so the array must hold at least one entry.
		intent.putExtra("object", ids[0]);
		intent.putExtra("loadNeeded", true);
		intent.putExtra("ask_att", true);
		adapter.activity.startActivityForResult(intent, 2);
	}
}
