/*
 * Finds bookable coaches near the chosen travel date and writes the results and search state into
 * shared CoachActivity fields. It then posts CoachListUpdater to the list view to render them. It
 * first walks forward day by day from the chosen date, or from today if that date is past, for up
 * to pageSize days. If nothing is found and the date lies ahead, it walks back toward today.
 * Round-trip legs skip days that would cross the other leg's date, and discounted coaches are
 * moved to the front before posting.
 */
package com.norsato.chezhang.ui;

import com.norsato.chezhang.ticket.Coach;
import com.norsato.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 加载所选日期前后可购班次列表的任务
 */
final class CoachListLoader implements Runnable{

	final CoachActivity coachActivity;
	
	CoachListLoader(CoachActivity coachActivity) {
		this.coachActivity = coachActivity;
	}
	
	@Override
	public final void run() {
		// Both flags are cleared here. The forward loop always sets pendingLoad, and the backward
		// search swaps it for pendingRefresh, so exactly one is left set for CoachListUpdater to
		// word its message.
		coachActivity.pendingLoad = false;
		coachActivity.pendingRefresh = false;
		coachActivity.order.condition.update(coachActivity.fromScan);
		//获取出发时间
		coachActivity.startDate = coachActivity.order.condition.getDate();
		coachActivity.returnDate = coachActivity.startDate;
		//获取当前时间日期
		Calendar CA = Calendar.getInstance();
		Date today = new Date();
		// 是否是过去的时间
		boolean isPast = (int) ((today.getTime() - coachActivity.startDate.getTime()) / 86400000L) > 0; 
		int i = 0;
		// Offset i runs from 0 to pageSize-1. The loop stops early on the first non-empty list, or
		// on a null result, which CoachListUpdater treats as a load failure.
		do {
			coachActivity.pendingLoad = true;
			//如果已经过期，那么将乘车时间设置成现在的时间，否则将出发日期放入日历
			if (isPast) {
				coachActivity.order.condition.setDate(today);
				CA.setTime(today);
			} else {
				CA.setTime(coachActivity.startDate);
			}
			//日历中日期向后移动
			CA.add(Calendar.DAY_OF_MONTH, i);
			//设置新的日期
			coachActivity.order.condition.setDate(CA.getTime());
			//如果是往返行程
			if (coachActivity.order.roundTrip) {
				// 乘车日期与另一程日期为同一天时为假
				boolean validDate = !DateUtil.isSameDay(coachActivity.order.condition.getDate(),
						coachActivity.otherOrder.condition.getDate());
				// 日期越过另一程的日期时跳过该天
				if (coachActivity.order.outbound && coachActivity.order.condition.getDate().after(coachActivity.otherOrder.condition.getDate()) && validDate
						|| !coachActivity.order.outbound && coachActivity.order.condition.getDate().before(coachActivity.otherOrder.condition.getDate()) && validDate) {
					// Setting an empty list rather than null keeps the loop moving to the next day
					// without querying.
					coachActivity.recommendCoaches = new ArrayList();
					i++;
					continue;
				}
			}
			//获取该天的线路列表
			coachActivity.recommendCoaches = coachActivity.ticketService.searchCoaches(coachActivity.order.condition);
			i++;
		} while (coachActivity.recommendCoaches != null && coachActivity.recommendCoaches.isEmpty() && i < coachActivity.pageSize);
		
		//从较远的日期向前查找
		int preDays = (int) ((coachActivity.startDate.getTime() - today.getTime()) / 86400000L);
		if (preDays > coachActivity.pageSize) {
			CA.setTime(today);
			CA.add(Calendar.DAY_OF_MONTH, coachActivity.pageSize);
			preDays = coachActivity.pageSize;
		}
		if (coachActivity.recommendCoaches != null && coachActivity.recommendCoaches.isEmpty()
				&& coachActivity.startDate.after(today) && preDays > 0) {
			coachActivity.pendingLoad = false;
			coachActivity.pendingRefresh = true;
			do {
				CA.setTime(today);
				CA.add(Calendar.DAY_OF_MONTH, preDays);
				coachActivity.order.condition.setDate(CA.getTime());
				// 日期越过另一程的日期时不查询
				if (!coachActivity.order.roundTrip
						|| (!coachActivity.order.outbound || !coachActivity.order.condition.getDate().after(coachActivity.otherOrder.condition.getDate()))
						&& (coachActivity.order.outbound || !coachActivity.order.condition.getDate().before(coachActivity.otherOrder.condition.getDate()))) {
					// On a skipped day the previous empty list stays, so the loop keeps stepping
					// back.
					coachActivity.recommendCoaches = coachActivity.ticketService.searchCoaches(coachActivity.order.condition);
				}
				preDays--;
			} while (coachActivity.recommendCoaches != null && coachActivity.recommendCoaches.isEmpty() && preDays > 0);
		}
		//将折扣班次放到最前面
		if (null != coachActivity.recommendCoaches && coachActivity.recommendCoaches.size() > 0) {
			// This is a stable split: discounted coaches come first, then the rest, including null
			// entries, in their original order.
			List recommendDiscounts = new ArrayList();
			List uncountList = new ArrayList();
			for (Coach coach : (List<Coach>) coachActivity.recommendCoaches) {
				if (null != coach && coach.isDiscounted()) {
					recommendDiscounts.add(coach);
				} else {
					uncountList.add(coach);
				}
			}
			recommendDiscounts.addAll(uncountList);
			coachActivity.recommendCoaches = recommendDiscounts;
		}
		// Posting to the list view runs the updater on the UI thread. This step is skipped once
		// the activity is closing.
		if (coachActivity.isFinishing() || coachActivity.isDestroyed()) return;
		coachActivity.coachList.post(new CoachListUpdater(this));
	}
}
