/*
 * Describes a group of coaches on one route: end stations, the first and last departure times,
 * price figures, sales counts, phone numbers, vouchers and a sale type. It is a mutable holder
 * filled through setters. A few methods derive display text from the stored stations and times.
 * Others turn int fields into flags, where only the value 1 means true, or compare the sale type
 * with a NameItem id. A static helper scans a whole list of groups for any that offer a return
 * trip.
 */
package com.norsato.chezhang.traffic;

import com.norsato.tern.NameItem;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 班次组
 */
public class CoachGroup {

    private String[] m_GroupIds;
    // 线路起点站
    private StationInRoute m_StStation;
    // 线路终点站
    private StationInRoute m_EdStation;
    // 最早发车时刻
    private Date m_FirstDepart;
    // 最晚发车时刻
    private Date m_LastDepart;
    // 路线组编号
    private String m_RouteGroup;

    /**
     * 最低价格
     */
    private double m_MinPrice;
    /**
     * Upper end of the price range whose lower end is m_MinPrice.
     */
    private double m_MaxPrice;
    /**
     * 车票售价
     */
    private double m_SalePrice;
    /**
     * 粉丝票价
     */
    private double m_FansPrice;
    /**
     * 线路评价
     */
    private String m_Reputation;
    /**
     * 售票数量
     */
    private int m_SaleAmount;
    /**
     * 有多少班次
     */
    private int m_CoachNum;
    /**
     * 订票电话
     */
    private String[] m_BookPhones;

    private String[] m_ServePhones;
    /**
     * 是否有返程班次
     */
    private int m_HasReverse;
    /**
     * 是否粉丝
     */
    private int m_IsFans;
    private int m_RemainNumber;
    private double m_FullPrice;
    private double m_FavourPrice;


    /**
     * Two separate voucher amounts, each set and read on its own; nothing here adds them up.
     */
    private double m_XqVoucher;
    private double m_PromoVoucher;

    private String m_DepartCaption;
    private int m_Refund;
    private String[] m_RouteIds;
    private String m_Route;

    // 班次售票类型 在线：0  预定：1 订购：8
    private int m_SaleType;
    public static final NameItem SALE_TYPE_ONLINE = new NameItem("在线", 0);
    public static final NameItem SALE_TYPE_BOOK = new NameItem("预订", 1);
    public static final NameItem SALE_TYPE_NONE = new NameItem("不可售", 2);
    /**
     * 1 << 3 is 8. The ids 0, 1, 2, 4 and 8 are all distinct, and isType compares with ==, so a
     * stored sale type holding combined bits, such as 9, matches none of them.
     */
    public static final NameItem SALE_TYPE_ORDER = new NameItem("订购", 1 << 3);

    /**
     * Shares its display name with SALE_TYPE_NONE but has id 4, so only the id tells the two
     * apart.
     */
    public static final NameItem SALE_TYPE_RESERVE = new NameItem("不可售", 4);
    private String m_VoucherMsg;

    /**
     * Every field starts as null or 0 until its setter is called.
     */
    public CoachGroup() {
    }

    public StationInRoute getStStation() {
        return m_StStation;
    }

    public void setStStation(StationInRoute stStation) {
        m_StStation = stStation;
    }

    public int getRemainNumber() {
        return m_RemainNumber;
    }

    public void setRemainNumber(int remainNumber) {
        m_RemainNumber = remainNumber;
    }

    public StationInRoute getEdStation() {
        return m_EdStation;
    }

    public void setEdStation(StationInRoute edStation) {
        m_EdStation = edStation;
    }

    public Date getFirstDepart() {
        return m_FirstDepart;
    }

    public void setFirstDepart(Date departTime) {
        m_FirstDepart = departTime;
    }

    public Date getLastDepart() {
        return m_LastDepart;
    }

    public void setLastDepart(Date departTime) {
        m_LastDepart = departTime;
    }

    public String getRouteGroup() {
        return m_RouteGroup;
    }

    public void setRouteGroup(String routeGroup) {
        this.m_RouteGroup = routeGroup;
    }

    public double getSalePrice() {
        return m_SalePrice;
    }

    public void setSalePrice(double salePrice) {
        m_SalePrice = salePrice;
    }

    public double getFansPrice() {
        return m_FansPrice;
    }

    public void setFansPrice(double fansPrice) {
        m_FansPrice = fansPrice;
    }

    public String getReputation() {
        return m_Reputation;
    }

    public void setReputation(String reputation) {
        m_Reputation = reputation;
    }

    public int getSaleAmount() {
        return m_SaleAmount;
    }

    public void setSaleAmount(int saleAmount) {
        m_SaleAmount = saleAmount;
    }

    public int getCoachNum() {
        return m_CoachNum;
    }

    public void setCoachNum(int coachNum) {
        m_CoachNum = coachNum;
    }

    public void setRefund(int refund) {
        m_Refund = refund;
    }

