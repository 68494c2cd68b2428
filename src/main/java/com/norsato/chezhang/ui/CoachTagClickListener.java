/*
 * Shows the clicked view's tag, converted to a string, as a message through CoachActivity.showmsg,
 * and does nothing when that string is empty.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.tern.util.StringUtil;

/**
 * 点击时显示视图标签中的提示信息
 */
final class CoachTagClickListener implements View.OnClickListener{

	final CoachActivity coachActivity;
	
	CoachTagClickListener(CoachActivity coachActivity) {
		this.coachActivity = coachActivity;
	}
	
	@Override
	public final void onClick(View v) {
		String tag = StringUtil.stringOf(v.getTag());
		if (StringUtil.isEmpty(tag)) {
			return;
		}
		coachActivity.showmsg(tag);
	}
}
