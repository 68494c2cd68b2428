/*
 * Posted by RouteSearchTask to the list view and run on the UI thread, it applies the search
 * outcome to RouteResultActivity. When results belong to the requested day, they fill the list.
 * When they belong to a nearby day found by the forward or backward probe, the list stays empty
 * and a tip plus a non-cancelable dialog offer that day instead. An empty result shows a filter or
 * empty-state view, and a null result means the query failed.
 */
package com.norsato.chezhang.ui;

import android.text.Html;
import android.view.View;

import com.norsato.ui.app.AppUtil;
import com.norsato.ui.myview.MessageDialog;
import com.norsato.util.DateUtil;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

final class RouteResultUpdater implements Runnable {

	RouteResultUpdater(RouteSearchTask parent_task) {
		this.parentTask = parent_task;
	}
	
	final RouteSearchTask parentTask;
	
	@Override
	public final void run() {
		// results were found, but for another day than the requested one
		boolean temp = parentTask.activity.searchResults != null
				&& !parentTask.activity.searchResults.isEmpty()
				&& !DateUtil.isSameDay(
						parentTask.activity.searchDate,
						parentTask.activity.routeQuery.getDate());
		// Both pull indicators are stopped first, so the list leaves its loading state whatever
		// the outcome.
		parentTask.activity.refreshListView.stopRefresh();
		parentTask.activity.refreshListView.stopLoadMore();
		if (parentTask.activity.searchResults != null) {
			// routes starts empty, and in the other-day case it stays empty, so those results are
			// offered through the dialog rather than listed as if they belonged to the requested
			// day.
			parentTask.activity.routes = Collections.emptyList();
			if (!temp) {
				parentTask.activity.routes = parentTask.activity.searchResults;
				parentTask.activity.updateHasGroup(parentTask.activity.routes);
			}
			if (parentTask.activity.searchResults.size() > 0) {
				parentTask.activity.hideScrollView();

				parentTask.activity.routeAdapter
						.setData(parentTask.activity.routes);
				parentTask.activity.checkHasTwoCoach(parentTask.activity.routes);

				parentTask.activity.refreshListView.getTipView()
						.setOnClickListener(null);
				// The other-day tip uses larger text and spacing, and the tip view takes the
				// list's height so it fills the list area.
				parentTask.activity.refreshListView.getTipView().setTextSize(
						!temp ? 13 : 14);
				parentTask.activity.refreshListView.getTipView().setLineSpacing(
						!temp ? 1 : 2, 1);
				parentTask.activity.refreshListView.getTipView().setHeight(
						parentTask.activity.refreshListView.getHeight());

				parentTask.activity.showFilterTip();

				if (temp) {
					parentTask.activity.filterTipLayout.setVisibility(View.GONE);
					// A fresh Date copies the found day, so later changes to the query's date
					// leave selectedDate alone.
					parentTask.activity.selectedDate = new Date(
							parentTask.activity.routeQuery.getDate().getTime());
					parentTask.activity.refreshListView.getTipView().setTextSize(
							14.0f);
					parentTask.activity.refreshListView.getTipView().setOnClickListener(
							parentTask.activity);
					Calendar calendar = Calendar.getInstance();
					StringBuilder sb = new StringBuilder();
					calendar.setTime(parentTask.activity.routeQuery.getDate());
					boolean bb = !DateUtil.isSameDay(parentTask.activity.searchDate,
							calendar.getTime());
					// loadingFlag means the forward probe found the day, so the empty span runs
					// from searchDate to the day before. Example: searching the 10th and finding
					// the 13th gives "10th到12th". If the 11th was found, the day before equals
					// searchDate, so only the 10th is shown.
					if (parentTask.activity.loadingFlag && bb) {
						calendar.add(Calendar.DATE, -1);
						sb.append(AppUtil.highlight(AppUtil.formatDate(parentTask.activity.searchDate)));
						if (!DateUtil.isSameDay(
								parentTask.activity.searchDate,
								calendar.getTime())) {
							sb.append("到"
									+ AppUtil.highlight(AppUtil.formatDate(calendar.getTime())));
						}
					} else if (parentTask.activity.secondaryFlag && bb) {
						// secondaryFlag means the backward probe found an earlier day, so the
						// empty span runs from the day after it up to searchDate. Example:
						// searching the 20th and finding the 17th gives "18th到20th".
						calendar.add(Calendar.DATE, 1);
						sb.append(AppUtil.highlight(AppUtil.formatDate(calendar.getTime())));
						if (!DateUtil.isSameDay(
								parentTask.activity.searchDate,
								calendar.getTime())) {
							sb.append("到"
									+ AppUtil.highlight(AppUtil.formatDate(parentTask.activity.searchDate)));
						}
					} else {
						sb.append(AppUtil.highlight(AppUtil.formatDate(parentTask.activity.searchDate)));
					}
					// The direction word is 返程 while picking the return, 去程 for a round trip's
					// outbound leg, and absent for one-way.
					sb.append("<br>没有可售的");
			        if (parentTask.activity.selectingReturn) {
			        	sb.append("返程");
			        } else if (parentTask.activity.roundTrip) {
			        	sb.append("去程");
			        }
					sb.append("线路了，可以购买<br>");
					// The found day is offered with later routes after a forward probe, or with
					// earlier routes after a backward one.
					if (parentTask.activity.loadingFlag) {
						sb.append(AppUtil.wrapColorText(AppUtil.formatDate(parentTask.activity.routeQuery.getDate()), "#54cfb6")).append("及之后的线路");
					} else if (parentTask.activity.secondaryFlag) {
						sb.append(AppUtil.wrapColorText(AppUtil.formatDate(parentTask.activity.routeQuery.getDate()), "#54cfb6")).append("及之前的线路");
					}
					parentTask.activity.refreshListView.showTip(Html.fromHtml(sb.toString() + "，" + AppUtil.highlight("点击") + "页面看看吧！<br><br><br>"));
					MessageDialog dialog = parentTask.activity.getDialog();
					dialog.setTitle("温馨提示");
					dialog.setPositiveText("去看看");
					dialog.setNegativeText("不了");
					dialog.setCanceledOnTouchOutside(false);
					dialog.setCancelable(false);
					// The dialog reuses the tip text with its breaks removed. It cannot be
					// dismissed, so the user must either take the offered day or restore the
					// original date.
					dialog.setContent(Html.fromHtml(sb.toString().replace("<br>", "") + "，是否购买？"));
					dialog.setPositiveListener(new RecommendRouteClickListener(this));
					dialog.setNegativeListener(new RestoreDateClickListener(this));
					dialog.prepare().show();
				}
			} else {
				// If the active leg's filter is set, the filter no-data tip shows; otherwise the
				// empty-state scroll view appears.
				parentTask.activity.filterTipLayout.setVisibility(View.GONE);
				if (!parentTask.activity.selectingReturn) {
					if (parentTask.activity.goFilter.hasFilter()) {
						parentTask.activity.showFilterNoDataTip();
					} else {
						parentTask.activity.showScrollView();
						parentTask.activity.hideView(parentTask.activity.filterTipText);
					}
				} else {
					if (parentTask.activity.returnFilter.hasFilter()) {
						parentTask.activity.showFilterNoDataTip();
					} else {
						parentTask.activity.showScrollView();
						parentTask.activity.hideView(parentTask.activity.filterTipText);
					}
				}
			}
			parentTask.activity.guide();
		} else {
			// A null searchResults means the query failed; the reload tip shows and the guide is
			// hidden.
			parentTask.activity.refreshListView.showTip("数据加载失败~\n下拉重新加载一下吧！");
	        // guide gone for failure
	        parentTask.activity.guideView.hide();
		}
	}

}
