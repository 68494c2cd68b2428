package com.norsato.chezhang.ui.model;

import java.io.Serializable;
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

	public int filter = FILTER_NONE;
	public String upStation;
	public String downStation;

	// 可选的上、下车站，null 时筛选页不列出车站
	private List<String> m_UpStations;
	private List<String> m_DownStations;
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
		return filter == FILTER_NONE && upStation == null && downStation == null
				&& m_DepartStartTime == null && m_DepartEndTime == null;
	}
}
