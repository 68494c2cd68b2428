package com.norsato.gis;

import java.util.Comparator;

final class NameComparator implements Comparator {

	@Override
	public final int compare(final Object left, final Object right) {
		final GisMap first = (GisMap) left;
		final GisMap second = (GisMap) right;
		// Any argument that is not a GisMap throws ClassCastException, and a null left pinyin
		// throws NullPointerException.
		return first.getPinyin().compareTo(second.getPinyin());
	}
}
