/*
 * Runs off the UI thread to build the Booking query from RouteResultActivity's state and probe
 * ticketService2 day by day. It first walks forward from the search date, or from today if that
 * date has passed, for up to pageSize days. If still empty, it walks back toward today. The
 * loadingFlag and secondaryFlag it leaves set tell RouteResultUpdater, posted at the end, which
 * direction found the results.
 */
package com.norsato.chezhang.ui;

import com.norsato.chezhang.traffic.Booking;
import com.norsato.chezhang.ui.model.RouteFilter;
import com.norsato.util.DateUtil;

import java.util.Calendar;
import java.util.Date;

final class RouteSearchTask implements Runnable {

	RouteSearchTask(RouteResultActivity activity) {
		this.activity = activity;
	}
	
	final RouteResultActivity activity;
	
	@Override
	public final void run() {
		// Both flags are reset so a previous run's direction can't reach the updater.
		activity.loadingFlag = false;
		activity.secondaryFlag = false;
		if (activity.routeQuery == null) {
			activity.routeQuery = new Booking();
		}
		// The query's phone, verified and remark fields get the user location, the round-trip flag
		// and the carrier.
		activity.routeQuery.setPhone(activity.getLocation(activity.userLocation));
		activity.routeQuery.setVerified(activity.roundTrip);
		activity.routeQuery.setRemark(activity.carrier);
		// For the return leg the date is returnDate and the two stations swap.
		activity.routeQuery.setDate(!activity.selectingReturn ? activity.goDate
				: activity.returnDate);

		activity.routeQuery.setFirstName(!activity.selectingReturn ? activity.startStation
				: activity.destStation);
		activity.routeQuery.setLastName(!activity.selectingReturn ? activity.destStation
				: activity.startStation);

		String loc = activity.getLocation(activity.userLocation);
		// A start or destination placeholder in either slot is replaced by the user's location.
		if (activity.routeQuery.getFirstName().equals(RouteActivity.startPlaceholder) || activity.routeQuery.getFirstName().equals(RouteActivity.destPlaceholder)) {
			activity.routeQuery.setFirstName(loc);
		}
		if (activity.routeQuery.getLastName().equals(RouteActivity.destPlaceholder) || activity.routeQuery.getLastName().equals(RouteActivity.startPlaceholder)) {
			activity.routeQuery.setLastName(loc);
		}

		final RouteFilter filter = activity.selectingReturn ? activity.returnFilter
				: activity.goFilter;
		// With a filter present, the final setLastName below runs for any non-null filter, after
		// the timeFilter and typeFilter steps.
		if (filter != null) {
			if (filter.timeFilter != null) {
				if (!activity.routeQuery.getFirstName().equals(filter.timeFilter)) {
					activity.routeQuery.setFirstName(filter.timeFilter);
				}
			}
			if (filter.typeFilter != null) {
				if (!activity.routeQuery.getLastName().equals(filter.typeFilter)) {
					activity.routeQuery.setLastName(filter.typeFilter);
				}
			}
			activity.routeQuery.setLastName(filter.filter);
        }
        activity.searchDate = activity.routeQuery.getDate();
        activity.selectedDate = activity.searchDate;
        Calendar cal = Calendar.getInstance();
        Date today = new Date();
		// True only if the search date lies at least a whole day before now: 36 hours ago divides
		// to 1 (true), 20 hours ago to 0 (false).
		boolean dateslt = ((int) ((today.getTime() - activity.searchDate.getTime()) / (3600 * 1000 * 24))) > 0;
		// r is the other leg's date: the outbound date while picking the return, otherwise the
		// return date.
		Date r = activity.roundTrip && activity.selectingReturn ? activity.goDate : activity.returnDate;

		int i = 0;
		// Each pass queries the day at offset i. It stops on results, on a null failure, or after
		// pageSize passes. Example: pageSize 7 from the 10th tries the 10th to the 16th.
		do {
			activity.loadingFlag = true;
			if (dateslt) {
				activity.routeQuery.setDate(today);
				cal.setTime(today);
			} else {
	    		cal.setTime(activity.searchDate);
			}
			cal.add(Calendar.DATE, i);
			activity.routeQuery.setDate(cal.getTime());
			i++;
			if (activity.roundTrip) {
				boolean df = !DateUtil.isSameDay(activity.routeQuery.getDate(), r);
				// On a round trip, outbound days after the return and return days before the
				// outbound are skipped. continue jumps to the loop test, so skipped days still
				// count toward pageSize.
				if (!activity.selectingReturn && activity.routeQuery.getDate().after(r) && df) {
					continue;
				} else if (activity.selectingReturn && activity.routeQuery.getDate().before(r) && df) {
					continue;
				}
			}
			activity.searchResults = activity.ticketService2.queryRoutes(activity.routeQuery);
		} while (activity.searchResults != null && activity.searchResults.isEmpty() && i < activity.pageSize);

		// res_dts is the number of whole days from today to the search date, capped at pageSize.
		int res_dts = (int) ((activity.searchDate.getTime() - today.getTime()) / (3600 * 1000 * 24));
		if (res_dts > activity.pageSize) {
			cal.setTime(today);
			cal.add(Calendar.DATE, activity.pageSize);
			res_dts = activity.pageSize;
		}
		// nothing found on or after the requested date: search the days before it
		if (activity.searchResults != null && activity.searchResults.isEmpty() && activity.searchDate.after(today)
				&& res_dts > 0) {
			activity.loadingFlag = false;
			activity.secondaryFlag = true;
			// The backward pass starts at today plus res_dts and steps back a day each time; the
			// pass with res_dts 1 is the last, so today itself is never queried. Example: 3 tries
			// today+3, +2, +1.
			do {
				cal.setTime(today);
				cal.add(Calendar.DATE, res_dts);
				activity.routeQuery.setDate(cal.getTime());
				res_dts--;
				if (activity.roundTrip) {
					if (!activity.selectingReturn && activity.routeQuery.getDate().after(r) || activity.selectingReturn
							&& activity.routeQuery.getDate().before(r)) {
						continue;
					}
				}
				activity.searchResults = activity.ticketService2.queryRoutes(activity.routeQuery);
			} while (activity.searchResults != null && activity.searchResults.isEmpty() && res_dts > 0);
		}
		// The result is posted only to a live activity; the updater then runs on the list view's
		// UI thread.
		if (!activity.isFinishing() && !activity.isDestroyed()) {
			activity.routeListView.post(new RouteResultUpdater(this));
		}
	}

}
