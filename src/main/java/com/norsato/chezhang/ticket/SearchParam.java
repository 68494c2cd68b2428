/*
 * Holds the conditions for a trip search between two named places on one date, with an optional
 * departure time range and paging. Start and end names are fixed at construction; the rest can
 * change. borrowNew copies every field, so a single search can change its date, page or times
 * without touching the conditions that are kept.
 */
package com.norsato.chezhang.ticket;

import java.io.Serializable;
import java.util.Date;

/**
 * 两地之间的班次搜索条件：上车地、下车地、日期，可按发车时段和页码分页。
 */
public class SearchParam implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String m_StartName;
	private final String m_EndName;
	private Date m_Date;
	// 发车时段，null为不限
	private Date m_BeginTime;
	private Date m_EndTime;
	/**
	 * Paging starts at page 1; the page size stays 0 until setPageSize is called.
	 */
	private int m_PageNo = 1;
	private int m_PageSize;

	public SearchParam(String startName, String endName, Date date) {
		m_StartName = startName;
		m_EndName = endName;
		m_Date = date;
	}

	/**
	 * 复制一份，用于单次搜索，改动副本不影响原条件
	 */
	public SearchParam borrowNew() {
		// The copy shares the same Date objects, so only reassigning through a setter is
		// independent; changing a Date in place shows in both.
		SearchParam p = new SearchParam(m_StartName, m_EndName, m_Date);
		p.m_BeginTime = m_BeginTime;
		p.m_EndTime = m_EndTime;
		p.m_PageNo = m_PageNo;
		p.m_PageSize = m_PageSize;
		return p;
	}

	public String getStartName() {
		return m_StartName;
	}

	public String getEndName() {
		return m_EndName;
	}

	public Date getDate() {
		return m_Date;
	}

	public void setDate(Date date) {
		m_Date = date;
	}

	public Date getBeginTime() {
		return m_BeginTime;
	}

	public void setBeginTime(Date beginTime) {
		m_BeginTime = beginTime;
	}

	public Date getEndTime() {
		return m_EndTime;
	}

	public void setEndTime(Date endTime) {
		m_EndTime = endTime;
	}

	public int getPageNo() {
		return m_PageNo;
	}

	public void setPageNo(int pageNo) {
		m_PageNo = pageNo;
	}

	public int getPageSize() {
		return m_PageSize;
	}

	public void setPageSize(int pageSize) {
		m_PageSize = pageSize;
	}
}
