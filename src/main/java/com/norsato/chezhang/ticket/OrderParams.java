/*
 * Collects what is needed to place a ticket order: an outbound coach and an optional return coach,
 * with seat counts, free-child counts, passengers, insurance lists, coupons, contact name and
 * mobile, a voucher amount, a QR-scan flag and an insurance type. It is a mutable holder filled
 * through setters. Only getInsurance and isSingleTrip compute anything; the rest store and return
 * values as given. Whether the return coach is set is what separates a one-way order from a round
 * trip.
 */
package com.norsato.chezhang.ticket;

import com.norsato.tern.NameItem;

import java.util.ArrayList;

/**
 * 下单对象
 */
public class OrderParams {

    private String m_RegulaitionId;
    private Coach m_GoCaoch;
    private Coach m_BackCoach;

    /**
     * Seat counts for each leg; free children are kept apart in the FreeChildNum fields.
     */
    private int m_GoCount;
    private int m_BackCount;

    private String m_GoPassenger;
    private String m_BackPassenger;

    /**
     * The setters keep the caller's list reference, so later changes to that list show up here. No
     * list is created in this class, so these stay null until set.
     */
    private ArrayList<String> m_GoInsurances;
    private ArrayList<String> m_BackInsrances;

    private ArrayList<String> m_RebateCoupons;
    private ArrayList<String> m_GiftCoupons;

    private String m_Name;
    private String m_Mobile;

    /**
     * Kept as a double amount, not a coupon id like the coupon lists.
     */
    private double m_Voucher;

    // 是否为二维码扫描买票
    private boolean m_Isqrscan;

    /**
     * 购买保险类型
     */
    private int m_InsuranceType;

    public Coach getGoCaoch() {
        return m_GoCaoch;
    }

    public void setGoCaoch(Coach goCaoch) {
        m_GoCaoch = goCaoch;
    }

    public Coach getBackCoach() {
        return m_BackCoach;
    }

    public void setBackCoach(Coach backCoach) {
        m_BackCoach = backCoach;
    }

    public int getGoCount() {
        return m_GoCount;
    }

    public void setGoCount(int goCount) {
        m_GoCount = goCount;
    }

    public int getBackCount() {
        return m_BackCount;
    }

    public void setBackCount(int backCount) {
        m_BackCount = backCount;
    }

    public String getGoPassenger() {
        return m_GoPassenger;
    }

    public void setGoPassenger(String goPassenger) {
        m_GoPassenger = goPassenger;
    }

    public String getBackPassenger() {
        return m_BackPassenger;
    }

    public void setBackPassenger(String backPassenger) {
        m_BackPassenger = backPassenger;
    }

    public ArrayList<String> getGoInsurances() {
        return m_GoInsurances;
    }

    public void setGoInsurances(ArrayList<String> goInsurances) {
        m_GoInsurances = goInsurances;
    }

    public ArrayList<String> getBackInsrances() {
        return m_BackInsrances;
    }

    public void setBackInsrances(ArrayList<String> backInsrances) {
        m_BackInsrances = backInsrances;
    }

    public ArrayList<String> getRebateCoupons() {
        return m_RebateCoupons;
    }

    public void setRebateCoupons(ArrayList<String> rebatecoupons) {
        m_RebateCoupons = rebatecoupons;
    }

    public ArrayList<String> getGiftCoupons() {
        return m_GiftCoupons;
    }

    public void setGiftCoupons(ArrayList<String> giftcoupons) {
        m_GiftCoupons = giftcoupons;
    }

    public String getName() {
        return m_Name;
    }

    public void setName(String name) {
        m_Name = name;
    }

    public String getMobile() {
        return m_Mobile;
    }

    public void setMobile(String mobile) {
        m_Mobile = mobile;
    }

    public int getInsuranceType() {
        return m_InsuranceType;
    }

    public void setInsuranceType(int insuranceType) {
        m_InsuranceType = insuranceType;
    }

    /**
     * Looks the numeric insurance type up by id in Insurance.INSURANCE_ALL. If the lookup yields
     * null, null is returned rather than a placeholder text.
     */
    public String getInsurance() {
        NameItem ni = NameItem.findById(m_InsuranceType, Insurance.INSURANCE_ALL);
        return ni != null ? ni.name : null;
    }

    /**
     * Decided only by the return coach: a back count or back passenger set without a back coach
     * still counts as one-way.
     */
    public boolean isSingleTrip() {
        return m_BackCoach == null;
    }

    public double getVoucher() {
        return m_Voucher;
    }

    public void setVoucher(double voucher) {
        m_Voucher = voucher;
    }

    public String getRegulaitionId() {
        return m_RegulaitionId;
    }

    public void setRegulaitionId(String regulaitionId) {
        m_RegulaitionId = regulaitionId;
    }

    // 免票儿童人数
    private int m_GoFreeChildNum;
    private int m_BackFreeChildNum;

    public int getGoFreeChildNum() {
        return m_GoFreeChildNum;
    }

    public void setGoFreeChildNum(int num) {
        m_GoFreeChildNum = num;
    }

    public int getBackFreeChildNum() {
        return m_BackFreeChildNum;
    }

    public void setBackFreeChildNum(int num) {
        m_BackFreeChildNum = num;
    }

    /**
     * The setter is named setIsQrScan, while the matching getter is isQrScan.
     */
    public void setIsQrScan(boolean isqrscan) {
        m_Isqrscan = isqrscan;
    }

    public boolean isQrScan() {
        return m_Isqrscan;
    }
}