    public int getRefund() {
        return m_Refund;
    }

    public double getMaxPrice() {
        return m_MaxPrice;
    }

    public void setMaxPrice(double maxPrice) {
        this.m_MaxPrice = maxPrice;
    }

    public double getMinPrice() {
        return m_MinPrice;
    }

    public void setMinPrice(double minPrice) {
        this.m_MinPrice = minPrice;
    }

    /**
     * Both stations must be set: a null start or end station throws NullPointerException. With
     * station names A and B, the result is 'A→B'.
     */
    public String getSubject() {
        StringBuilder sb = new StringBuilder();
        sb.append(m_StStation.getName()).append("→").append(m_EdStation.getName());
        return sb.toString();
    }

    public int getSaleType() {
        return m_SaleType;
    }

    public void setSaleType(int saleType) {
        m_SaleType = saleType;
    }

    public void setBookPhones(String[] bookPhones) {
        m_BookPhones = bookPhones;
    }

    public String[] getBookPhones() {
        return m_BookPhones;
    }

    /**
     * Example: if formatShortTime gives '07:00' for the first departure and '18:30' for the last,
     * and a caption is set, the result is '07:00-18:30(caption)'. before() is strict, so equal
     * times, a missing last time, or a last time earlier than the first show only '07:00'. Without
     * a first departure, only the caption part or an empty string remains.
     */
    public String getSchudle() {
        StringBuilder sb = new StringBuilder();
        if (m_FirstDepart != null) {
            sb.append(PageHelp.formatShortTime(m_FirstDepart));
        }
        if (m_FirstDepart != null && m_LastDepart != null && m_FirstDepart.before(m_LastDepart)) {
            sb.append("-").append(PageHelp.formatShortTime(m_LastDepart));
        }
        if (!Misc.isEmpty(m_DepartCaption)) {
            sb.append("(").append(m_DepartCaption).append(")");
        }
        return sb.toString();
    }

    public void setRoute(String route) {
        m_Route = route;
    }

    public String getRoute() {
        return m_Route;
    }

    /**
     * A null item never matches, even when m_SaleType is 0.
     */
    public boolean isType(NameItem ni) {
        return ni != null && m_SaleType == ni.id;
    }

    public String[] getRouteIds() {
        return m_RouteIds;
    }

    public void setRouteIds(String[] rids) {
        m_RouteIds = rids;
    }

    public void setHasReverse(int hasReverse) {
        this.m_HasReverse = hasReverse;
    }

    public int getHasReverse() {
        return m_HasReverse;
    }

    /**
     * Only exactly 1 counts; 0, 2 or -1 all give false.
     */
    public boolean hasReverse() {
        return 1 == m_HasReverse;
    }

    /**
     * A null or empty list gives false, and null entries are skipped. The scan stops at the first
     * group whose hasReverse is true.
     */
    public static boolean hasReverseCoaches(List<CoachGroup> groups) {
        boolean has = false;
        if (groups == null || groups.size() == 0) return has;
        Iterator<CoachGroup> iterator = groups.iterator();
        while (iterator.hasNext()) {
            CoachGroup cg = iterator.next();
            if (cg != null && cg.hasReverse()) {
                has = true;
                break;
            }
        }
        return has;
    }

    public String[] getServePhones() {
        return m_ServePhones;
    }

    public void setServePhones(String[] servePhones) {
        this.m_ServePhones = servePhones;
    }

    public String[] getGroupIds() {
        return m_GroupIds;
    }

    public void setGroupIds(String[] groupIds) {
        this.m_GroupIds = groupIds;
    }

    public double getPromoVoucher() {
        return m_PromoVoucher;
    }

    public void setPromoVoucher(double voucher) {
        m_PromoVoucher = voucher;
    }

    public double getXqVoucher() {
        return m_XqVoucher;
    }

    public void setXqVoucher(double voucher) {
        m_XqVoucher = voucher;
    }

    public void setIsFans(int isFans) {
        this.m_IsFans = isFans;
    }

    public int getIsFans() {
        return m_IsFans;
    }

    /**
     * Same rule as hasReverse: only the value 1 counts as a fan.
     */
    public boolean isFans() {
        return 1 == m_IsFans;
    }

    public double getFullPrice() {
        return m_FullPrice;
    }

    public void setFullPrice(double fullPrice) {
        this.m_FullPrice = fullPrice;
    }

    public double getFavourPrice() {
        return m_FavourPrice;
    }

    public void setFavourPrice(double favourPrice) {
        this.m_FavourPrice = favourPrice;
    }

    public void setDepartCaption(String caption) {
        this.m_DepartCaption = caption;
    }

    public String getDepartCaption() {
        return m_DepartCaption;
    }

    public void setVoucherMsg(String msg) {
        this.m_VoucherMsg = msg;
    }

    public String getVoucherMsg() {
        return m_VoucherMsg;
    }
}
