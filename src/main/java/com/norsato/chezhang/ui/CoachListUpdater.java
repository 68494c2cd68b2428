/*
 * Runs on the UI thread after CoachListLoader and turns its results into list content, empty-view
 * text and, in one case, a modal prompt. The prompt appears when coaches were found on a different
 * day than the one requested. A null result shows a load-failure message, and an empty one
 * explains that nothing is for sale over pageSize days. A same-day result fills the list and picks
 * a default coach. The pendingLoad and pendingRefresh flags left by the loader decide how the
 * empty date range is worded.
 */
package com.norsato.chezhang.ui;

import android.text.Html;

import com.norsato.chezhang.ticket.Coach;
import com.norsato.ui.app.AppUtil;
import com.norsato.ui.myview.MessageDialog;
import com.norsato.util.DateUtil;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

/**
 * 根据加载结果刷新班次列表界面
 */
final class CoachListUpdater implements Runnable{

	final CoachListLoader parentTask;
	
	CoachListUpdater(CoachListLoader parentTask) {
		this.parentTask = parentTask;
	}
	
	@Override
	public final void run() {
		//判断是否是日期变化的情况
		boolean dateChanged = null!=parentTask.coachActivity.recommendCoaches && !parentTask.coachActivity.recommendCoaches.isEmpty() && !DateUtil
				.isSameDay(parentTask.coachActivity.startDate,
						parentTask.coachActivity.order.condition.getDate());
		//刷新结束
		parentTask.coachActivity.refreshList.onRefreshComplete();
		parentTask.coachActivity.refreshList.onLoadMoreComplete();
		parentTask.coachActivity.hideView(parentTask.coachActivity.detailView);
		//如果存在列表
		if (null != parentTask.coachActivity.recommendCoaches) {
			// The default is an empty list, so a different-day result is never shown as if it were
			// for the chosen date.
			parentTask.coachActivity.coaches = Collections.emptyList();
			if (!dateChanged) {
				parentTask.coachActivity.coaches = parentTask.coachActivity.recommendCoaches;
			}
			parentTask.coachActivity.showView(parentTask.coachActivity.headerView);
			parentTask.coachActivity.coachAdapter.setData(parentTask.coachActivity.coaches);
			if (parentTask.coachActivity.recommendCoaches.size() == 0) {
				parentTask.coachActivity.hideView(parentTask.coachActivity.headerView, parentTask.coachActivity.refundTipView);
				// For round trips, the message names which leg has no coaches.
				String spec = parentTask.coachActivity.order.roundTrip ? "的" + parentTask.coachActivity.order.tripName : "";
				parentTask.coachActivity.refreshList.setEmptyText(
						Html.fromHtml("该线路自"
								+ AppUtil.highlight(AppUtil.formatDate(parentTask.coachActivity.startDate)) + "起"
								+ "<br>未来" + parentTask.coachActivity.pageSize + "天无可购" + spec + "买班次~<br>"
								+ "建议选择其他线路的班次！"));
			} else {
				parentTask.coachActivity.refreshList.getEmptyView().setOnClickListener(null);
				parentTask.coachActivity.refreshList.getEmptyView().setTextSize(dateChanged?14:13);
				parentTask.coachActivity.refreshList.getEmptyView().setLineSpacing(dateChanged?2f:1f, 1f);
				parentTask.coachActivity.refreshList.getEmptyView().setHeight(parentTask.coachActivity.refreshList.getHeight());
				if (dateChanged) {
					parentTask.coachActivity.hideView(parentTask.coachActivity.headerView, parentTask.coachActivity.refundTipView);
					// A copy of the found date is kept, so later changes to the condition's date
					// do not alter returnDate.
					parentTask.coachActivity.returnDate = new Date(parentTask.coachActivity.order.condition.getDate().getTime());
					// The activity itself handles taps on the empty view.
					parentTask.coachActivity.refreshList.getEmptyView().setOnClickListener(
							parentTask.coachActivity);
					Calendar CA = Calendar.getInstance();
					StringBuilder builder = new StringBuilder();
					builder.append("该线路");
					CA.setTime(parentTask.coachActivity.order.condition.getDate());
					boolean dateDiff = !DateUtil.isSameDay(parentTask.coachActivity.startDate, CA.getTime());
					// For a forward search, the range runs from the start date to the day before
					// the found one. For example, a start on the 3rd with coaches found on the 6th
					// gives the 3rd to the 5th. The end is dropped when it falls on the start day.
					if (parentTask.coachActivity.pendingLoad && dateDiff) {
						CA.add(Calendar.DAY_OF_MONTH, -1);
						builder.append(AppUtil.highlight(AppUtil
								.formatDate(parentTask.coachActivity.startDate)));
						if (!DateUtil.isSameDay(parentTask.coachActivity.startDate,
								CA.getTime())) {
							builder.append("到"
									+ AppUtil.highlight(AppUtil.formatDate(CA
											.getTime())));
						}
					} else if (parentTask.coachActivity.pendingRefresh && dateDiff) {
						CA.add(Calendar.DAY_OF_MONTH, 1);
						builder.append(AppUtil.highlight(AppUtil.formatDate(CA
								.getTime())));
						if (!DateUtil.isSameDay(parentTask.coachActivity.startDate,
								CA.getTime())) {
							builder.append("到"
									+ AppUtil.highlight(AppUtil
											.formatDate(parentTask.coachActivity.startDate)));
						}
					} else {
						builder.append(AppUtil.highlight(AppUtil
								.formatDate(parentTask.coachActivity.startDate)));
					}
					builder.append("<br>没有可售的班次了，你可以购买<br>");
					// With pendingLoad the message offers the found date and later; with
					// pendingRefresh it offers the found date and earlier.
					if (parentTask.coachActivity.pendingLoad) {
						builder.append(AppUtil.colorText(
								AppUtil.formatDate(parentTask.coachActivity.order.condition
										.getDate()), "#54cfb6") + "及之后的班次");
					} else if (parentTask.coachActivity.pendingRefresh) {
						builder.append(AppUtil.colorText(
								AppUtil.formatDate(parentTask.coachActivity.order.condition
										.getDate()), "#54cfb6") + "及之前的班次");
					}
					parentTask.coachActivity.refreshList.setEmptyText(
							Html.fromHtml(builder.toString() + "，"
									+ AppUtil.highlight("点击") + "页面看看吧！<br><br><br>"));
					MessageDialog dlg = parentTask.coachActivity.getDialog();
					dlg.setTitle("温馨提示");
					dlg.setPositiveText("去看看");
					dlg.setNegativeText("不了");
					// The prompt cannot be dismissed without a choice. Confirming goes to
					// RecommendDialogListener and declining goes to CoachDateResetListener.
					dlg.setCanceledOnTouchOutside(false);
					dlg.setCancelable(false);
					// The dialog reuses the empty-view message with its line breaks stripped.
					dlg.setContent(Html.fromHtml(builder.toString()
							.replace("<br>", "") + "，是否购买？"));
					dlg.setPositiveListener(new RecommendDialogListener(this));
					dlg.setNegativeListener(new CoachDateResetListener(this));
					dlg.prepare().show();
				} else {
					parentTask.coachActivity.showView(parentTask.coachActivity.headerView);
					// When no coach is chosen yet, the first one is selected. After the loader's
					// reordering, this is a discounted coach whenever one was found.
					if(parentTask.coachActivity.order.selectedCoachId == null){
						Coach coach = (Coach) parentTask.coachActivity.recommendCoaches.get(0);
						coach.updateState();
						parentTask.coachActivity.order.selectedCoachId = coach.getUnique().getId();						
					}
					parentTask.coachActivity.showRefundTip();
				}
			}
		} else {
			parentTask.coachActivity.hideView(parentTask.coachActivity.headerView, parentTask.coachActivity.refundTipView);
			// A null list means the search itself failed, as opposed to finding nothing.
			parentTask.coachActivity.refreshList.setEmptyText("班次信息加载失败了！\n下拉可以重新加载~");
		}
	}
}
