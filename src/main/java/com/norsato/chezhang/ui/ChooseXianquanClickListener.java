/*
 * Opens XianQuanChooseActivity from a route row with the row's ids as the "xianquan_ids"
 * string-list extra. It waits for a result under request code 2.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;

final class ChooseXianquanClickListener implements View.OnClickListener {

	ChooseXianquanClickListener(RouteResultActivity.RouteListAdapter adapter, String[] ids) {
		this.adapter = adapter;
		this.ids = ids;
	}
	
	private final RouteResultActivity.RouteListAdapter adapter;
	
	private final String[] ids;
	
	@Override
	public final void onClick(View v) {
		Intent intent = new Intent(adapter.activity, XianQuanChooseActivity.class);
		ArrayList<String> xqArr=new ArrayList<String>(ids.length);
		xqArr.addAll(Arrays.asList(ids));
		intent.putStringArrayListExtra("xianquan_ids", xqArr);
		// Request code 2 is what the route activity's result callback receives when the chooser
		// returns.
		adapter.activity.startActivityForResult(intent, 2);
	}
}
