/*
 * Adds each passenger from a list captured at construction to the insurance activity's current
 * user, in list order.
 */
package com.norsato.chezhang.ui;

import java.util.List;

final class AddPassengersRunnable implements Runnable {
	final OrderInsuranceInfoActivity activity;
	private final List passengers;

	AddPassengersRunnable(OrderInsuranceInfoActivity activity, List l) {
		this.activity = activity;
		this.passengers = l;
	}

	@Override
	public final void run() {
		for (Object p1 : passengers) {
			// The list is raw, so each element is cast, and a non-Passenger element throws
			// ClassCastException and ends the loop.
			OrderFillActivity.Passenger p = (OrderFillActivity.Passenger) p1;
			this.activity.currentUser.addPassenger(p.name, p.idCard,
					p.mobile);
		}
	}
}
