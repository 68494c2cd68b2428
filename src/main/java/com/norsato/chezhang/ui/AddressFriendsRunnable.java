/*
 * Runs one friend-processing step chosen by the activity's loadType: 1 calls
 * processAddressFriends, 2 calls ProcessMatchFriends, and any other value does nothing.
 */
package com.norsato.chezhang.ui;

final class AddressFriendsRunnable implements Runnable {
	final AddressBookFriendsActivity activity;

	AddressFriendsRunnable(AddressBookFriendsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (1 == activity.loadType) {
			activity.processAddressFriends();
		} else if (2 == activity.loadType) {
			activity.ProcessMatchFriends();
		}
	}
}
