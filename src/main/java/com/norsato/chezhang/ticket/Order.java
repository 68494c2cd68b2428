/*
 * Models a coach-ticket order with an outbound (go) coach and an optional return (back) coach,
 * plus passengers, tickets, insurance, refund and reservation data, persisted through
 * AbstractPersistent with a TicketDi. The order's status and flags are plain ints, checked against
 * the ids of the NameItem constants or against 1. Server actions (pay, refund, cancel, alter) pass
 * the remote id from getPersistenceId() to getPersistenceDi(). markTimestamp and orderFlush save
 * the order together with its coaches. Two comparators sort order lists by departure time, and
 * getPayifno and getPayTejiaWarnifno build display text from the coach prices and ticket counts.
 */
package com.norsato.chezhang.ticket;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.norsato.chezhang.ticket.di.TicketDi;
import com.norsato.chezhang.traffic.StationInRoute;
import com.norsato.tern.NameItem;
import com.norsato.tern.ext.AbstractPersistent;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * All getters return the stored field, or an empty list for the insurance lists. The Y/N flags are
 * ints where only 1 means yes. Their boolean helpers therefore treat 0 and any other value as no.
 */
public class   Order extends AbstractPersistent<TicketDi> {
    /**
     * m_State stores the id of one of these items, not the item itself. The ids are not
     * contiguous: they run 1 to 9, then 16 to 24. They are compared with == in isState, isSuccess,
     * isWaitDealing and isWaitingPay.
     */
    public static final NameItem ORDER_STATE_NEW = new NameItem("初始订单", 1); // 初始订单状态
    public static final NameItem ORDER_STATE_SUBMITSUCC = new NameItem("提交成功", 2); // 提交成功的状态
    public static final NameItem ORDER_STATE_WAITTING = new NameItem("等待付款", 3);
    public static final NameItem ORDER_STATE_PAYSUCC = new NameItem("支付成功", 4);
    public static final NameItem ORDER_STATE_PAYFAIL = new NameItem("支付失败", 5);
    public static final NameItem ORDER_STATE_COMPLETING = new NameItem("完成中", 6);
    public static final NameItem ORDER_STATE_SUCC = new NameItem("交易完成", 7);
    public static final NameItem ORDER_STATE_CLOSE = new NameItem("关闭", 8);
    public static final NameItem ORDER_STATE_SUBMITFAIL = new NameItem("提交失败", 9); // 提交订单失败
    public static final NameItem ORDER_STATE_PAYCONFIRM = new NameItem("支付确认中", 16);
    public static final NameItem ORDER_STATE_TIMEOUT = new NameItem("已过期", 17);
    public static final NameItem ORDER_STATE_COMPLETEFAIL = new NameItem("完成失败", 18);
    public static final NameItem ORDER_STATE_RETURNED = new NameItem("已退款", 19);
    public static final NameItem ORDER_STATE_RETURNEDING = new NameItem("退款中", 20);
    public static final NameItem ORDER_STATE_CANCLEFAIL = new NameItem("取消失败", 21);
    public static final NameItem ORDER_STATE_TIMEOUTPAYSUCC = new NameItem("超时支付成功", 22);
    public static final NameItem ORDER_STATE_APPLYRETURNEDING = new NameItem("申请退款", 23);
    public static final NameItem ORDER_STATE_CHANGERED = new NameItem("已改签", 24);
    /**
     * getStateDisplay uses this table to turn m_State into a label. The entries are not in id
     * order. A state id that is not listed here shows the fallback label.
     */
    public static final NameItem[] ORDER_STATE_All = {
            ORDER_STATE_NEW,
            ORDER_STATE_PAYSUCC,
            ORDER_STATE_PAYFAIL,
            ORDER_STATE_COMPLETING,
            ORDER_STATE_SUCC,
            ORDER_STATE_SUBMITSUCC,
            ORDER_STATE_COMPLETEFAIL,
            ORDER_STATE_TIMEOUT,
            ORDER_STATE_CANCLEFAIL,
            ORDER_STATE_PAYCONFIRM,
            ORDER_STATE_SUBMITFAIL,
            ORDER_STATE_TIMEOUTPAYSUCC,
            ORDER_STATE_WAITTING,
            ORDER_STATE_CLOSE,
            ORDER_STATE_RETURNEDING,
            ORDER_STATE_APPLYRETURNEDING,
            ORDER_STATE_RETURNED,
            ORDER_STATE_CHANGERED
    };

