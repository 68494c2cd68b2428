/*
 * Holds one trip's schedule, stations, seating, pricing and sale status as a mutable bean filled
 * through setters, and derives display text from them: getSubject joins the two station names and
 * getScheduleText builds a time range with an optional note. Status and enabled checks compare
 * stored ints against constant ids or 1, and the static anyOnSale scans a list of trips for one on
 * sale.
 */
package com.norsato.chezhang.traffic;

import com.norsato.tern.InsuranceType;
import com.norsato.tern.util.StringUtil;
import com.norsato.ui.app.AppUtil;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 行程表
 */
public final class Trip {
	/**
	 * Each status constant pairs a label with the int id that matchesStatus compares against
	 * status; the ids used are 0, 1, 2, 8 and 4.
	 */
	public static final InsuranceType STATE_ZERO = new InsuranceType("在线", 0); // 状态码0 在线
	public static final InsuranceType STATE_ONE = new InsuranceType("预订", 1); // 状态码1 预订
	public static final InsuranceType STATE_TWO = new InsuranceType("不可售", 2); // 状态码2 不可售
	public static final InsuranceType STATE_EIGHT = new InsuranceType("订购", 8); // 状态码8 订购

	/**
	 * Carries the same label as STATE_TWO under id 4, so the two can be told apart only by id.
	 */
	public static final InsuranceType STATE_FOUR = new InsuranceType("不可售", 4); // 状态码4 不可售

	private String code; // 号码
	private String alias; // 别名
	private double distance; // 距离
	private int seatCount; // 座位数
	private int minSeats; // 最小座位数
	private int maxSeats; // 最大座位数
	private double amount; // 数量
	private double highestRate;
	private double lowestRate;
	private String note; // 备注
	private StationInRoute fromStation; // 出发站点
	private StationInRoute toStation; // 目的地站点
	private Date startDate; // 出发时间
	private Date endDate; // 到达时间
	private String scheduleNote; // 排程备注
	private double fare; // 票价
	private double balance; // 余额
	private int stock; // 库存

	private String[] stops; // 设站
	private String[] days; // 日期
	private String[] times; // 班次

	/**
	 * Three separate ints: status is checked through matchesStatus, saleState only by anyOnSale,
	 * and enabledFlag only by isEnabled.
	 */
	private int status; // 状态
	private int saleState; // 销售状态
	private int enabledFlag; // 启用标志

	private double minPrice; // 最低票价
	private double maxPrice; // 最高票价
	private String label; // 标签
	private String[] tags; // 标记
	private List transfers; // 转程
	private List stations; // 车站

	/**
	 * 出发站点
	 */
	public final StationInRoute getFromStation() {
		return fromStation;
	}

	public final void setFromStation(StationInRoute fromStation) {
		this.fromStation = fromStation;
	}

	/**
	 * 设置库存
	 */
	public final void setStock(int stock) {
		this.stock = stock;
	}

	/**
	 * 到达站点
	 */

	public final StationInRoute getToStation() {
		return toStation;
	}

	/**
	 * 设置目的地站点
	 */

	public final void setToStation(StationInRoute toStation) {
		this.toStation = toStation;
	}

	/**
	 * 设置出发时间
	 */

	public final void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	/**
	 * 设置到达时间
	 */

	public final void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * 设置别名
	 */

	public final void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * 设置距离
	 */
	public final void setDistance(double distance) {
		this.distance = distance;
	}

	/**
	 * 设置数量
	 */
	public final void setAmount(double amount) {
		this.amount = amount;
	}

	/**
	 * 方案Code
	 */

	public final String getCode() {
		return code;
	}

	public final void setCode(String code) {
		this.code = code;
	}

	/**
	 * 座位数
	 */
	public final int getSeatCount() {
		return seatCount;
	}

	/**
	 * 设置座位数量
	 */
	public final void setSeatCount(int seatCount) {
		this.seatCount = seatCount;
	}

	/**
	 * 最小座位数
	 */

	public final void setMinSeats(int minSeats) {
		this.minSeats = minSeats;
	}

	/**
	 * 最大座位数
	 */

	public final void setMaxSeats(int maxSeats) {
		this.maxSeats = maxSeats;
	}

	public final double getLowestRate() {
		return lowestRate;
	}

	public final void setLowestRate(double lowestRate) {
		this.lowestRate = lowestRate;
	}

	public final double getHighestRate() {
		return highestRate;
	}

	public final void setHighestRate(double highestRate) {
		this.highestRate = highestRate;
	}

	/**
	 * 标题
	 */
	public final String getSubject() {
		// 标题为出发站→到达站
		StringBuilder sb = new StringBuilder();
		// Both stations must be set before this call, since a null fromStation or toStation throws
		// NullPointerException; stations named X and Y give "X→Y".
		sb.append(fromStation.getName()).append("→").append(toStation.getName());
		return sb.toString();
	}

