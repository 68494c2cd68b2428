/*
 * Opens XianQuanChooseActivity from a route row and passes the row's ids as the string-list extra
 * "xianquan_ids". Unlike ChooseXianquanClickListener, it asks for no result back.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;

final class ChooseXianquanButtonListener implements View.OnClickListener {

	ChooseXianquanButtonListener(RouteResultActivity.RouteListAdapter adapter, String[] ids) {
		this.adapter = adapter;
		this.ids = ids;
	}
	
	private final RouteResultActivity.RouteListAdapter adapter;
	
	private final String[] ids;
	
	@Override
	public final void onClick(View v) {
		Intent xianQuanIntent = new Intent(adapter.activity,
				XianQuanChooseActivity.class);
		// The string-list extra needs an ArrayList, so the array is copied into one sized to its
		// length.
		ArrayList<String> xqArr = new ArrayList<String>(ids.length);
		xqArr.addAll(Arrays.asList(ids));
		xianQuanIntent.putStringArrayListExtra("xianquan_ids", xqArr);
		adapter.activity.startActivity(xianQuanIntent);
	}

}
