/*
 * Models a route with its endpoints, pricing, timing, contact and promotion fields, and reaches
 * TrafficDi with the persistence id's remote id for vehicles, comments and feedback. Vehicles are
 * cached in m_Vehicles, while comments and feedback go to the data interface on every call. The
 * fan-price and favour-voucher fields start at -2, so loadFansPromoNeeded reports true until
 * either is set to -1 or above, and the int flags for booking, sale and fan status count as true
 * only when equal to 1.
 */
package com.norsato.chezhang.traffic;

import com.norsato.chezhang.sns.Comment;
import com.norsato.chezhang.traffic.di.TrafficDi;
import com.norsato.tern.ext.AbstractPersistent;

import java.util.Date;
import java.util.List;

// 线路
public class Route extends AbstractPersistent<TrafficDi> {

	private String m_RouteName;
	private StationInRoute m_StStation;
	private StationInRoute m_EndStation;
	private int m_Mileage;

	private int m_MaxTimeCost;
	private int m_MinTimeCost;
	private double m_Grade;

	private double m_MinPrice;
	private double m_MaxPrice;

	private String[] m_Tags;
	private String[] m_StopStations;
	private String m_Description;
	private String[] m_Operators;

	private int m_Total;
	private Date m_Timestamp;

	private String[] m_Phones;// 线路车长联系电话

	private List<CommunityVehicle> m_Vehicles;

	private String m_ShareImage; // 分享图片
	private String m_XianQuan; // 线权图片

	private int m_CanBook; // 是否可订票
	private int m_CanSale; // 是否可购票
	private int m_Score; // 线路分数

	public Route(TrafficDi di, String id) {
		super(di, id);
	}

	public Route(TrafficDi di) {
		super(di);
	}

	public String getRouteName() {
		return m_RouteName;
	}

	public void setRouteName(String rn) {
		m_RouteName = rn;
	}

	public StationInRoute getStStation() {
		return m_StStation;
	}

	public void setStStation(StationInRoute s) {
		m_StStation = s;
	}

	public StationInRoute getEndStation() {
		return m_EndStation;
	}

	public void setEndStation(StationInRoute s) {
		m_EndStation = s;
	}

	public int getMileage() {
		return m_Mileage;
	}

	public void setMileage(int mi) {
		m_Mileage = mi;
	}

	public int getMaxTimeCost() {
		return m_MaxTimeCost;
	}

	public void setMaxTimeCost(int tc) {
		m_MaxTimeCost = tc;
	}

	public int getMinTimeCost() {
		return m_MinTimeCost;
	}

	public void setMinTimeCost(int tc) {
		m_MinTimeCost = tc;
	}

	public double getGrade() {
		return m_Grade;
	}

	public void setGrade(double g) {
		m_Grade = g;
	}

	/**
	 * Substitutes a fresh empty array for null so callers can iterate without a check; getTags and
	 * getOperators give no such guarantee.
	 */
	public String[] getStopStations() {
		return m_StopStations == null ? new String[0] : m_StopStations;
	}

	public void setStopStations(String[] ss) {
		m_StopStations = ss;
	}

	public String[] getTags() {
		return m_Tags;
	}

	public void setTags(String[] s) {
		m_Tags = s;
	}

	public String getDescription() {
		return m_Description;
	}

	public void setDescription(String s) {
		m_Description = s;
	}

	public int getTotal() {
		return m_Total;
	}

	public void setTotal(int t) {
		m_Total = t;
	}

	public String[] getOperators() {
		return m_Operators;
	}

	public void setOperators(String[] os) {
		m_Operators = os;
	}

	/**
	 * The timestamp is set to now before the base class's markPersistent and markUpdate run.
	 */
	public void markTimestamp() {
		m_Timestamp = new Date();
		markPersistent();
		markUpdate();
	}

	public void setMaxPrice(double m) {
		m_MaxPrice = m;
	}

	public double getMaxPrice() {
		return m_MaxPrice;
	}

	public void setMinPrice(double m) {
		m_MinPrice = m;
	}

	public double getMinPrice() {
		return m_MinPrice;
	}

	public void setPhones(String[] s) {
		m_Phones = s;
	}

