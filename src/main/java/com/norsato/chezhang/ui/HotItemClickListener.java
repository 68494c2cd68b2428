/*
 * Click handler for one hot-keyword chip. It stops matching on the activity, then opens
 * GroupSearch with the keyword as "object" and isXQNum set to false.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.view.View;

final class HotItemClickListener implements View.OnClickListener {

	HotItemClickListener(HotXianquanHandler parent, String name) {
		this.parent = parent;
		this.name = name;
	}
	
	private final HotXianquanHandler parent;
	
	private final String name;
	
	@Override
	public final void onClick(View v) {
		Intent intent = new Intent(parent.activity, GroupSearch.class);
		parent.activity.stopMatch();
		intent.putExtra("object", name);
		intent.putExtra("isXQNum", false);
		parent.activity.startActivity(intent);
	}
}
