/*
 * Feeds the search box on the POI page into one PoiSearchTask: each edit stores the keyword, the
 * first edit creates and starts the task, and later edits only pass the new keyword to it.
 */
package com.norsato.chezhang.ui;

import android.text.Editable;
import android.text.TextWatcher;

final class PoiSearchWatcher implements TextWatcher {
	final PoiEditPageActivity activity;

	PoiSearchWatcher(PoiEditPageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void afterTextChanged(Editable s) {
		activity.keyword = s.toString();
		if (activity.searchTask == null) {
			// Created only while searchTask is null, so one task per activity keeps receiving
			// keywords.
			activity.searchTask = activity.new PoiSearchTask();
			activity.searchTask.execute();
		}
		activity.searchTask.setkeyword(activity.keyword);
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
