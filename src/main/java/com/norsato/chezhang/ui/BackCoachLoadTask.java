/*
 * Does the lookups on a background thread, then hands every result to the UI thread in one posted
 * Runnable. That Runnable writes the results into the activity's adapter and fields. The
 * loadingCoaches flag is set on the worker and cleared on the UI thread.
 */
package com.norsato.chezhang.ui;

import com.norsato.chezhang.ticket.Coach;
import com.norsato.ui.app.PageHelp;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * BackCoachActivity 的班次加载（在后台线程运行）：另一程班次在 orderInfo 日期的反向班次，
 * 即去程车的返程车（或返程车的去程车）。当天没有时向后逐日找，最多 maxRecommendSize 天，
 * 找到的那天作为推荐日期，点列表上方的提示即换到那天。
 */
final class BackCoachLoadTask implements Runnable {
	final BackCoachActivity activity;

	BackCoachLoadTask(BackCoachActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.loadingCoaches = true;
		final Coach other = activity.getOtherCoach();
		List<Coach> coaches = null;
		// Starts as an empty list rather than null, so the UI code can call isEmpty on it
		// directly.
		List<Coach> recommend = Collections.emptyList();
		Date recommendDate = null;
		if (other != null) {
			Calendar c = Calendar.getInstance();
			c.setTime(activity.orderInfo.getDate());
			coaches = reverseCoaches(other, c.getTime());
			// Looks ahead only while the order date gave an empty list and no later day has yet
			// given coaches. Example: with maxRecommendSize 3, day +1 empty and day +2 holding two
			// coaches, the loop stops after +2 with recommendDate +2. If all three days are empty,
			// recommendDate ends on day +3 but recommend stays empty.
			for (int i = 0; coaches != null && coaches.isEmpty() && recommend.isEmpty()
					&& i < activity.maxRecommendSize; i++) {
				c.add(Calendar.DATE, 1);
				List<Coach> list = reverseCoaches(other, c.getTime());
				if (list == null) {
					// A failed lookup ends the search, leaving recommend empty, because every
					// earlier day was empty.
					break;
				}
				recommend = list;
				recommendDate = c.getTime();
			}
		}
		final List<Coach> result = coaches;
		final List<Coach> rcoaches = recommend;
		final Date rdate = recommendDate;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.loadingCoaches = false;
				// Checked after clearing the flag, so the flag is reset even when the activity is
				// already gone.
				if (activity.isDestroyed()) {
					return;
				}
				activity.refreshListView.finishRefreshing();
				// Null means the order-date lookup failed or there was no other coach, so no
				// lookup was made.
				if (result == null) {
					activity.refreshListView.showMsg("班次信息加载失败了！\n下拉可以重新加载~");
					return;
				}
				activity.coachAdapter.setData(result);
				activity.recommendCoaches = rcoaches;
				activity.recommendDate = rdate;
				if (!result.isEmpty()) {
					activity.refreshListView.hideMsg();
					activity.showRefundTip();
				} else if (!rcoaches.isEmpty()) {
					activity.refreshListView.showMsg("当天没有可购买的班次，"
							+ PageHelp.formatDate(rdate) + "有班次，点击这里看看吧！");
					// Taps on the message view go to the activity's own onClick.
					activity.refreshListView.getMsgView().setOnClickListener(activity);
				} else {
					activity.refreshListView.showMsg("未来" + activity.maxRecommendSize
							+ "天没有可购买的班次~");
				}
			}
		});
	}

	private static List<Coach> reverseCoaches(Coach coach, Date date) {
		// The lookup uses the other coach's remote id and that coach's own persistence layer.
		return coach.getPersistenceDi().listReverseCoaches(
				coach.getPersistenceId().getRemoteId(), date);
	}
}
