/*
 * Mutable holder for the conditions of a route search: start and end place, user position text,
 * departure date, carrier and round-trip flag. TrafficService.searchRoutes and
 * TrafficService.hasRoundTrip take it as their input. Every field starts null or false until it is
 * set.
 */
package com.norsato.chezhang.traffic;

import java.util.Date;

/**
 * 线路搜索条件：出发、到达（站点或城市名）、用户位置、出发日期、承运商、是否往返。
 */
public class RouteSearchParams {
	private String m_StStation;
	private String m_EndStation;
	private String m_UserPosition;
	private Date m_DepartDate;
	private String m_Carrier;
	private boolean m_RoundTrip;

	public String getStStation() {
		return m_StStation;
	}

	public void setStStation(String s) {
		m_StStation = s;
	}

	public String getEndStation() {
		return m_EndStation;
	}

	public void setEndStation(String s) {
		m_EndStation = s;
	}

	/**
	 * 用户位置（坐标文本）
	 */
	public String getUserPosition() {
		return m_UserPosition;
	}

	/**
	 * This is the only setter for the value that getUserPosition returns.
	 */
	public void setserPoisition(String point) {
		m_UserPosition = point;
	}

	public Date getDepartDate() {
		return m_DepartDate;
	}

	public void setDepartDate(Date d) {
		m_DepartDate = d;
	}

	/**
	 * 承运商
	 */
	public String getCarrier() {
		return m_Carrier;
	}

	public void setCarrier(String carrier) {
		m_Carrier = carrier;
	}

	/**
	 * Returns the flag stored by setRoundTrip, false until it is set.
	 */
	public boolean getRoundTrip() {
		return m_RoundTrip;
	}

	public void setRoundTrip(boolean b) {
		m_RoundTrip = b;
	}
}