    // 电话订票
    public final static NameItem ORDER_BOOK_ON_PHONE = new NameItem("电话订票", 23);

    // 待支付状态
    public static final int ORDER_WAITTING_PAY = 6;

    // 待乘车状态
    public static final int ORDER_WAITTING_TAKEON = 11;

    // 已乘坐
    public static final int ORDER_TAKEN_ON = 12;

    // 待评论状态
    public static final int ORDER_WAITTING_COMMENT = 10;

    // 全部
    public static final int ORDER_ALL = -1;

    // 下单失败的原因码（OrderFillNewActivity 解析 "原因码|go" 形式的失败结果时用）
    public static final int ERROR_DEFAULT = 0;
    public static final int ERROR_NO_SEAT = 1;
    public static final int ERROR_STOPPED = 2;
    public static final int ERROR_NOT_SALEABLE = 3;
    public static final int ERROR_EXPIRED = 4;

    /**
     * With this constructor the counts and amounts start at zero and m_CreateTime is null. It must
     * be set before isWaitingPay, getPayifno or SORT_DATE's tie-break runs, because each of them
     * reads it.
     */
    public Order(TicketDi di) {
        super(di);
    }

    public Order(TicketDi di, String persistenceId) {
        super(di, persistenceId);
    }

    /**
     * ticketCount becomes the outbound ticket count and backCount the return count.
     * getPayTejiaWarnifno multiplies the per-ticket prices by these counts.
     */
    public Order(TicketDi di, String persistenceId, String orderNumber,
                 int ticketCount, int backCount, double payAmount,  Date createTime) {
        super(di, persistenceId);
        m_OrderNumber = orderNumber;
        m_GoCount = ticketCount;
        m_BackCount = backCount;
        m_PayAmount = payAmount;
        m_CreateTime = createTime;
    }

    public String getOrderNumber() {
        return m_OrderNumber;
    }

    public double getPayAmount() {
        return m_PayAmount;
    }

    // 去程班次
    private Coach m_GoCoach;

    public Coach getGoCoach() {
        return m_GoCoach;
    }

    public void setGoCoach(Coach coach) {
        m_GoCoach = coach;
    }

    // 返程班次
    private Coach m_BackCoach;

    public Coach getBackCoach() {
        return m_BackCoach;
    }

    public void setBackCoach(Coach coach) {
        m_BackCoach = coach;
    }

    // 去程乘客
    private String m_GoPassenger;

    public String getGoPassenger() {
        return m_GoPassenger;
    }

    public void setGoPassenger(String m_GoPassenger) {
        this.m_GoPassenger = m_GoPassenger;
    }

    // 返程乘客
    private String m_BackPassenger;

    public String getBackPassenger() {
        return m_BackPassenger;
    }

    public void setBackPassenger(String m_BackPassenger) {
        this.m_BackPassenger = m_BackPassenger;
    }

    private List<String> m_GoInsurances;

    public List<String> getGoInsurances() {
        // Returns an empty immutable list when nothing was set, so callers can iterate without a
        // null check. Otherwise the stored list itself is returned, and a caller's edits change
        // this order's list.
        return m_GoInsurances == null ? Collections.<String>emptyList()
                : m_GoInsurances;
    }

    public void setGoInsurances(List<String> goInsurances) {
        m_GoInsurances = goInsurances;
    }

    private List<String> m_BackInsurances;

    public List<String> getBackInsurances() {
        return m_BackInsurances == null ? Collections.<String>emptyList()
                : m_BackInsurances;
    }

    public void setBackInsurances(List<String> backInsurances) {
        m_BackInsurances = backInsurances;
    }

    // 支付时间
    private Date m_PayTime;

    public Date getPayTime() {
        return m_PayTime;
    }

    public void setPayTime(Date m_PayTime) {
        this.m_PayTime = m_PayTime;
    }

    // 下单时间
    public Date m_CreateTime;

    public Date getCreateTime() {
        return m_CreateTime;
    }

    public void setCreateTime(Date m_CreateTime) {
        this.m_CreateTime = m_CreateTime;
    }

    // 剩余支付时间
    private int m_RemaindPayTime;

