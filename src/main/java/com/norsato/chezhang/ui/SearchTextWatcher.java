/*
 * Watches the search box and sends each finished edit to one long-lived KeywordSearchTask. The
 * text is also kept as the activity's current keyword.
 */
package com.norsato.chezhang.ui;

import android.text.Editable;
import android.text.TextWatcher;

final class SearchTextWatcher implements TextWatcher {

	SearchTextWatcher(SearchXianquanActivity activity) {
		this.activity = activity;
	}

	private final SearchXianquanActivity activity;

	@Override
	public final void afterTextChanged(Editable s) {
		activity.currentKeyword = s.toString();
    	// The first edit creates and starts the task; every later edit only hands the new keyword
    	// to that same task.
    	if (activity.searchTask == null) {
    		activity.searchTask = activity.new KeywordSearchTask();
    		activity.searchTask.execute();
    	}
    	activity.searchTask.setkeyword(activity.currentKeyword);
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
