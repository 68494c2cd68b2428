/*
 * Holds route list filter choices in a serializable form: a bit-flag field for time, price and
 * type, text labels for the time and type filters, and time slot and station lists.
 */
package com.norsato.chezhang.ui.model;

import java.io.Serializable;
import java.util.List;

public final class RouteFilter implements Serializable {

	public static int FILTER_NONE = 0x0;

	public static int FILTER_TIME = 0x02;

	public static int FILTER_PRICE = 0x04;

	public static int FILTER_TYPE = 0x08;

	/**
	 * The flags are distinct bits, so they combine. For example, FILTER_TIME|FILTER_PRICE gives
	 * 0x06.
	 */
	public int filter = FILTER_NONE;

	public List timeSlots;

	public String timeFilter;

	public String typeFilter;

	public List stationList;

	public void setTimeSlots(List timeSlots) {
		this.timeSlots = timeSlots;
	}

	public List getTimeSlots() {
		return timeSlots;
	}

	public void setStationList(List stationList) {
		this.stationList = stationList;
	}

	public List getStationList() {
		return stationList;
	}

	/**
	 * True when any flag is set, or when a time or type label is non-null and differs from "全部". A
	 * null label counts as unfiltered.
	 */
	public boolean hasFilter() {
		return (!(filter == FILTER_NONE))
				|| ((timeFilter != null) && (!"全部".equals(timeFilter)))
				|| ((typeFilter != null) && (!"全部".equals(typeFilter)));
	}

}