    /**
     * isWaitingPay multiplies this value by 1000 and adds it to a millisecond time, so it is
     * handled as seconds.
     */
    public int getRemaindPayTime() {
        return m_RemaindPayTime;
    }

    public void setRemaindPayTime(int m_RemaindPayTime) {
        this.m_RemaindPayTime = m_RemaindPayTime;
    }

    private int m_State;

    public int getState() {
        return m_State;
    }

    public void setState(int state) {
        m_State = state;
    }

    private String m_OrderNumber;
    private int m_GoCount;
    private int m_BackCount;
    private double m_PayAmount;

    public int getGoCount() {
        return m_GoCount;
    }

    public int getBackCount() {
        return m_BackCount;
    }

    private double m_SumAmount;

    public void setSumAmount(double payAmount) {
        m_SumAmount = payAmount;
    }

    public double getSumAmount() {
        return m_SumAmount;
    }

    /**
     * Only the state and the remaining time decide the result. For example, state 3 with 120
     * remaining gives true, and state 3 with 0 gives false. m_CreateTime is dereferenced first, so
     * it must be non-null.
     */
    public boolean isWaitingPay() {
        long payValidAmount = m_CreateTime.getTime() + m_RemaindPayTime * 1000;
        if (ORDER_STATE_WAITTING.id == m_State && m_RemaindPayTime > 0)
            return true;
        else
            return false;
    }

    public boolean isState(NameItem state) {
        // A null argument gives false rather than an exception.
        return state != null && state.id == m_State;
    }

    public String getStateDisplay() {
        // When the lookup finds no item for m_State, the fixed fallback label is returned instead
        // of null.
        NameItem ni = NameItem.findById(m_State, ORDER_STATE_All);
        return ni == null ? "确认中" : ni.name;
    }

    public PayForm pay(int payPageMode) {
        // The order needs a persistence id with a remote id. payPageMode is passed through
        // unchanged.
        return getPersistenceDi().pay(getPersistenceId().getRemoteId(),
                payPageMode);
    }

    private List<Ticket> m_GoTickets;

    public List<Ticket> getGoTickets() {
        return m_GoTickets;
    }

    public void setGoTickets(List<Ticket> m_GoTickets) {
        this.m_GoTickets = m_GoTickets;
    }

    private List<Ticket> m_BackTickets;

    public List<Ticket> getBackTickets() {
        return m_BackTickets;
    }

    public void setBackTickets(List<Ticket> m_BackTickets) {
        this.m_BackTickets = m_BackTickets;
    }

    public boolean isSuccess() {
        // True for ids 7 and 4 only. getPayifno uses this to choose between the paid and to-pay
        // wording for special-fare orders.
        return m_State == ORDER_STATE_SUCC.id
                || m_State == ORDER_STATE_PAYSUCC.id;
    }

    public boolean isWaitDealing() {
        return m_State == ORDER_STATE_COMPLETING.id;
    }

    /**
     * Sets the timestamp to now, then stamps and flushes each coach that is present. The order
     * itself only gets markPersistent and markUpdate. orderFlush, by contrast, also flushes the
     * stations and the order.
     */
    public void markTimestamp() {
        m_Timestamp = new Date();
        if (m_GoCoach != null) {
            m_GoCoach.markTimestamp();
            m_GoCoach.flush();
        }
        if (m_BackCoach != null) {
            m_BackCoach.markTimestamp();
            m_BackCoach.flush();
        }
        markPersistent();
        markUpdate();
    }

    private Date m_Timestamp;

    public Date getTimestamp() {
        return m_Timestamp;
    }

    public void setTimestamp(Date timestamp) {
        m_Timestamp = timestamp;
    }


    private String m_DetialList;

    public String getdetail() {
        return m_DetialList;
    }

    public void setDetialList(String detialList) {
        m_DetialList = detialList;
    }

    public int m_Type;

    public void setType(int type) {
        this.m_Type = type;
    }

    public int getType() {
        return m_Type;
    }

    public boolean isBookOnPhone() {
        // m_Type is a separate field from m_State. Sharing id 23 with the refund-application state
        // therefore causes no mix-up in isState or getStateDisplay.
        return (ORDER_BOOK_ON_PHONE.id == m_Type);
    }

    public void bookOnPhone() {
        // markTimestamp runs after the type change, so the new type is stamped and the coaches are
        // flushed with it.
        m_Type = ORDER_BOOK_ON_PHONE.id;
        markTimestamp();
    }

