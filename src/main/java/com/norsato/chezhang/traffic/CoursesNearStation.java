/*
 * Plain holder pairing a station string with a courses string; both start null and are set
 * independently.
 */
package com.norsato.chezhang.traffic;

public class CoursesNearStation {
	private String m_Station;
	private String m_Courses;

	public String getStation() {
		return m_Station;
	}

	public void setStation(String s) {
		m_Station = s;
	}

	public String getCourses() {
		return m_Courses;
	}

	public void setCourses(String c) {
		m_Courses = c;
	}
}
