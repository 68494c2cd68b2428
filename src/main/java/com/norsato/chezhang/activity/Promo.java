/*
 * Promo carries the result of a promotion lookup: an id, a caption, an amount and two integer
 * flags for whether coupons and vouchers may be applied. It is Serializable and gets its values
 * either through the setters or from the mapper in the activity service implementation.
 */
package com.norsato.chezhang.activity;

import java.io.Serializable;

public class Promo implements Serializable{
	private static final long serialVersionUID = 1L;
	private int m_CanUseCoupon;
	private int m_CanUserVoucher;
	private double m_PresentAmount;
	private String m_Caption;
	private String m_PromoId;
	
	
	public String getPromoId() {
		return m_PromoId;
	}

	public void setPromoId(String id) {
		m_PromoId = id;
	}
	
	public String getCaption() {
		return m_Caption;
	}

	public void setCaption(String caption) {
		m_Caption = caption;
	}

	public int getCanUseCoupon() {
		return m_CanUseCoupon;
	}
	
	public void setCanUseCoupon(int canusecoupon) {
		this.m_CanUseCoupon = canusecoupon;
	}
	
	public int getCanUserVoucher() {
		return m_CanUserVoucher;
	}
	
	public void setCanUserVoucher(int canusevoucher) {
		this.m_CanUserVoucher = canusevoucher;
	}
	
	/**
	 * The flag counts as set only when it equals exactly 1, so 0, 2 or -1 all give false.
	 */
	public boolean isCanUseCoupon(){
		return 1== m_CanUseCoupon;
	}
	
	public boolean isCanUserVoucher(){
		return 1== m_CanUserVoucher;
	}
	
	public double getPresentAmount() {
		return m_PresentAmount;
	}

	public void setPresentAmount(double amount) {
		this.m_PresentAmount = amount;
	}
	

}