    private String m_User;

    public void setUser(String user) {
        this.m_User = user;
    }

    public String getUser() {
        return m_User;
    }

    private int m_CanRefund; // 0：不能申请 1：可以申请

    public void setCanRefund(int canRefund) {
        m_CanRefund = canRefund;
    }

    public int getCanRefund() {
        return m_CanRefund;
    }

    private int m_CanAlter;// 0：不能申请 1：可以申请

    public void setCanAlter(int canAlter) {
        m_CanAlter = canAlter;
    }

    public int getCanAlter() {
        return m_CanAlter;
    }

    public boolean isCanRefund() {
        return (1 == m_CanRefund);
    }

    public boolean isCanAlter() {
        return (1 == m_CanAlter);
    }

    /**
     * Sorts by outbound departure time. A BookOrder uses its own departure time; any other order
     * needs a non-null outbound coach. A null time sorts last; two null times compare equal. On
     * equal departures, the later-created order comes first, and both create times must be
     * non-null.
     */
    public static Comparator<Order> SORT_DATE = new Comparator<Order>() {
        @Override
        public int compare(Order lhs, Order rhs) {
            // A null left time returns this value (1) when the right time is set, so orders
            // without a departure sort after dated ones.
            int ret = 1;
            Date lTime = null, rTime = null;
            if (lhs instanceof BookOrder) {
                lTime = ((BookOrder) lhs).getDepartTime();
            } else {
                lTime = lhs.getGoCoach().getDepartTime();
            }
            if (rhs instanceof BookOrder) {
                rTime = ((BookOrder) rhs).getDepartTime();
            } else {
                rTime = rhs.getGoCoach().getDepartTime();
            }
            if (lTime == null) {
                return rTime == null ? 0 : ret;
            }
            if (rTime == null) {
                return -1;
            }
            if (lTime.before(rTime)) {
                return -1;
            } else if (rTime.before(lTime)) {
                return 1;
            } else {
                // Example: both orders depart at 08:00, lhs was created at 07:00 and rhs at 07:30.
                // The result is 1, so rhs comes first. Equal create times give -1.
                if (lhs.getCreateTime().before(rhs.getCreateTime())) {
                    return 1;
                } else {
                    return -1;
                }
            }
        }
    };

    /**
     * Each order is sorted by its next relevant departure. A round trip whose outbound coach has
     * already left is ranked by its return departure. curr is fixed once, when the class is
     * initialized, so "now" does not advance while the app runs. Every departure time read here
     * must be non-null.
     */
    public static final Comparator<Order> ORDER_DEPARTIME = new Comparator<Order>() {
        private final Date curr = new Date();

        @Override
        public int compare(Order orderleft, Order orderright) {

            int ret = 0;
            // A null order, or an order with no outbound coach, compares equal to anything.
            if (orderleft == null || orderright == null
                    || orderleft.getGoCoach() == null
                    || orderright.getGoCoach() == null) {
                return ret;
            }
            Coach one_goCoach = orderleft.getGoCoach();
            Coach one_backCoach = orderleft.getBackCoach();
            Coach two_goCoach = orderright.getGoCoach();
            Coach two_backCoach = orderright.getBackCoach();

            // Both are round trips. Each side uses its return departure if its outbound one is
            // before curr, and its outbound departure if that is after curr.
            if (one_backCoach != null && two_backCoach != null) {
                if (one_goCoach.getDepartTime().before(curr)
                        && two_goCoach.getDepartTime().before(curr)) {
                    ret = one_backCoach.getDepartTime().compareTo(
                            two_backCoach.getDepartTime());

                } else if (one_goCoach.getDepartTime().before(curr)
                        && two_goCoach.getDepartTime().after(curr)) {
                    ret = one_backCoach.getDepartTime().compareTo(
                            two_goCoach.getDepartTime());
                } else if (one_goCoach.getDepartTime().after(curr)
                        && two_goCoach.getDepartTime().before(curr)) {
                    ret = one_goCoach.getDepartTime().compareTo(
                            two_backCoach.getDepartTime());
                } else if (one_goCoach.getDepartTime().after(curr)
                        && two_goCoach.getDepartTime().after(curr)) {
                    ret = one_goCoach.getDepartTime().compareTo(
                            two_goCoach.getDepartTime());
                } else {
                    // Reached only when an outbound departure equals curr exactly. The outbound
                    // times are then compared.
                    ret = one_goCoach.getDepartTime().compareTo(
                            two_goCoach.getDepartTime());
                }
            } else if (one_backCoach != null && two_backCoach == null) {
                // Only the left order is a round trip. Example: its outbound left yesterday and
                // its return is tomorrow at 10:00, while the right outbound is tomorrow at 09:00.
                // The comparison is 10:00 against 09:00, giving a positive result.
                if (one_goCoach.getDepartTime().after(curr)) {
                    ret = one_goCoach.getDepartTime().compareTo(
                            two_goCoach.getDepartTime());
                } else {
                    ret = one_backCoach.getDepartTime().compareTo(
                            two_goCoach.getDepartTime());
                }
            } else if (one_backCoach == null && two_backCoach != null) {
                // The mirror of the previous case: the right order uses its return departure once
                // its outbound coach has departed.
                if (two_goCoach.getDepartTime().after(curr)) {
                    ret = one_goCoach.getDepartTime().compareTo(
                            two_goCoach.getDepartTime());
                } else {
                    ret = one_goCoach.getDepartTime().compareTo(
                            two_backCoach.getDepartTime());
                }
            } else {
                // Neither order has a return coach, so only the outbound departures are compared.
                ret = one_goCoach.getDepartTime().compareTo(
                        two_goCoach.getDepartTime());
            }

            return ret;
        }
    };

