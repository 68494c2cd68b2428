/*
 * Declares the user-side data operations as one business interface: profile and icon changes,
 * passengers, coupons and vouchers, orders, route groups, reward logs and address friends. As the
 * passenger contract shows, implementations pair server calls with a local store. Callers must
 * treat a null list from a remote method as a failed call, not as an empty result.
 */
package com.norsato.chezhang.user.di;

import android.graphics.Bitmap;

import com.norsato.chezhang.sns.RouteGroup;
import com.norsato.chezhang.ticket.Order;
import com.norsato.chezhang.user.AddressFriend;
import com.norsato.chezhang.user.Coupon;
import com.norsato.chezhang.user.RewardLog;
import com.norsato.chezhang.user.UsualPassenger;
import com.norsato.tern.ext.BusinessDi;

import java.util.Date;
import java.util.List;

/**
 * 用户对象（User、常用乘客、通讯录好友、奖励记录）的操作：远程调用和本地存储。
 * 远程列表方法调用失败时返回null。
 */
public interface UserDi extends BusinessDi {

	boolean modifyInfo(String nickName, String introduction);

	boolean modifyIcon(byte[] bs);

	List<Coupon> getCoupons();

	UsualPassenger modifyPassenger(UsualPassenger passenger);

	UsualPassenger createPassenger(String name, String idcard, String mobile);

	/**
	 * 本地有常用乘客时取本地的，否则从服务器取并存到本地
	 */
	List<UsualPassenger> getUsualPassengers(String loadRid);

	/**
	 * Local-only lookup of passengers. By its contract, getUsualPassengers prefers this stored
	 * data and goes to the server only when it is empty, saving the result locally.
	 */
	List<UsualPassenger> getLocalPassegers(String loadRid);

	/**
	 * 本地订单；orderQueryCode 6待支付，11待出行，12已完成，其他为全部成功的订单
	 */
	List<Order> getLocalOrders(int orderQueryCode);

	/**
	 * The boolean chooses valid orders only; listOrders below takes the same kind of switch.
	 */
	List<Order> updateOrders(boolean isvalid);

	boolean removePassenger(UsualPassenger passenger);

	/**
	 * 本地订单计数：[待支付, 待出行, 已支付, 已出行]
	 */
	int[] loadOrderTips();

	double[] getValidVoucher();

	List<Coupon> getValidCoupons();

	Bitmap loadIconImage(String accesstoken, String iconName, Date imgModify, boolean updateFile);

	Bitmap loadThumbNailIconImage(String accesstoken, String iconName, Date imgModify,
			boolean updateFile);

	void saveIconImage(String iconName, byte[] b);

	List<RouteGroup> favorRouteGroups(String stop);

	List<RewardLog> loadRewardLogs(int page);

	List<AddressFriend> getLocalAddressFriends(String loadRid);

	AddressFriend createAddressFriend();

	int getValidCouponCount();

	List<Order> listOrders(boolean validOnly);

	List<RewardLog> loaclRewardLogs();

	Order getRecentlyWaitGetOnOrder();
}