	/**
	 * 设置状态
	 */
	public final void setStatus(int status) {
		this.status = status;
	}

	/**
	 * 设置一些站
	 */
	public final void setStops(String[] stops) {
		this.stops = stops;
	}

	/**
	 * 一些站
	 */
	public final String[] getStops() {
		return stops;
	}

	/**
	 * 排程文本
	 */
	public final String getScheduleText() {
		StringBuilder sb = new StringBuilder();
		// Output is built in three optional pieces (start, "-end", "(note)"), so with no start
		// date, no valid end and no note the result is an empty string.
		if (null != startDate) {
			sb.append(AppUtil.formatHourMinute(startDate));
		}
		// The end time is shown only when both dates exist and start is strictly before end; an
		// equal or earlier end, or an end without a start, is left out, e.g. if the formatter
		// yields 08:00 and 10:30 the text reads "08:00-10:30".
		if (null != startDate && null != endDate && startDate.before(endDate)) {
			sb.append("-").append(AppUtil.formatHourMinute(endDate));
		}
		// A non-empty note is wrapped in parentheses after any times, giving for example
		// "08:00(X)" when only a start and note X are set.
		if (!StringUtil.isEmpty(scheduleNote)) {
			sb.append("(").append(scheduleNote).append(")");
		}
		return sb.toString();
	}

	/**
	 * 设置备注
	 */

	public final void setNote(String note) {
		this.note = note;
	}

	/**
	 * 匹配状态
	 */

	public final boolean matchesStatus(InsuranceType type) {
		// A null type never matches; otherwise the stored status must equal the constant's id, so
		// status 8 matches STATE_EIGHT and nothing else.
		return type != null && status == type.id;
	}

	/**
	 * 返回日期数组
	 */
	public final String[] getDays() {
		return days;
	}

	/**
	 * 设置日期数组
	 */

	public final void setDays(String[] days) {
		this.days = days;
	}

	/**
	 * 设置销售状态
	 */

	public final void setSaleState(int saleState) {
		this.saleState = saleState;
	}

	/**
	 * 是否有销售状态为1的行程
	 */
	public static boolean anyOnSale(List items) {
		// A null or empty list counts as having nothing on sale.
		if (null == items || items.size() == 0) {
			return false;
		}
		Trip item; // 单个行程表
		for (Iterator it = items.iterator(); it.hasNext();) {
			// Every element must be a Trip or the cast throws ClassCastException; null elements
			// are skipped, and the scan stops at the first trip whose saleState is exactly 1.
			item = (Trip) it.next();
			if (null != item && 1 == item.saleState) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 设置班次
	 */
	public final void setTimes(String[] times) {
		this.times = times;
	}

	/**
	 * 标记组
	 */

	public final String[] getTags() {
		return tags;
	}

	public final void setTags(String[] tags) {
		this.tags = tags;
	}

	/**
	 * 设置最低价格
	 */

	public final void setMinPrice(double minPrice) {
		this.minPrice = minPrice;
	}

	/**
	 * 设置最高价格
	 */
	public final void setMaxPrice(double maxPrice) {
		this.maxPrice = maxPrice;
	}

	/**
	 * 设置启用标志
	 */

	public final void setEnabledFlag(int enabledFlag) {
		this.enabledFlag = enabledFlag;
	}

	/**
	 * 是否启用
	 */

	public final boolean isEnabled() {
		// Only a flag of exactly 1 counts as enabled, so the default 0 and any other value mean
		// disabled.
		return 1 == enabledFlag;
	}

	/**
	 * 票价
	 */
	public final double getFare() {
		return fare;
	}

	/**
	 * 设置票价
	 */

	public final void setFare(double fare) {
		this.fare = fare;
	}

	/**
	 * 设置余额
	 */

	public final void setBalance(double balance) {
		this.balance = balance;
	}

	/**
	 * 设置排程备注
	 */
	public final void setScheduleNote(String scheduleNote) {
		this.scheduleNote = scheduleNote;
	}

	/**
	 * 设置标签
	 */

	public final void setLabel(String label) {
		this.label = label;
	}

	/**
	 * 返回标签
	 */
	public final String getLabel() {
		return label;
	}

	/**
	 * 车站
	 */
	public final List getStations() {
		return stations;
	}

	/**
	 * 设置车站
	 */
	public final void setStations(List stations) {
		this.stations = stations;
	}

	/**
	 * 转程
	 */

	public final List getTransfers() {
		return transfers;
	}

	public final void setTransfers(List transfers) {
		this.transfers = transfers;
	}
}
