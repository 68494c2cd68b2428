/*
 * Serializable value object for a user's coupon. The constructor fixes id, name, type, value,
 * instructions, deadline and grant date, while status, use date, effect date and way of gaining
 * are set afterwards. Type and status are stored as int ids and turned into display names by
 * looking them up in TYPE_ALL and STATUS_ALL, giving "未知" when the lookup returns null.
 */
package com.norsato.chezhang.user;

import com.norsato.tern.NameItem;

import java.io.Serializable;
import java.util.Date;

public class Coupon implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Type ids 1 to 3, which isType and getCouponType compare with m_Type.
     */
    public static final NameItem TYPE_VOUCHER = new NameItem("代金券", 1);
    public static final NameItem TYPE_COUPON = new NameItem("优惠券", 2);
    public static final NameItem TYPE_STAMP = new NameItem("印花", 3);

    public static final NameItem[] TYPE_ALL = new NameItem[]{TYPE_VOUCHER, TYPE_COUPON, TYPE_STAMP};

    private String m_CouponId;
    private int m_Type;
    private double m_Value;
    private String m_Instructions;
    private Date m_DeadLine;// 过期时间
    private String m_Name;
    private Date m_PresentDate;// 获得时间
    private String m_WayToGain; //获得方式
    /**
     * Two sets of status ids live here, 0 to 3 and 4 to 112, and both feed STATUS_ALL, so ids 1
     * and 7 both carry the name "可用", and 0 and 112 both carry "已使用".
     */
    public static final NameItem COUPON_STATUS_USED = new NameItem("已使用", 0);// 0
    public static final NameItem COUPON_STATUS_VALID = new NameItem("可用", 1);// 1
    public static final NameItem COUPON_STATUS_LOCK = new NameItem("锁定中", 2);// 2
    public static final NameItem COUPON_STATUS_RECOVERY = new NameItem("已回收", 3);// 3
    public static final NameItem STATUS_RESERVE = new NameItem("未赠送", 4);// 4
    public static final NameItem STATUS_PENDING = new NameItem("待生效", 5);// 5
    public static final NameItem STATUS_VALID = new NameItem("可用", 7);// 7
    public static final NameItem STATUS_INVALID = new NameItem("已作废", 14);// 14
    public static final NameItem STATUS_EXPIRY = new NameItem("已过期", 15);// 15
    public static final NameItem STATUS_LOCK = new NameItem("冻结中", 16);// 16
    public static final NameItem STATUS_USED = new NameItem("已使用", 112);// 112
    /**
     * getCouponStatus searches this array, so a status id left out of it reads as unknown.
     */
    public static final NameItem[] STATUS_ALL = new NameItem[]{COUPON_STATUS_USED, COUPON_STATUS_VALID, COUPON_STATUS_LOCK, COUPON_STATUS_RECOVERY,
            STATUS_USED, STATUS_VALID, STATUS_LOCK,
            STATUS_EXPIRY, STATUS_PENDING, STATUS_INVALID, STATUS_RESERVE};
    private Date m_UseDate;//使用日期
    private Date m_EffectDate;//生效日期
    /**
     * Stays 0 until setStatus is called, and 0 is the id of COUPON_STATUS_USED.
     */
    private int m_Status;

    public Coupon(String id, String name, int type, double value, String instructions, Date deadLine, Date presentDate) {
        this.m_CouponId = id;
        this.m_Name = name;
        this.m_Type = type;
        this.m_Value = value;
        this.m_Instructions = instructions;
        this.m_DeadLine = deadLine;
        this.m_PresentDate = presentDate;
    }

    public String getName() {
        return m_Name;
    }

    public String getCouponId() {
        return m_CouponId;
    }

    public int getType() {
        return m_Type;
    }

    public double getValue() {
        return m_Value;
    }

    public String getInstructions() {
        return m_Instructions;
    }

    public Date getDeadLine() {
        return m_DeadLine;
    }

    public boolean isType(NameItem type) {
        // A null type never matches; otherwise only the ids are compared.
        return type != null && m_Type == type.id;
    }

    public String getCouponType() {
        NameItem ni = NameItem.findById(m_Type, TYPE_ALL);
        return (ni == null) ? "未知" : ni.name;
    }

    public String getCouponStatus() {
        NameItem ni = NameItem.findById(m_Status, STATUS_ALL);
        return (ni == null) ? "未知" : ni.name;
    }

    public Date getEffectDate() {
        return m_EffectDate;
    }

    public void setEffectDate(Date mEffectDate) {
        this.m_EffectDate = mEffectDate;
    }

    public Date getUseDate() {
        return m_UseDate;
    }

    public void setUseDate(Date mUseDate) {
        this.m_UseDate = mUseDate;
    }

    public Date getPresentDate() {
        return m_PresentDate;
    }

    public int getStatus() {
        return m_Status;
    }

    public void setStatus(int mStatus) {
        this.m_Status = mStatus;
    }

    public String getWayToGain() {
        return m_WayToGain;
    }

    public void setWayToGain(String mWayToGain) {
        this.m_WayToGain = mWayToGain;
    }

}
