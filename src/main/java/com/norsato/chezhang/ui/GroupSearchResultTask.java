/*
 * Applies a group search outcome on the UI thread. It ends both refresh states, then shows either
 * the result list, an empty-result panel with feedback tips, or a failure tip.
 */
package com.norsato.chezhang.ui;

import android.text.Html;
import android.view.View;

import java.util.List;

final class GroupSearchResultTask implements Runnable {
	final GroupSearchTask parent;
	private final List results;

	GroupSearchResultTask(final GroupSearchTask parent, final List list) {
		this.parent = parent;
		this.results = list;
	}

	@Override
	public void run() {
		parent.search.refreshList.stopRefresh();
		parent.search.refreshList.stopLoadMore();
		// A null list means the search failed. An empty list means nothing matched, and the
		// searched term appears in both tips.
		if (this.results != null) {
			if (this.results.size() <= 0) {
				parent.search.groupListView.setVisibility(View.GONE);
				parent.search.noResultView.setVisibility(View.VISIBLE);
				parent.search.refreshList.showTip("没有找到" + parent.search.targetObject + "相关的线圈~");
				parent.search.noResultText.setText("没有找到“" + parent.search.targetObject + "”相关的线圈哦!");
				parent.search.feedbackTipText.setText(Html.fromHtml("请<font color='#fa6648'>点击反馈按钮</font>,将你要找的线圈告诉我们。"));
			} else {
				parent.search.adapter.setData(this.results);
				parent.search.groupListView.setVisibility(View.VISIBLE);
				parent.search.noResultView.setVisibility(View.GONE);
			}
		} else {
			parent.search.refreshList.showTip("查找线圈失败~");
		}
	}
}
