/*
 * Runs one step of collapsing a swiped message row by swipeSlop pixels. It calls delete again
 * while height remains. Once the height reaches zero it removes the message from the list and the
 * store, then refreshes the adapter.
 */
package com.norsato.chezhang.ui;

import android.widget.LinearLayout;

import com.norsato.chezhang.sns.message.SystemMessage;
import com.norsato.tern.ChatSession;
import com.norsato.tern.util.StringUtil;

/**
 * 收起消息
 */
final class SystemMsgDeleteTask implements Runnable {

	final SystemMsgActivity activity;

	SystemMsgDeleteTask(SystemMsgActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) activity.swipedView.getLayoutParams();
		int h = lp.height;
		// A negative layout height such as MATCH_PARENT or WRAP_CONTENT is replaced by the
		// measured height.
		if (h < 0)
			h = ((LinearLayout) activity.swipedView).getHeight();
		if (h >= 0) {
			// Example: a height of 120 with a slop of 50 gives 70, then 20, then 0 after clamping.
			lp.height = h - activity.swipeSlop;
			if (lp.height < 0)
				lp.height = 0;

			activity.swipedView.setLayoutParams(lp);
			activity.swipedView.invalidate();

			if (lp.height > 0)
				activity.delete(activity.swipedView);
			else
				activity.animating = false;
		} else {
			//高度无效，直接停止
			activity.animating = false;
		}

		if (!activity.animating) {
			//删除消息
			final int index = StringUtil.toInt(StringUtil.asString(activity.swipedView.getTag()), 0);
			final SystemMessage sm = activity.messages.get(index);
			if (null != sm) {
				final ChatSession id = sm.getIdentity();
				activity.messages.remove(index);
				activity.serviceLocator.getMapper(SystemMessage.class).delete(id);
				activity.swipeLeft = false;
				activity.swipedView = null;

				//更新列表
				activity.adapter.setData(activity.messages);
			}
		}
	}
}
