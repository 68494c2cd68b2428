package com.norsato.chezhang.ticket;

import java.io.Serializable;

/**
 * 车票信息
 * 
 * 作退票情况（refundSituation）用时各成员的含义：fromStation 自行退票说明，toStation 线上退票说明，
 * time 易退票说明，chargeable 在线上退票时限内，refundable 在易退票时限内，distance 线上退票手续费，
 * cost 易退票手续费，capacity 可申请退款，discount 支持易退票，roundTrip 支持线上退票。
 */
public final class TicketDetail implements Serializable {
	/**
	 * These fields are package-private, so classes in this package can set them directly without
	 * going through the setters. The class is Serializable, so any field added here must also be
	 * serializable.
	 */
	String fromStation, toStation, time;
	/**
	 * The yes/no flags are ints. The isXxx methods treat only the value 1 as true, so 0, 2 and
	 * negative values all read as false.
	 */
	int discount, chargeable, refundable, roundTrip, capacity;
	double distance;
	double cost;

	public final boolean isRoundTrip() {
		return 1 == roundTrip;
	}

	public final boolean isDiscounted() {
		return 1 == discount;
	}

	public final boolean isChargeable() {
		return 1 == chargeable;
	}

	public final boolean isRefundable() {
		return 1 == refundable;
	}

	/**
	 * @return the roundTrip
	 */
	public final int getRoundTrip() {
		return roundTrip;
	}

	/**
	 * @return the capacity
	 */
	public final int getCapacity() {
		return capacity;
	}

	/**
	 * @param capacity
	 *            the capacity to set
	 */
	public final void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	/**
	 * @param roundTrip
	 *            the roundTrip to set
	 */
	public final void setRoundTrip(int roundTrip) {
		this.roundTrip = roundTrip;
	}

	/**
	 * @return the discount
	 */
	public final int getDiscount() {
		return discount;
	}

	/**
	 * @param discount
	 *            the discount to set
	 */
	public final void setDiscount(int discount) {
		this.discount = discount;
	}

	/**
	 * @return the chargeable
	 */
	public final int getChargeableFlag() {
		return chargeable;
	}

	/**
	 * @param chargeable
	 *            the chargeable to set
	 */
	public final void setChargeable(int chargeable) {
		this.chargeable = chargeable;
	}

	/**
	 * @return the refundable
	 */
	public final int getRefundableFlag() {
		return refundable;
	}

	/**
	 * @param refundable
	 *            the refundable to set
	 */
	public final void setRefundable(int refundable) {
		this.refundable = refundable;
	}

	/**
	 * @return the fromStation
	 */
	public final String getFromStation() {
		return fromStation;
	}

	/**
	 * @param fromStation
	 *            the fromStation to set
	 */
	public final void setFromStation(String fromStation) {
		this.fromStation = fromStation;
	}

	/**
	 * @return the toStation
	 */
	public final String getToStation() {
		return toStation;
	}

	/**
	 * @param toStation
	 *            the toStation to set
	 */
	public final void setToStation(String toStation) {
		this.toStation = toStation;
	}

	/**
	 * @return the time
	 */
	public final String getTime() {
		return time;
	}

	/**
	 * @param time
	 *            the time to set
	 */
	public final void setTime(String time) {
		this.time = time;
	}

	/**
	 * @return the distance
	 */
	public final double getDistance() {
		return distance;
	}

	/**
	 * @param distance
	 *            the distance to set
	 */
	public final void setDistance(double distance) {
		this.distance = distance;
	}

	/**
	 * @return the cost
	 */
	public final double getCost() {
		return cost;
	}

	/**
	 * @param cost
	 *            the cost to set
	 */
	public final void setCost(double cost) {
		this.cost = cost;
	}

}
