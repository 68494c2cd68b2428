/*
 * Runs the group search for the current location and search term, then posts the results to the
 * list view unless the activity is finishing or destroyed.
 */
package com.norsato.chezhang.ui;

import java.util.List;

final class GroupSearchTask implements Runnable {
	final GroupSearch search;

	GroupSearchTask(final GroupSearch groupsearch) {
		this.search = groupsearch;
	}

	@Override
	public void run() {
		List list = search.snsService.searchGroups(search.getLocation(search.currentLocation), search.targetObject);
		if ((!search.isFinishing()) && (!search.isDestroyed())) {
			List data = list;
			search.groupListView.post(new GroupSearchResultTask(this, data));
		}
	}
}
