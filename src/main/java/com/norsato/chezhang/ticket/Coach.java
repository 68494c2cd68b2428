/*
 * A persistent bus-run record built on AbstractPersistent with a TicketDi, made mostly of plain
 * getter and setter pairs for route, stations, timing, ticket counts, several prices and integer
 * flags. Most yes/no fields are ints read through is* and has* methods that test for exactly 1,
 * and the sale flags are a bit set tested by hasFlag. getPayPrice derives the price to charge by
 * choosing one of three prices, and getCoachSubject builds a display title. The DI given to the
 * constructor is used to look up the route group and reverse-direction coaches, and SORT_DATE
 * orders coaches by departure time.
 */
package com.norsato.chezhang.ticket;

import com.norsato.chezhang.sns.RouteGroup;
import com.norsato.chezhang.ticket.di.TicketDi;
import com.norsato.chezhang.traffic.StationInRoute;
import com.norsato.tern.ext.AbstractPersistent;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class Coach extends AbstractPersistent<TicketDi> {

    /**
     * Provider name constants; NAME_ALL below collects every one of these ten constants, in a
     * different order from their declarations.
     */
    public static final String NAME_JCKX = "机场快线";
    public static final String NAME_LHSP = "莲花山港";
    public static final String NAME_PANYU = "番禺客运站";
    public static final String NAME_ZHQYY = "肇庆粤运";
    public static final String NAME_ZGT = "中港通";
    public static final String NAME_TEJIA = "特价票";

    public static final String NAME_96900 = "96900";

    public static final String NAME_PLATFORM = "PMP供应商";

    public static final String NAME_INTER = "内部数据处理";

    public static final String NAME_96900QR = "广交e二维码";


    /**
     * Holds all ten NAME_ constants, so code that walks this array sees NAME_96900 first and
     * NAME_96900QR last.
     */
    public static final String[] NAME_ALL = {NAME_96900, NAME_LHSP, NAME_PANYU,
            NAME_TEJIA, NAME_ZGT,  NAME_ZHQYY,NAME_JCKX,
            NAME_PLATFORM, NAME_INTER,NAME_96900QR };

    /**
     * Used as the title by getCoachSubject when either station is missing, and stays null if never
     * set.
     */
    private String m_CoachName;

    public String getCoachName() {
        return m_CoachName;
    }

    public void setCoachName(String name) {
        m_CoachName = name;
    }

    // 班次序号
    private String m_CoachNumber;
    public String getCoachNumber() {
        return m_CoachNumber;
    }

    public void setCoachNumber(String number) {
        m_CoachNumber = number;
    }

    // 剩余票数
    private int m_RemainNumber;
    public int getRemainNumber() {
        return m_RemainNumber;
    }

    public void setRemainNumber(int number) {
        m_RemainNumber = number;
    }

    // 售出价格
    private double m_SalePrice;
    public double getSalePrice() {
        return m_SalePrice;
    }

    public void setSalePrice(double price) {
        m_SalePrice = price;
    }

    // 出发时间
    private Date m_DepartTime;
    public Date getDepartTime() {
        return m_DepartTime;
    }


    public void setDepartTime(Date time) {
        m_DepartTime = time;
    }

    private String m_BusType;
    public String getBusType() {
        return m_BusType;
    }

    public void setBusType(String type) {
        m_BusType = type;
    }

    private String m_Route;
    public String getRoute() {
        return m_Route;
    }

    public void setRoute(String route) {
        m_Route = route;
    }

    // 是否可购票
    private int m_CanBuy;
    public int getCanBuy() {
        return m_CanBuy;
    }


    public void setCanBuy(int number) {
        m_CanBuy = number;
    }

    // 现券余量
    private int m_VoucherRemainder;
    /**
     * Reads m_VoucherRemainder, the value written by setRemainder; the two accessor names differ,
     * so search for both when tracing the voucher count.
     */
    public int getrRemainder() {
        return m_VoucherRemainder;
    }

    public void setRemainder(int remainder) {
        m_VoucherRemainder = remainder;
    }

    // 现券金额
    private double m_XqVoucher;
    // 满现
    private double m_PromoVoucher;

    // 取票方式
    private String m_GetTicketWay;
    public String getGetTicketWay() {
        return m_GetTicketWay;
    }

    public void setGetTicketWay(String getTicketWay) {
        m_GetTicketWay = getTicketWay;
    }

    private String m_RefoundWay;
    public String getRefoundWay() {
        return m_RefoundWay;
    }

    public void setRefoundWay(String refoundWay) {
        m_RefoundWay = refoundWay;
    }

    /**
     * Orders coaches by ascending departure time: 08:00 against 09:30 gives -1, and equal times
     * give 0. Both coaches must have a departure time set, because a null from getDepartTime
     * throws NullPointerException at before().
     */
    public static Comparator<Coach> SORT_DATE = new Comparator<Coach>() {
        @Override
        public int compare(final Coach o1, final Coach o2) {
            if (o1.getDepartTime().before(o2.getDepartTime())) {
                return -1;
            } else if (o2.getDepartTime().before(o1.getDepartTime())) {
                return 1;
            } else {
                return 0;
            }
        }
    };

    /**
     * The TicketDi passed here is the type parameter of AbstractPersistent, which is why
     * getPersistenceDi() offers getRoute and listReverseCoaches below.
     */
    public Coach(TicketDi di, String uuid) {
        super(di, uuid);
    }

    /**
     * Only the exact value 1 counts as buyable, so 0, 2 or any other number returns false. Every
     * other is* and has* flag reader in this class uses the same exactly-1 test.
     */
    public boolean isCanBuy() {
        return 1 == m_CanBuy ? true : false;
    }

    /**
     * Resolves the m_Route id string to a RouteGroup through the DI on each call, with nothing
     * cached here. If no route was set, null is passed to getRoute.
     */
    public RouteGroup getRouteObject() {
        return getPersistenceDi().getRoute(m_Route);
    }

    /**
     * Calls the base class's markPersistent and then markUpdate, in that order, as a single step.
     */
    public void markTimestamp() {
        markPersistent();
        markUpdate();
    }

    // 状态
    private int m_State;

    public int getState() {
        return m_State;
    }

    public void setState(int st) {
        m_State = st;
    }

    /**
     * The start and end stations feed getCoachSubject and CoachSearchParams(Coach, Date). That
     * constructor calls getStart() and getEnd() without null checks, so both must be set before it
     * is used.
     */
    private StationInRoute m_Start;

    public StationInRoute getStart() {
        return m_Start;
    }

    public void setStart(StationInRoute sir) {
        m_Start = sir;
    }

    private StationInRoute m_End;

    public StationInRoute getEnd() {
        return m_End;
    }

    public void setEnd(StationInRoute sir) {
        m_End = sir;
    }

    private int m_Mileage;

    public int getMileage() {
        return m_Mileage;
    }

    public void setMileage(int m) {
        m_Mileage = m;
    }

    private int m_TimeCost;

    public int getTimeCost() {
        return m_TimeCost;
    }

    public void setTimeCost(int cost) {
        m_TimeCost = cost;
    }

    /**
     * Builds "start→end" from the two station names only when both stations are set, so stations
     * named A and B give "A→B". If either is null it falls back to m_CoachName, which can itself
     * be null.
     */
    public String getCoachSubject() {
        String ret = null;
        if (m_Start != null && m_End != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(m_Start.getName()).append("→").append(m_End.getName());
            ret = sb.toString();
        } else {
            ret = m_CoachName;
        }
        return ret;
    }

    // 返现优惠金额
    private double m_FansPrice;

    public double getFansPrice() {
        return m_FansPrice;
    }

    public void setFansPrice(double price) {
        m_FansPrice = price;
    }

    // 是否有评价 0：否 1：有
    private int m_HasReputation;

    public int getHasReputation() {
        return m_HasReputation;
    }

    public void setHasReputation(int reuputation) {
        m_HasReputation = reuputation;
    }

    // 是否有反向票 0：否 1：有
    private int m_HasReverse;

    // 是否可折扣
    private int m_IsMutil;

    public int getHasReverse() {
        return m_HasReverse;
    }

    public void setHasReverse(int hasReuputation) {
        m_HasReverse = hasReuputation;
    }

    public int getIsMutil() {
        return m_IsMutil;
    }

    public void setIsMutil(int hasReuputation) {
        m_IsMutil = hasReuputation;
    }

    public boolean isMutil() {
        return 1 == m_IsMutil ? true : false;
    }

    public boolean hasReverse() {
        return 1 == m_HasReverse ? true : false;
    }

    /**
     * Package-private: asks the DI for reverse-direction coaches using this coach's remote id and
     * the given date. The hasReverse() flag is separate and is not checked here.
     */
    List<Coach> getReverseCoaches(Date date) {
        return getPersistenceDi().listReverseCoaches(
                getPersistenceId().getRemoteId(), date);
    }

    /**
     * Plain station names kept apart from m_Start and m_End. getCoachSubject does not read them,
     * so setting them leaves that title unchanged.
     */
    private String m_StartName;
    private String m_EndName;

    public String getStartName() {
        return m_StartName;
    }

    public void setStartName(String name) {
        m_StartName = name;
    }

    public String getEndName() {
        return m_EndName;
    }

    public void setEndName(String name) {
        m_EndName = name;
    }

    /**
     * m_PromoVoucher and m_XqVoucher are declared near m_VoucherRemainder above. These accessors
     * only read and write them, and getPayPrice does not use either.
     */
    public double getPromoVoucher() {
        return m_PromoVoucher;
    }

    public void setPromoVoucher(final double promoVoucher) {
        m_PromoVoucher = promoVoucher;
    }

    public double getXqVoucher() {
        return m_XqVoucher;
    }

    public void setXqVoucher(final double xqVoucher) {
        m_XqVoucher = xqVoucher;
    }

    // 发车流向
    private String m_FlowDepart;
    public String getFlowDepart() {
        return m_FlowDepart;
    }
    public void setFlowDepart(String flowDepart) {
        m_FlowDepart = flowDepart;
    }

    private int m_IsFans;

    public void setIsFans(int isFans) {
        m_IsFans = isFans;
    }

    public int getIsFans() {
        return m_IsFans;
    }

    public boolean isFans() {
        return 1 == m_IsFans;
    }

    // 是否特价活动
    private int m_IsTejia;

    public int getIsTejia() {
        return m_IsTejia;
    }

    public boolean isTejia() {
        return 1 == m_IsTejia;
    }

    public void setIsTejia(final int isTejia) {
        m_IsTejia = isTejia;
    }

    // 特价
    private double m_FavourPrice;

    public double getFavourPrice() {
        return m_FavourPrice;
    }

    public void setFavourPrice(double price) {
        m_FavourPrice = price;
    }

    // 全价
    private double m_FullPrice;

    public void setFullPrice(double price) {
        m_FullPrice = price;
    }

    public double getFullPrice() {
        return m_FullPrice;
    }

    /**
     * Picks the price to charge: the favour price when isTejia(), otherwise the fans price when
     * isFans(), otherwise the sale price. With favour 30, fans 35 and sale 40, IsTejia 1 gives 30
     * even when IsFans is 1; IsTejia 0 with IsFans 1 gives 35; both 0 gives 40. m_FullPrice and
     * m_CashFee never take part.
     */
    public double getPayPrice() {
        return isTejia() ? m_FavourPrice : isFans() ? m_FansPrice
                : m_SalePrice;
    }

    private String m_VoucherMsg;

    public void setVoucherMsg(String voucherMsg) {
        m_VoucherMsg = voucherMsg;
    }

    public String getVoucherMsg() {
        return m_VoucherMsg;
    }

    private String m_XianQuan;

    public void setXianQuan(String xianQuan) {
        m_XianQuan = xianQuan;
    }

    public String getXianQuan() {
        return m_XianQuan;
    }

    private String m_RouteDesc;

    public String getRouteDesc() {
        return m_RouteDesc;
    }

    public void setRouteDesc(String desc) {
        m_RouteDesc = desc;
    }

    /**
     * 车票抬头
     */
    private String m_CoachTitle;

    public void setCoachTitle(String title) {
        m_CoachTitle = title;
    }

    public String getCoachTitle() {
        return m_CoachTitle;
    }

    /**
     * 返现价格
     */
    private double m_CashFee;

    public double getCashFee() {
        return m_CashFee;
    }

    public void setCashFee(double price) {
        m_CashFee = price;
    }

    // 是否关注
    private int m_IsFollow;

    public void setIsFollow(int isFollow) {
        m_IsFollow = isFollow;
    }

    public int getIsFollow() {
        return m_IsFollow;
    }

    public boolean isFollow() {
        return 1 == m_IsFollow;
    }

    /**
     * 是否可退票
     */
    private int m_IsCanReFund;

    public void setCanRefund(int iscanrefund) {
        m_IsCanReFund = iscanrefund;
    }

    // 是否可退票
    public boolean isCanRefund() {
        return 1 == m_IsCanReFund ? true : false;
    }

    public int getCanrefund() {
        return m_IsCanReFund;
    }

    // 是否可改签
    private int m_IsCanAlterTicket;

    public void setCanAlterTicket(int iscanAlterTicket) {
        m_IsCanAlterTicket = iscanAlterTicket;
    }
    public int getCanAlterTicket() {
        return m_IsCanAlterTicket;
    }
    public boolean isCanAlterTicket() {
        return 1 ==m_IsCanAlterTicket ? true:false;
    }

    // 线路所有优惠后的余票
    private int m_RemainderTicket;
    /**
     * Separate from m_RemainNumber, so setting one leaves the other unchanged.
     */
    public void setRemainderTicket(int remainderTicket) {
        m_RemainderTicket = remainderTicket;
    }
    public int getRemainderTicket() {
        return m_RemainderTicket;
    }
    // 最低价格
    private int m_MinCost;
    public void setMinCost(int mincost) {
        m_MinCost = mincost;
    }
    public int getMinCost() {
        return m_MinCost;
    }

    // 是否支持易退票
    private int m_EasyRefund;
    public void setEasyRefund(int easyRefund) {
        m_EasyRefund = easyRefund;
    }
    public boolean isEasyRefund() {
        return 1 == m_EasyRefund;
    }

    // 是否可登记免票儿童
    private int m_FreeChild;
    public void setFreeChild(int freeChild) {
        m_FreeChild = freeChild;
    }
    public boolean isFreeChild() {
        return 1 == m_FreeChild;
    }

    // 上车点、下车点是否途经站（非起终点站）
    private int m_StartThrough;
    private int m_EndThrough;
    public void setStartThrough(int through) {
        m_StartThrough = through;
    }
    public boolean isStartThrough() {
        return 1 == m_StartThrough;
    }
    public void setEndThrough(int through) {
        m_EndThrough = through;
    }
    public boolean isEndThrough() {
        return 1 == m_EndThrough;
    }

    // 乘坐的站数
    private int m_StationCount;
    public void setStationCount(int count) {
        m_StationCount = count;
    }
    public int getStationCount() {
        return m_StationCount;
    }

    /**
     * 售票方式的标志位，与 CoachGroup 的售票类型相同：1 电话预订，2 不可售，4 电话预订（有订票电话时），0 在线
     */
    private int m_SaleFlags;
    public void setSaleFlags(int flags) {
        m_SaleFlags = flags;
    }
    public int getSaleFlags() {
        return m_SaleFlags;
    }
    /**
     * A bitwise test against m_SaleFlags, so combined values work: with flags 5, hasFlag(1) and
     * hasFlag(4) are true and hasFlag(2) is false. hasFlag(0) always returns false, so the online
     * case (flags 0) needs getSaleFlags() == 0 instead.
     */
    public boolean hasFlag(int flag) {
        return (m_SaleFlags & flag) != 0;
    }

    // 订票电话
    private String[] m_BookPhones;
    /**
     * Keeps the caller's array reference as given, so a later change to that array shows through
     * getBookPhones.
     */
    public void setBookPhones(String[] phones) {
        m_BookPhones = phones;
    }
    public String[] getBookPhones() {
        return m_BookPhones;
    }

    // 班次号的备注，如"加班"
    private String m_CoachNote;
    public void setCoachNote(String note) {
        m_CoachNote = note;
    }
    public String getCoachNote() {
        return m_CoachNote;
    }

}
