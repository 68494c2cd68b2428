/*
 * Carries the inputs of a coach search: date, route id, start and end station ids, a display
 * subject, price, coach id, carrier, voucher and a QR flag. It can be built from a Route, a
 * CoachGroup, a Coach or a comma-joined string. toString writes six fields as comma-separated text
 * that the String constructor reads back, and date, price, coach id and the QR flag are not part
 * of that text. isValid checks that some route or station was given.
 */
package com.norsato.chezhang.ticket;

import com.norsato.chezhang.traffic.CoachGroup;
import com.norsato.chezhang.traffic.Route;
import com.norsato.tern.util.Misc;

import java.io.Serializable;
import java.util.Date;

public class CoachSearchParams implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Field separator shared by toString and the parsing constructor; field text that contains a
	 * comma shifts every later field when read back.
	 */
	private static String SPILT_DOT = ",";

	private Date m_Date;
	public Date getDate() {
		return m_Date;
	}
	public void setDate(Date date) {
		m_Date = date;
	}

	private String m_Route;
	public String getRoute() {
		return m_Route;
	}

	private String m_StStation;
	public String getStStation() {
		return m_StStation;
	}

	private String m_EndStation;
	public String getEndStation() {
		return m_EndStation;
	}

	private String m_Subject;
	public String getSubject() {
		return m_Subject;
	}

	private double m_Price;
	public double getPrice() {
		return m_Price;
	}

	public void setPrice(double price) {
		m_Price = price;
	}

	private String m_CoachId;
	public String getCoachId() {
		return m_CoachId;
	}

	public CoachSearchParams(String route, Date date) {
		m_Date = date;
		m_Route = route;
	}

	/**
	 * Splits on commas and fills fields by position, so "R1,S1,S2,A→B,C1,X1" sets route R1,
	 * stations S1 and S2, subject A→B, carrier C1 and voucher X1. With fewer than four parts
	 * nothing is set. String.split drops trailing empty parts, so empty carrier or voucher text
	 * leaves those fields null.
	 */
	public CoachSearchParams(String rawParams) {
		if (null != rawParams) {
			String[] params = rawParams.split(SPILT_DOT);
			if (4 <= params.length) {
				m_Route = params[0];
				m_StStation = params[1];
				m_EndStation = params[2];
				m_Subject = params[3];
			}
			if (5 <= params.length) {
				// 配置承运商
				m_Carrier = params[4];
			}
			// Requires exactly six parts, so a seventh part leaves the voucher unset while the
			// carrier is still read.
			if (6 == params.length) {
				// 配置现券
				m_Xianquan = params[5];
			}
		}
	}

	/**
	 * Leaves m_Route null, so isValid depends on the station ids taken from the group.
	 */
	public CoachSearchParams(CoachGroup cg, Date date) {
		m_Date = date;
		m_StStation = cg.getStStation().getGisStation();
		m_EndStation = cg.getEdStation().getGisStation();
		m_Subject = cg.getStStation().getName() + "→"
				+ cg.getEdStation().getName();
	}

	/**
	 * Copies the price from getPayPrice and the coach's remote id, and requires the start and end
	 * stations to be set.
	 */
	public CoachSearchParams(Coach coach, Date date) {
		m_Date = date;
		m_StStation = coach.getStart().getGisStation();
		m_EndStation = coach.getEnd().getGisStation();
		m_Subject = coach.getStart().getName() + "→" + coach.getEnd().getName();
		m_Price = coach.getPayPrice();
		m_CoachId = coach.getPersistenceId().getRemoteId();
	}

	public CoachSearchParams(Route route, Date date) {
		m_Date = date;
		m_Route = route.getPersistenceId().getRemoteId();
		m_Subject = route.getRouteName();
		m_EndStation = route.getEndStation().getGisStation();
		m_StStation = route.getStStation().getGisStation();
	}

	/**
	 * 
	 * @param route 线路
	 * @param xq 现券
	 */
	public CoachSearchParams(Route route,String xq, Date date) {
		m_Date = date;
		m_Route = route.getPersistenceId().getRemoteId();
		m_Subject = route.getRouteName();
		m_EndStation = route.getEndStation().getGisStation();
		m_StStation = route.getStStation().getGisStation();
		m_Xianquan = xq;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(Misc.toString(m_Route)).append(SPILT_DOT)
				.append(Misc.toString(m_StStation)).append(SPILT_DOT)
				.append(Misc.toString(m_EndStation)).append(SPILT_DOT)
				.append(Misc.toString(m_Subject)).append(SPILT_DOT)
				.append(Misc.toString(m_Carrier)).append(SPILT_DOT)
				.append(Misc.toString(m_Xianquan));
		return builder.toString();
	}

	/**
	 * Returns false only when route, start station and end station are all empty; any one of them
	 * is enough, and the subject is not checked.
	 */
	public boolean isValid() {
		return !(Misc.isEmpty(m_Route) && Misc.isEmpty(m_StStation) && Misc
				.isEmpty(m_EndStation));
	}

	/*
	 * 承运商
	 */
	private String m_Carrier;
	public String getCarrier() {
		return m_Carrier;
	}
	public void setCarrier(String carrier) {
		m_Carrier = carrier;
	}

	/*
	 * 现券
	 */
	private String m_Xianquan;

	public String getXianquan() {
		return m_Xianquan;
	}
	public void setXianquan(String xianquan) {
		m_Xianquan = xianquan;
	}

	private int m_isQrScan;
	
	/*
	 * 是否二维码
	 */
	public void setQrScan(boolean isQrscan) {
		// Stored as 1 or 0, so getQrScan returns the int form and isQRScan compares it with 1.
		m_isQrScan = isQrscan ? 1 : 0;
	}
	
	public int getQrScan() {
		return m_isQrScan;
	}
	
	public boolean isQRScan(){
		return 1 == m_isQrScan;
	}
	
}