    /**
     * 标记并保存订单及其去返程班次、起止站点
     */
    public static void orderFlush(Order order) {
        // A null order is ignored. For each coach present, the start and end stations are stamped
        // and flushed first, then the coach, and the order is flushed last.
        if (order != null) {
            if (order.getGoCoach() != null) {
                Coach goCoach = order.getGoCoach();
                if (goCoach.getStart() != null) {
                    StationInRoute start = goCoach.getStart();
                    start.markTimestamp();
                    start.flush();
                }
                if (goCoach.getEnd() != null) {
                    StationInRoute end = goCoach.getEnd();
                    end.markTimestamp();
                    end.flush();
                }
                goCoach.markTimestamp();
                goCoach.flush();
            }
            if (order.getBackCoach() != null) {
                Coach backCouch = order.getBackCoach();
                if (backCouch.getStart() != null) {
                    StationInRoute start = backCouch.getStart();
                    start.markTimestamp();
                    start.flush();
                }
                if (backCouch.getEnd() != null) {
                    StationInRoute end = backCouch.getEnd();
                    end.markTimestamp();
                    end.flush();
                }
                backCouch.markTimestamp();
                backCouch.flush();
            }
            order.flush();
        }
    }

    public boolean applyRefund() {
        // Sends only the remote id. The overload below also sends a reason and a fee.
        return getPersistenceDi()
                .applyRefund(getPersistenceId().getRemoteId());
    }

    /**
     * 线上退票或易退票，附退票原因和当前的手续费
     */
    public boolean applyRefund(String cause, boolean easy) {
        // The fee sent is the one matching the refund type. Both fees default to 0.0, so the
        // matching setter must run first for a real fee to go out.
        return getPersistenceDi().applyRefund(getPersistenceId().getRemoteId(),
                cause, easy ? m_EasyRefundFee : m_OnlineRefundFee, easy);
    }

    // 线上退票、易退票的手续费
    private double m_OnlineRefundFee;
    private double m_EasyRefundFee;

    public double getOnlineRefundFee() {
        return m_OnlineRefundFee;
    }

    public void setOnlineRefundFee(double fee) {
        m_OnlineRefundFee = fee;
    }

    public double getEasyRefundFee() {
        return m_EasyRefundFee;
    }

    public void setEasyRefundFee(double fee) {
        m_EasyRefundFee = fee;
    }

    public boolean applyCancel() {
        // Passes only the remote id. Whether the cancel succeeded comes back from TicketDi as the
        // boolean result.
        return getPersistenceDi().applyCancel(getPersistenceId().getRemoteId());
    }

    public boolean applyAlter(List<String> transIds, List<String> coaches) {
        // The trans-id and coach lists are forwarded as given. Pairing them is left to TicketDi.
        return getPersistenceDi().applyAlter(getPersistenceId().getRemoteId(),
                transIds, coaches);
    }

