/*
 * Declares the traffic lookups: searches by segment or booking, fetches of plans, routes and
 * stations by id, a lookup between two places, and plan filtering.
 */
package com.norsato.chezhang.traffic;

import java.util.List;

/**
 * 数据源
 */
public interface TrafficDataSource {
	public List searchBySegment(Segment segment);

	public List searchByBooking(Booking booking);

	/**
	 * Takes four strings and returns both halves together in one ResultPair.
	 */
	public ResultPair findResult(String first, String second,
			String third, String fourth);

	public List listPlans(String id);

	public List listRoutes(String id);

	public Route findRoute(String id);

	public StationInRoute findStation(String id);

	public List listStations(String id);

	public List findBetween(String from, String to);

	public List filterPlans(List plans);
}
