package com.norsato.geo;

import java.util.Comparator;

final class NameComparator implements Comparator {

	@Override
	public final int compare(final Object left, final Object right) {
		final Place first = (Place) left;
		final Place second = (Place) right;
		// Any argument that is not a Place throws ClassCastException, and a null left sortKey
		// throws NullPointerException.
		return first.getSortKey().compareTo(second.getSortKey());
	}
}
