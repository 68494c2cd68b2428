/*
 * Holds the start and destination text of a plan search.
 */
package com.norsato.chezhang.traffic;

import com.norsato.tern.util.Misc;

public class PlanSearchParams {
	private String m_Start;
	private String m_Dest;

	public String getStart() {
		return m_Start;
	}

	public void setStart(String s) {
		m_Start = s;
	}

	public String getDest() {
		return m_Dest;
	}

	public void setDest(String d) {
		m_Dest = d;
	}

	/**
	 * Always emits the hyphen, so start "A" with no destination gives "A-" and neither gives "-".
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(Misc.isEmpty(m_Start) ? "" : m_Start);
		sb.append("-");
		sb.append(Misc.isEmpty(m_Dest) ? "" : m_Dest);
		return sb.toString();
	}
}
