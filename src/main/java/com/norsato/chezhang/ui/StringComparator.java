/*
 * Compares strings ignoring case for the raw Comparator interface; the Object overload casts and
 * delegates.
 */
package com.norsato.chezhang.ui;

import java.util.Comparator;

final class StringComparator implements Comparator {
	final PoiEditPageActivity activity;

	StringComparator(PoiEditPageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final int compare(Object lhs, Object rhs) {
		return compare((String) lhs, (String) rhs);
	}

	public final int compare(String lhs, String rhs) {
		// A null lhs throws NullPointerException.
		return lhs.compareToIgnoreCase(rhs);
	}
}
