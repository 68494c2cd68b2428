/*
 * Declares traffic queries: station matching, route search, transfer plans, buses near a station,
 * and details of stations and routes. The implementing code is elsewhere. Search conditions arrive
 * in parameter holders such as RouteSearchParams, and list results follow the null-on-failure
 * rule.
 */
package com.norsato.chezhang.traffic;

import java.util.List;

/**
 * 交通查询：站点、线路、换乘方案。列表方法调用失败时返回null，成功而没有数据时多返回空表。
 */
public interface TrafficService {

	/**
	 * 按关键字匹配站点
	 */
	List<PortStation> stationMatch(String keyWord);

	List<StationInRoute> upDateValidableStations();

	/**
	 * 搜索线路
	 */
	List<CoachGroup> searchRoutes(RouteSearchParams params);

	/**
	 * 换乘方案
	 */
	List<TrafficPlan> searchTrafficPlan(PlanSearchParams params);

	/**
	 * 站点周边的公交
	 */
	List<CoursesNearStation> coursesSurround(String id);

	/**
	 * 有没有返程
	 */
	boolean hasRoundTrip(RouteSearchParams params);

	/**
	 * 坐标附近的站点
	 */
	List<PortStation> locateStations(String point);

	/**
	 * Takes a text input together with a position text, while locateStations takes the position
	 * alone.
	 */
	List<PortStation> loadCityStations(String input, String point);

	Route loadRouteMsg(String id);

	List<ChieftionRoute> routesOfCoachGroup(List<String> ids, String sid, String did);

	StationInRoute loadStationMsg(String id);

	/**
	 * Takes a batch of route ids, where loadRouteMsg takes one id.
	 */
	List<Route> tryLoadRoutes(List<String> routeIds);

	/**
	 * 上车、下车的交通指引
	 */
	TrafficGuide tryGetTafficGuide(String sGetOn, String dGetOn, String sGetOff, String dGetOff);

	/**
	 * 匹配的站点，分成自己的客运站和其他站点两组
	 */
	List<MatchGroup> matchStationGroup(String keyword);
}