    private String m_GoTransId;

    public void setGoTransId(String goTransId) {
        m_GoTransId = goTransId;
    }

    public String getGoTransId() {
        return m_GoTransId;
    }

    private String m_BackTransId;

    public void setBackTransId(String backTransId) {
        m_BackTransId = backTransId;
    }

    public String getBackTransId() {
        return m_BackTransId;
    }

    private int m_HasInsurance;

    public void setHasInsurance(int hasInsurance) {
        m_HasInsurance = hasInsurance;
    }

    public int getHasInsurance() {
        return m_HasInsurance;
    }

    public boolean hasValidInsurance() {
        // Only 1 counts as valid insurance.
        return (1 == m_HasInsurance);
    }

    private int m_IsZeroStock;

    public void setIsZeroStock(int iszeroStock) {
        this.m_IsZeroStock = iszeroStock;
    }

    public int getIsZeroStock() {
        return m_IsZeroStock;
    }

    public boolean isZeroStock() {
        // Only 1 counts as zero stock.
        return (1 == m_IsZeroStock);
    }

    private int m_CanReservate; // 0：不可以预约 1：可以预约

    public void setCanReservate(int canReservate) {
        m_CanReservate = canReservate;
    }

    public int getCanReservate() {
        return m_CanReservate;
    }

    public boolean isCanReservate() {
        // Gives false when there is no outbound coach or it has already departed, before the flag
        // is even checked. A present coach must have a non-null departure time, because Date.after
        // throws on null.
        Date curr = new Date();
        if (m_GoCoach == null || curr.after(m_GoCoach.getDepartTime())) {
            return false;
        }
        return (1 == m_CanReservate);
    }

    public boolean isValid() {
        // Seven states count as valid. Submit or pay failure, close, timeout, failed completion or
        // cancel, late payment, refunds and changed tickets all give false.
        return (Order.this.isState(Order.ORDER_STATE_COMPLETING)
                || Order.this.isState(Order.ORDER_STATE_NEW)
                || Order.this.isState(Order.ORDER_STATE_PAYCONFIRM)
                || Order.this.isState(Order.ORDER_STATE_PAYSUCC)
                || Order.this.isState(Order.ORDER_STATE_SUBMITSUCC)
                || Order.this.isState(Order.ORDER_STATE_SUCC)
                || Order.this.isState(Order.ORDER_STATE_WAITTING));
    }

    private Date m_ReservateTime;

    public void setReservateTime(Date reservateTime) {
        m_ReservateTime = reservateTime;
    }

    public Date getReservateTime() {
        return m_ReservateTime;
    }

    public boolean hasReservate() {
        // Only a set reservation time counts; the m_CanReservate flag is not consulted.
        return (m_ReservateTime != null);
    }

    // 优惠劵支付状态
    private int m_PromoState;

    public int getPromoState() {
        return m_PromoState;
    }

    public void setPromoState(int promoState) {
        this.m_PromoState = promoState;
    }

    public boolean isPromoFailue() {
        // Anything other than -1 or 1 is a failure. The field starts at 0, so an order whose promo
        // state was never set reports a failure.
        return (-1 != m_PromoState && 1 != m_PromoState);
    }

    private String m_PromoMsg;

    public String getPromoMsg() {
        return Misc.toString(m_PromoMsg);
    }

    public void setPromoMsg(String promoMsg) {
        this.m_PromoMsg = promoMsg;
    }

    private String m_GoTkMsg;

    public String getGoTkMsg() {
        return m_GoTkMsg;
    }

    public void setGoTkMsg(String goTkMsg) {
        m_GoTkMsg = goTkMsg;
    }

    private String m_GoRfMsg;

    public String getGoRfMsg() {
        return m_GoRfMsg;
    }

    public void setGoRfMsg(String goRfMsg) {
        m_GoRfMsg = goRfMsg;
    }

    private String m_BkTkMsg;

    public String getBkTkMsg() {
        return m_BkTkMsg;
    }

    public void setBkTkMsg(String bkTkMsg) {
        m_BkTkMsg = bkTkMsg;
    }

    private String m_BkRfMsg;

    public String getBkRfMsg() {
        return m_BkRfMsg;
    }

    public void setBkRfMsg(String bkRfMsg) {
        m_BkRfMsg = bkRfMsg;
    }

