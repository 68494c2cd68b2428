/*
 * Holds the coach search filter: a bit set of flags, optionally chosen boarding and alighting
 * stations, and a departure window. addStations gathers the station choices from search results
 * across calls, and filter applies the flags and chosen stations to a coach list to produce a new
 * list. The object is Serializable, so the whole filter, including the gathered station lists, can
 * be passed along with its state.
 */
package com.norsato.chezhang.ui.model;

import com.norsato.chezhang.ticket.Coach;
import com.norsato.tern.util.Misc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 班次筛选条件：RouteFilterActivity 编辑，CoachResultActivity 搜索时使用。
 * filter 是标志位的组合，FILTER_NONE 表示没有勾选任何标志；车站为 null 表示"全部"。
 */
public class FilterParams implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int FILTER_NONE = 0x0;
	/** 优惠车次 */
	public static final int FILTER_DISCOUNT = 0x01;
	/** 当前可购买 */
	public static final int FILTER_CAN_BUY = 0x02;
	/** 团购车次 */
	public static final int FILTER_GROUP = 0x04;

	/**
	 * Flags combine with bitwise OR. For example, FILTER_DISCOUNT | FILTER_GROUP is 0x05 and keeps
	 * only coaches that pass both tests.
	 */
	public int filter = FILTER_NONE;
	public String upStation;
	public String downStation;

	// 可选的上、下车站，null 时筛选页不列出车站
	private ArrayList<String> m_UpStations;
	private ArrayList<String> m_DownStations;
	// 发车时段，null 为不限
	private Date m_DepartStartTime;
	private Date m_DepartEndTime;

	public List<String> getUpStations() {
		return m_UpStations;
	}

	public List<String> getDownStations() {
		return m_DownStations;
	}

	public Date getDepartStartTime() {
		return m_DepartStartTime;
	}

	public Date getDepartEndTime() {
		return m_DepartEndTime;
	}

	/**
	 * 没有任何筛选条件
	 */
	public boolean isEmpty() {
		// The gathered station lists do not count, so a filter that has only had addStations
		// applied is still empty.
		return filter == FILTER_NONE && upStation == null && downStation == null
				&& m_DepartStartTime == null && m_DepartEndTime == null;
	}

	/**
	 * 记下搜到的班次的上、下车站（不重复，按先后），筛选页列出它们
	 */
	public void addStations(List<Coach> coaches) {
		// Both lists are created together on first use, so m_DownStations is non-null whenever
		// m_UpStations is. Later calls append to the same lists instead of replacing them.
		if (m_UpStations == null) {
			m_UpStations = new ArrayList<String>();
			m_DownStations = new ArrayList<String>();
		}
		for (Coach c : coaches) {
			// contains() scans the list and compares names with equals, so each station name is
			// kept once, in the order it was first seen.
			if (!m_UpStations.contains(c.getStart().getName())) {
				m_UpStations.add(c.getStart().getName());
			}
			if (!m_DownStations.contains(c.getEnd().getName())) {
				m_DownStations.add(c.getEnd().getName());
			}
		}
	}

	/**
	 * @return 符合条件的班次：勾选的标志都满足（优惠车次：特价或有优惠信息；当前可购买：可在线购买且有余票；
	 *         团购车次：线路有线圈，线粉可享优惠），上、下车站是选中的
	 */
	public List<Coach> filter(List<Coach> coaches) {
		// Returns a new list in input order, and the input list is not modified. An empty input
		// gives an empty result.
		List<Coach> ls = new ArrayList<Coach>();
		for (Coach c : coaches) {
			// An unset flag passes its test automatically, because filter & flag is then 0. For
			// example, filter 0x02 keeps a coach only if isCanBuy() is true and
			// getRemainderTicket() is above 0. A null station passes any coach.
			if ((0 == (filter & FILTER_DISCOUNT) || c.isTejia() || !Misc.isEmpty(c.getVoucherMsg()))
					&& (0 == (filter & FILTER_CAN_BUY) || (c.isCanBuy() && c.getRemainderTicket() > 0))
					&& (0 == (filter & FILTER_GROUP) || !Misc.isEmpty(c.getXianQuan()))
					&& (upStation == null || upStation.equals(c.getStart().getName()))
					&& (downStation == null || downStation.equals(c.getEnd().getName()))) {
				ls.add(c);
			}
		}
		return ls;
	}
}
