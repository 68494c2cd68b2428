package com.norsato.chezhang.ui;

import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.tern.util.StringUtil;

import java.util.List;

/**
 * Runs on the main thread and fills the hot-search area from message code 1, whose obj is a list
 * of keyword strings.
 */
final class HotXianquanHandler extends Handler {

	HotXianquanHandler(SearchXianquanActivity activity) {
		super();
		this.activity = activity;
	}
	
	final SearchXianquanActivity activity;
	
	@Override
	public final void handleMessage(Message msg) {
		// Messages that arrive after the activity is finishing or destroyed are dropped, so no
		// view is inflated for a dead screen.
		if (activity.isFinishing() || activity.isDestroyed()) {
			return;
		}
		if (1 == msg.what && msg.obj != null) {
			@SuppressWarnings("rawtypes")
			List data = (List) msg.obj;
			// Old chips are removed first, so each result replaces the last. At most five keywords
			// show: a list of eight gives five chips.
			activity.hotSearchView.removeAllViews();
			for (int i = 0; i < data.size() && i < 5; i++) {
				TextView tv = (TextView) activity.inflater.inflate(R.layout.search_xianquan_hot_item, null);
				String key = (String) data.get(i);
				tv.setText(StringUtil.toString(key));
				tv.setOnClickListener(new HotItemClickListener(this, key));
				activity.hotSearchView.addView(tv);
			}
		}
	}

}