    public CharSequence getPayifno() {
        // Builds one of three texts. With no outbound coach it returns an apology message. If the
        // order is not waiting for payment, it shows the total from getSumAmount, prefixed by paid
        // or to-pay wording for special fares. If it is waiting, it shows getPayAmount with the
        // amount enlarged and coloured.
        Coach gocoach = getGoCoach();
        Coach backcoach = getBackCoach();
        CharSequence cs = null;
        if (gocoach == null) {
            cs = "抱歉！班次数据丢失！";
        } else {
            boolean isTejia = hasTejia(gocoach, backcoach);
            SpannableStringBuilder payInfo = new SpannableStringBuilder();
            cs = payInfo;
            if (!isWaitingPay()) {
                if(isTejia){
                    if (isSuccess()) {
                        payInfo.append("已在线支付");
                    } else {
                        payInfo.append("需在线支付");
                    }
                }else {
                    payInfo.append("总");
                }
                payInfo.append("金额:" + PageHelp.formatFee(getSumAmount()) + "元");
            } else {
                payInfo.append((isTejia? "支付金额:" : "应付金额:")+ PageHelp.formatFee(getPayAmount()) + " 元");
                String str = payInfo.toString();
                // The label before the amount is 3 characters long. For example, in "应付金额:25 元"
                // the label starts at index 2, so start is 5 and stop, the space before 元, is 7.
                // The span then covers exactly "25".
                int start = str.indexOf("金额:") + 3;
                int stop = str.indexOf(" 元");
                // This guard skips the styling when the amount text is empty. AbsoluteSizeSpan(70)
                // sets the size in pixels.
                if (start < stop) {
                    payInfo.setSpan(new AbsoluteSizeSpan(70), start, stop,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    payInfo.setSpan(new ForegroundColorSpan(Color.argb(255,
                            250, 102, 72)), start, stop,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return cs;
    }

    public boolean hasTejia(Coach gocoach, Coach backcoach) {
        // The outbound coach must exist. The result is true when either leg is a special fare with
        // a cash fee above zero; for the return leg, this applies only when a return coach exists.
        boolean res = false;
        if (gocoach != null) {
            boolean m_IsTwoWay = (backcoach != null);
            if (gocoach.isTejia() && gocoach.getCashFee() > 0) {
                res = true;
            } else if (m_IsTwoWay && backcoach.isTejia() && backcoach.getCashFee() > 0) {
                res = true;
            }
        }
        return res;
    }

    public String getPayTejiaWarnifno() {
        Coach gocoach = getGoCoach();
        Coach backcoach = getBackCoach();
        // Stays empty when there is no outbound coach, or when hasTejia finds no qualifying leg.
        String warnInfo = "";
        if (gocoach == null) {
        } else {
            boolean m_IsTwoWay = (backcoach != null);
            boolean isTejia = hasTejia(gocoach, backcoach);
            StringBuilder sb = new StringBuilder();
            if (isTejia) {
                sb.append("\n温馨提示：\n");
                // Each leg is checked only with isTejia here, not for a cash fee. Once either leg
                // qualifies, both special-fare legs are described. Example: a sale price of 10 and
                // a cash fee of 5 with 2 tickets give a deposit of 20 and cash of 10.
                if (gocoach.isTejia()) {
                    int ticketCount = getGoCount();
                    sb.append((m_IsTwoWay ? "去程班次":"该订单班次")
                            + "为特价票，需在线支付订金" + PageHelp.formatFee(gocoach.getSalePrice()* ticketCount) + "元，取票现场支付现金" + PageHelp.formatFee(gocoach.getCashFee()* ticketCount) + "元");
                    sb.append(",订金不退。");
                }
                if (m_IsTwoWay && backcoach.isTejia()) {
                    // The newline between the two legs is added only when the outbound leg was
                    // already written.
                    if (gocoach.isTejia()){
                        sb.append("\n");
                    }
                    int ticketCount = getBackCount();
                    sb.append("返程班次为特价票，需在线支付订金" + PageHelp.formatFee(backcoach.getSalePrice()* ticketCount) + "元，取票现场支付现金" + PageHelp.formatFee(backcoach.getCashFee()* ticketCount) + "元");
                    sb.append(",订金不退。");
                }
            }
            warnInfo = sb.toString();
        }
        return warnInfo;
    }

}
