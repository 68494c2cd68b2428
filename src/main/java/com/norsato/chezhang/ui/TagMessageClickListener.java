/*
 * Shows the clicked view's tag as a message through the change-coach activity, skipping views
 * whose tag text is empty.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.tern.util.StringUtil;

final class TagMessageClickListener implements View.OnClickListener {
	final ChangeCoachActivity activity;
	
	TagMessageClickListener(ChangeCoachActivity that){
		activity=that;
	}
	@Override
	public void onClick(View v) {
		String msg=StringUtil.valueOf(v.getTag());
		if(!StringUtil.isEmpty(msg)){
			activity.showmsg(msg);
		}
	}
	
}
