/*
 * Switches the selected assistant-time option in BusHelperActivity, where the option views' ids
 * serve as the stored setting. On a click it gives the previously stored view the unchecked
 * right-hand drawable and the clicked view the checked one. It then saves the clicked id through
 * m_SystemService.
 */
package com.norsato.chezhang.ui;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.norsato.chezhang.R;

final class SelectionClickListener implements View.OnClickListener {
	final BusHelperActivity activity;
	
	SelectionClickListener(BusHelperActivity that){
		activity=that;
	}
	@Override
	public void onClick(View v) {
		int newid=v.getId();
		int eid=activity.m_SystemService.getAssistantTime();
		// Clicking the option that is already selected changes nothing.
		if(newid==eid){
			return;
		}
		// The stored setting is used as a view id here, so it must match one of the option views
		// in this layout.
		TextView old=(TextView)activity.findViewById(eid);
		final Drawable sel=activity.getResources().getDrawable(R.drawable.bg_twocoach);
		old.setCompoundDrawablesWithIntrinsicBounds(null, null, sel, null);
		TextView tv=(TextView)v;
		Drawable checked=activity.getResources().getDrawable(R.drawable.bg_twocoach_check);
		tv.setCompoundDrawablesWithIntrinsicBounds(null, null, checked, null);
		activity.m_SystemService.assistantSetting(v.getId());
	}
	
}
