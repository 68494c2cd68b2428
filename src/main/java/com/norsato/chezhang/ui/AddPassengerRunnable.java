/*
 * Runnable that, when run, passes one passenger's name, ID card number and mobile, captured at
 * construction, to addPassenger on the activity's current user.
 */
package com.norsato.chezhang.ui;

final class AddPassengerRunnable implements Runnable {
	final OrderAddpassengerActivity activity;
	private final OrderFillActivity.Passenger passenger;

	AddPassengerRunnable(OrderAddpassengerActivity activity, OrderFillActivity.Passenger p) {
		this.activity = activity;
		this.passenger = p;
	}

	@Override
	public final void run() {
		this.activity.currentUser.addPassenger(passenger.name, passenger.idCard, passenger.mobile);
	}
}
