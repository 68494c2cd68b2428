package com.norsato.chezhang.activity;

import com.norsato.chezhang.ticket.Coach;
import com.norsato.chezhang.user.Coupon;

import java.util.List;

/**
 * Remote lookups of promos and coupons for a journey. getRoutePromo takes a route and a group id.
 */
public interface ActivityService {

	/**
	 * 返回匹配的优惠
	 * @param gcoach
	 * @param bcoach
	 * @param count
	 * @return Promo
	 */
	public Promo getSuitPromo(Coach gcoach,Coach bcoach,int count);
	
	/**
	 * 返回符合当前车次的优惠券列表
	 * @param gcoach
	 * @param bcoach
	 * @return 
	 */
	public List<Coupon>  getTradeValidCoupon(Coach gcoach,Coach bcoach);
	
	public String getRoutePromo(String route,String groupid);
	
}
