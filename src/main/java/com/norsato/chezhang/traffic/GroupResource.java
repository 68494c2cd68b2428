/*
 * Defines the NameItem constants that label result groups and holds one group's type id and object
 * list. getGroupName resolves m_Type against TYPE_ALL only, so an id taken from a GROUP_* constant
 * is looked up among the TYPE_* entries.
 */
package com.norsato.chezhang.traffic;

import com.norsato.tern.NameItem;
import com.norsato.tern.Persistent;

import java.util.List;

public class GroupResource {
	public static final NameItem TYPE_NORMAL = new NameItem("可购票的线路", 1);
	public static final NameItem TYPE_SALE_HIGHEST = new NameItem("销量最高的线路", 2);
	public static final NameItem TYPE_ONSALE = new NameItem("促销中的线路", 3);
	public static final NameItem TYPE_SCORE_HIGHEST = new NameItem("评分最高的线路", 4);
	public static final NameItem TYPE_NEAREST = new NameItem("出发点离我最近的线路", 5);
	public static final NameItem TYPE_RECOMMEND = new NameItem("用户推荐的线路", 6);
	public static final NameItem TYPE_NOBOSS = new NameItem("车长招募中的线路", 7);
	public static final NameItem TYPE_DETAILPLAN = new NameItem("具体行程", 8);
	public static final NameItem TYPE_OTHER = new NameItem("其他", 9);
	public static final NameItem TYPE_NONE = new NameItem("", 10);

	public static final NameItem TYPE_ROUTE_EXCEL = new NameItem("优秀车长榜", 11);
	public static final NameItem TYPE_ROUTE_ACTIVIE = new NameItem("活跃线路榜", 12);
	public static final NameItem TYPE_ROUTE_HOT = new NameItem("热门招募", 13);

	// 分组
	public static final NameItem GROUP_CAN_BUY = new NameItem("可购票线路", 16);
	public static final NameItem GROUP_CAN_SALE = new NameItem("可订票线路", 17);
	public static final NameItem GROUP_RECOMMEND = new NameItem("推荐线路", 18);
	public static final NameItem GROUP_PLAN = new NameItem("乘车方案", 18);

	public static final NameItem[] GROUP_ALL = new NameItem[] { GROUP_CAN_BUY, GROUP_CAN_SALE, GROUP_RECOMMEND, GROUP_PLAN };

	/**
	 * GROUP_RECRUIT and GROUP_HAS_RECRUIT belong to neither GROUP_ALL nor TYPE_ALL, so
	 * getGroupName never returns their names.
	 */
	public static final NameItem GROUP_RECRUIT = new NameItem("招募中", 1);
	public static final NameItem GROUP_HAS_RECRUIT = new NameItem("已招募", 2);


	/**
	 * TYPE_NONE is listed last although its id 10 is below ids 11 to 13; array order here is list
	 * order, not id order.
	 */
	public static final NameItem[] TYPE_ALL = { TYPE_NORMAL, TYPE_SALE_HIGHEST, TYPE_ONSALE, TYPE_SCORE_HIGHEST, TYPE_NEAREST, TYPE_RECOMMEND, TYPE_NOBOSS,
			TYPE_DETAILPLAN, TYPE_OTHER, TYPE_ROUTE_EXCEL, TYPE_ROUTE_ACTIVIE, TYPE_ROUTE_HOT, TYPE_NONE };

	public int m_Type;

	public List<?> m_ObjList;

	public void setType(int m) {
		this.m_Type = m;
	}

	public int getType() {
		return m_Type;
	}

	/**
	 * Accepts only a List<Persistent> while the field and getter are wildcard-typed, so callers
	 * read elements back as Object.
	 */
	public void setObjList(List<Persistent> m) {
		this.m_ObjList = m;
	}

	public List<?> getObjList() {
		return m_ObjList;
	}

	/**
	 * Returns the matching TYPE_* name, e.g. m_Type 5 gives "出发点离我最近的线路"; an id not in TYPE_ALL
	 * such as 16, where findById returns null, yields "其他", the same text TYPE_OTHER carries.
	 */
	public String getGroupName() {
		NameItem ni = NameItem.findById(m_Type, TYPE_ALL);
		return ni == null ? "其他" : ni.name;
	}
}
