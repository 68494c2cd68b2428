/*
 * Models a passenger station with contact, address and match data plus a cached coordinate m_Point
 * that may be held in either BD-09 or WGS-84. getBaidu09Point and getWgs84Point return the stored
 * point directly or convert it, and otherwise fetch the WGS-84 point from TrafficDi through the
 * synchronized getPoint. That fetch also fills m_Point with a BD-09 conversion when it was null or
 * invalid, so later calls take a conversion branch without another remote call.
 */
package com.norsato.chezhang.traffic;

import com.norsato.chezhang.traffic.di.TrafficDi;
import com.norsato.gis.EarthPoint;
import com.norsato.gis.EarthPointExt;
import com.norsato.tern.ext.AbstractPersistent;
import com.norsato.ui.app.MarsConvert;

import java.util.Date;

// 客运站
public class PortStation extends AbstractPersistent<TrafficDi> {

	private String m_City;
	private String m_Name;
	private String[] m_ConsultPhones; // 站点的服务电话
	private String m_ServeDescrip; // 站点的服务介绍

	private String m_Address;

	protected EarthPointExt m_Point;

	private int m_Distance; // 定位用.

	private int m_Grade; // 匹配时的等级

	private Date m_Timestamp;

	public PortStation(TrafficDi di, String id) {
		super(di, id);
	}

	public String getCity() {
		return m_City;
	}

	public void setCity(String city) {
		m_City = city;
	}

	public String getName() {
		return m_Name;
	}

	public void setName(String name) {
		m_Name = name;
	}

	public String getRemoteId() {
		return getPersistenceId().getRemoteId();
	}

	public EarthPoint getBaidu09Point() {
		if (m_Point != null) {
			if (m_Point.isBaidu09()) {
				return m_Point;
			}
			if (m_Point.isWgs84()) {
				return EarthPointExt.toBaidu09(m_Point);
			}
		}
		// Reached when m_Point is null or in neither system; the WGS-84 lookup may fill m_Point as
		// a side effect.
		final EarthPoint wgs84 = getWgs84Point();
		return MarsConvert.wgs84ToBaidu09(wgs84);
	}

	public EarthPoint getWgs84Point() {
		EarthPoint wgs84;
		if (m_Point != null) {
			if (m_Point.isWgs84()) {
				return m_Point;
			} else {
				if (m_Point.isBaidu09()) {
					wgs84 = EarthPointExt.toWgs84(m_Point);
					return wgs84;
				}
			}
		}
		// getPoint never returns null: a missing point comes back as EarthPoint.invalid.
		wgs84 = getPoint(0); // 取wgs84
		// A non-null, valid m_Point in some other system is left as is, and only the fetched value
		// is returned.
		if (m_Point == null || m_Point.isInvalid()) {
			final EarthPoint bd09 = MarsConvert.wgs84ToBaidu09(wgs84);
			m_Point = new EarthPointExt(bd09.lon, bd09.lat, 9999);
		}
		return wgs84;
	}

	private EarthPoint getPoint(int type) {
		// Locks on this instance so concurrent fetches for the same station do not overlap in the
		// data-interface call.
		synchronized (this) {
			EarthPoint point = getPersistenceDi().getPoint(getPersistenceId(), type);
			if (point == null) {
				point = EarthPoint.invalid;
			}
			return point;
		}
	}

	public void setPoint(EarthPointExt ep) {
		m_Point = ep;
	}

	public EarthPointExt getPoint() {
		return m_Point;
	}

	public void setDistance(int distance) {
		this.m_Distance = distance;
	}

	public int getDistacnce() {
		return m_Distance;
	}

	public void setGrade(int grade) {
		this.m_Grade = grade;
	}

	public int getGrade() {
		return this.m_Grade;
	}

	public void markTimestamp() {
		m_Timestamp = new Date();
		markPersistent();
		markUpdate();
	}

	public String[] getConsultPhones() {
		return m_ConsultPhones;
	}

	public void setConsultPhones(String[] serveLines) {
		m_ConsultPhones = serveLines;
	}

	public String getServeDescrip() {
		return m_ServeDescrip;
	}

	public void setServeDescrip(String s) {
		m_ServeDescrip = s;
	}

	public String getAddress() {
		return m_Address;
	}

	public void setAddress(String m_address) {
		this.m_Address = m_address;
	}

}
