/*
 * Defines fixed route categories and enrollment states as label-plus-id constants, grouped into
 * arrays for iteration. An instance is a mutable holder pairing a category id with a list of
 * plans; both fields are public, so callers may set them through the setters or directly.
 */
package com.norsato.chezhang.traffic;

import com.norsato.tern.InsuranceType;

import java.util.List;

/**
 * 行程类别
 */
public final class PlanCategory {
	public static final InsuranceType KIND_ONE = new InsuranceType(
			"可购票的线路", 1); // 类别一 可购票的线路

	public static final InsuranceType KIND_TWO = new InsuranceType(
			"销量最高的线路", 2); // 类别二 销量最高的线路

	public static final InsuranceType KIND_THREE = new InsuranceType("促销中的线路",
			3); // 类别三 促销中的线路

	public static final InsuranceType KIND_FOUR = new InsuranceType("评分最高的线路",
			4); // 类别四 评分最高的线路

	public static final InsuranceType KIND_FIVE = new InsuranceType(
			"出发点离我最近的线路", 5); // 类别五 出发点离我最近的线路

	public static final InsuranceType KIND_SIX = new InsuranceType("用户推荐的线路",
			6); // 类别六 用户推荐的线路

	public static final InsuranceType KIND_SEVEN = new InsuranceType(
			"车长招募中的线路", 7); // 类别七 车长招募中的线路

	public static final InsuranceType KIND_EIGHT = new InsuranceType("具体行程",
			8); // 类别八 具体行程

	public static final InsuranceType KIND_NINE = new InsuranceType("其他", 9); // 类别九
																				// 其他

	public static final InsuranceType KIND_TEN = new InsuranceType("", 10); // 类别十

	public static final InsuranceType KIND_SIXTEEN = new InsuranceType("可购票线路",
			16); // 类别十六 可购票线路

	public static final InsuranceType KIND_SEVENTEEN = new InsuranceType(
			"可订票线路", 17); // 类别十七 可订票线路

	public static final InsuranceType KIND_EIGHTEEN = new InsuranceType("推荐线路",
			18); // 类别十八 推荐线路

	/**
	 * Shares id 18 with KIND_EIGHTEEN under a different label, so matching by id alone cannot tell
	 * the two apart.
	 */
	public static final InsuranceType KIND_EIGHTEEN_B = new InsuranceType("乘车方案",
			18); // 类别十八 乘车方案

	public static final InsuranceType KIND_ELEVEN = new InsuranceType("优秀车长榜",
			11); // 类别十一 优秀车长榜

	public static final InsuranceType KIND_TWELVE = new InsuranceType("活跃线路榜",
			12); // 类别十二 活跃线路榜

	public static final InsuranceType KIND_THIRTEEN = new InsuranceType("热门招募",
			13); // 类别十三 热门招募

	/**
	 * Lists the categories with ids 16 to 18 and includes both id-18 entries, so code looping over
	 * it meets id 18 twice; none of these four appear in ALL_KINDS.
	 */
	public static final InsuranceType[] BOOKABLE_KINDS = { KIND_SIXTEEN,
			KIND_SEVENTEEN, KIND_EIGHTEEN ,KIND_EIGHTEEN_B}; // 类别十六至十八

	/**
	 * Enrollment states form a separate set whose ids 1 and 2 overlap those of KIND_ONE and
	 * KIND_TWO, so an id alone does not say which set it came from.
	 */
	public static final InsuranceType ENROLL_ONE = new InsuranceType("招募中", 1); // 招募状态一
																				// 招募中

	public static final InsuranceType ENROLL_TWO = new InsuranceType("已招募", 2); // 招募状态二
																				// 已招募

	public static final InsuranceType[] ALL_KINDS = { KIND_ONE, KIND_TWO,
			KIND_THREE, KIND_FOUR, KIND_FIVE, KIND_SIX, KIND_SEVEN, KIND_EIGHT,
			KIND_NINE, KIND_ELEVEN, KIND_TWELVE, KIND_THIRTEEN, KIND_TEN };

	/**
	 * Expected to hold the id of one of the constants above; nothing here checks that.
	 */
	public int type; // 类型
	/**
	 * Raw List, so the element type is not enforced.
	 */
	public List plans; // 计划

	/**
	 * 设置类型
	 */
	public final void setType(int type) {
		this.type = type;
	}

	/**
	 * 设置列表
	 */
	public final void setPlans(List plans) {
		this.plans = plans;
	}
}
