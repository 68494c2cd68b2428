/*
 * Contract for fetching a route's promotion, the coupons usable when placing an order, and a route
 * promo string.
 */
package com.norsato.chezhang.promo;

import com.norsato.chezhang.ticket.Coach;

import java.util.List;

public interface PromoService {

	/**
	 * 获取线路的优惠策略
	 * @param tripCount 张数
	 */
	Promo getPromo(Coach from, Coach to, int tripCount);
	
	/**
	 * 获取下单时可使用的优惠券
	 */
	List getTradeValidCoupon(Coach from, Coach to);

	String getRoutePromo(String id, String groupId);
}
