/*
 * Serializable holder of one route's promotion: an id, a caption, a present amount, and two int
 * flags for whether coupons and vouchers may be used. The flags are stored and set as raw ints.
 * The is-methods turn them into booleans.
 */
package com.norsato.chezhang.promo;

import java.io.Serializable;

/**
 * 线路优惠
 */
public class Promo implements Serializable {

	private String id;
	
	private String caption;  // 优惠提示
	
	private int canUseCoupon; // 可使用优惠券
	
	private int canUseVoucher; // 可使用优惠代金券
	
	private double presentAmount; // 赠送金额

	public final String getId() {
		return id;
	}

	public final void setId(String id) {
		this.id = id;
	}

	public final String getCaption() {
		return caption;
	}

	public final void setCaption(String caption) {
		this.caption = caption;
	}

	/**
	 * True only when the flag is exactly 1, so 0, 2 or a negative value all read as false.
	 */
	public final boolean isCanUseCoupon() {
		return (1 == canUseCoupon);
	}

	public final int getCanUseCoupon() {
		return canUseCoupon;
	}
	
	public final void setCanUseCoupon(int canUseCoupon) {
		this.canUseCoupon = canUseCoupon;
	}

	public final boolean isCanUseVoucher() {
		return (1 == canUseVoucher);
	}

	public final int getCanUseVoucher() {
		return canUseVoucher;
	}
	
	public final void setCanUseVoucher(int canUseVoucher) {
		this.canUseVoucher = canUseVoucher;
	}

	public final double getPresentAmount() {
		return presentAmount;
	}

	public final void setPresentAmount(double presentAmount) {
		this.presentAmount = presentAmount;
	}
	
}