	/**
	 * Same null-to-empty substitution as getStopStations.
	 */
	public String[] getPhones() {
		return m_Phones == null ? new String[0] : m_Phones;
	}

	public void setTimestamp(Date d) {
		m_Timestamp = d;
	}

	public Date getTimestamp() {
		return m_Timestamp;
	}

	/**
	 * With userCache false the list is always refetched; with true, a cached list is reused only
	 * when non-empty, so a route with no vehicles queries TrafficDi on every call.
	 */
	public List<CommunityVehicle> loadVehicle(boolean userCache) {
		if (!userCache || m_Vehicles == null || m_Vehicles.size() <= 0) {
			m_Vehicles = ((TrafficDi) getPersistenceDi()).loadRouteVehicles(getPersistenceId().getRemoteId());
		}
		return m_Vehicles;
	}

	public void setCanSale(int c) {
		this.m_CanSale = c;
	}

	public int getCanSale() {
		return this.m_CanSale;
	}

	public void setCanBook(int c) {
		this.m_CanBook = c;
	}

	public int getCanBook() {
		return this.m_CanBook;
	}

	public void setScore(int s) {
		this.m_Score = s;
	}

	public int getScore() {
		return m_Score;
	}

	public void setShareImage(String m_shareimage) {
		this.m_ShareImage = m_shareimage;
	}

	public String getShareImage() {
		return m_ShareImage;
	}

	public void setXianQuan(String x) {
		m_XianQuan = x;
	}

	public String getXianQuan() {
		return m_XianQuan;
	}

	/**
	 * Only the value 1 counts as bookable; 0, 2 or negative values all read false.
	 */
	public boolean isCanBook() {
		return 1 == m_CanBook;
	}

	public boolean isCanSale() {
		return 1 == m_CanSale;
	}

	public boolean routeMsgFeedback(final String content) {
		return getPersistenceDi().routeMsgFeedback(getPersistenceId().getRemoteId(), content);
	}

	/**
	 * Uncached: each call asks TrafficDi for that page of comments using this route's remote id.
	 */
	public List<Comment> getComments(int page) {
		return ((TrafficDi) getPersistenceDi()).loadComments(getPersistenceId().getRemoteId(), page);
	}

	private int m_IsFans; // 是否是我的车长粉丝

	/**
	 * Starts at 0, unlike the two -2 defaults below, and plays no part in loadFansPromoNeeded.
	 */
	private double m_XqVoucher; // 默认的线权优惠金额

	/**
	 * -2 lies below the -1 threshold checked in loadFansPromoNeeded.
	 */
	private double m_FansPrice = -2; // 针对车长粉丝的订单价格

	private double m_FavourVoucher = -2; // 车长参与活动优惠券金额

	public int getIsFans() {
		return m_IsFans;
	}

	public void setIsFans(int i) {
		this.m_IsFans = i;
	}

	public boolean isFans() {
		return 1 == m_IsFans;
	}

	public double getXqVoucher() {
		return m_XqVoucher;
	}

	public void setXqVoucher(final double p) {
		this.m_XqVoucher = p;
	}

	public double getFansPrice() {
		return m_FansPrice;
	}

	public void setFansPrice(final double p) {
		this.m_FansPrice = p;
	}

	public double getFavourVoucher() {
		return m_FavourVoucher;
	}

	public void setFavourVoucher(final double p) {
		this.m_FavourVoucher = p;
	}

	/**
	 * True only while both values are below -1; e.g. after setFansPrice(0) with the voucher still
	 * at -2, the result is false.
	 */
	public boolean loadFansPromoNeeded() {
		return m_FavourVoucher < -1 && m_FansPrice < -1;
	}

	// 优惠购票人数
	private int m_RemainNumber;
	// 已使用人数
	private int m_RemainVoucherNumber;

	public int getRemainNumber() {
		return m_RemainNumber;
	}

	public void setRemainNumber(int m) {
		this.m_RemainNumber = m;
	}

	public int getRemainVoucherNumber() {
		return m_RemainVoucherNumber;
	}

	public void setRemainVoucherNumber(int m) {
		this.m_RemainVoucherNumber = m;
	}
}
