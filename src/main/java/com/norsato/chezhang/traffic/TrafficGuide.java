/*
 * Plain holder for two direction texts, one for the boarding point and one for the alighting
 * point; both are null until set.
 */
package com.norsato.chezhang.traffic;

/**
 * 上车点、下车点的交通指引。
 */
public class TrafficGuide {
	private String m_GuideGetOn;
	private String m_GuideGetOff;

	public String getGuideGetOn() {
		return m_GuideGetOn;
	}

	public void setGuideGetOn(String s) {
		m_GuideGetOn = s;
	}

	public String getGuideGetOff() {
		return m_GuideGetOff;
	}

	public void setGuideGetOff(String s) {
		m_GuideGetOff = s;
	}
}
