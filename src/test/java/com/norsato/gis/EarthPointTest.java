/*
 * Checks the text form and the coordinate flags of earth points. A point's text is
 * lon,lat,accuracy and parses back to the same text; a missing accuracy reads as 1, and null text
 * or an out-of-range longitude gives the shared invalid point. The accuracy also marks the
 * coordinate system: toBaidu09 gives text ending in 10034 and the flag survives parsing.
 * Converting back lands within 1e-5 degrees, and an accuracy of 0 counts as invalid and as neither
 * system.
 */
package com.norsato.gis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EarthPointTest {

	@Test
	public void pointTextRoundTrips() {
		EarthPointExt p = EarthPointExt.valueOf(113.264385, 23.129112, 35);
		assertEquals("113.264385,23.129112,35", EarthPointExt.toString(p));
		assertEquals(p.toString(), EarthPointExt.parsePoint(p.toString()).toString());
		// without accuracy the point counts as a raw fix
		assertEquals("113.26,23.12,1", EarthPointExt.parsePoint("113.26,23.12").toString());
		assertTrue(EarthPointExt.parsePoint(null).isInvalid());
		EarthPoint e = EarthPoint.valueOf("113.26,23.12");
		assertEquals(113.26, e.lon, 0);
		assertEquals(23.12, e.lat, 0);
		assertSame(EarthPoint.invalid, EarthPoint.valueOf((String) null));
		// 181 lies outside the longitude range of -180 to 180 degrees.
		assertSame(EarthPoint.invalid, EarthPoint.valueOf(181, 0));
	}

	@Test
	public void baidu09IsMarkedByAccuracy() {
		EarthPointExt wgs = EarthPointExt.valueOf(113.264385, 23.129112, 35);
		assertTrue(wgs.isWgs84());
		assertFalse(wgs.isBaidu09());
		EarthPointExt bd = EarthPointExt.toBaidu09(wgs);
		assertTrue(bd.isBaidu09());
		assertFalse(bd.isWgs84());
		assertTrue(bd.toString().endsWith(",10034"));
		// the marker survives storage as text
		assertTrue(EarthPointExt.parsePoint(bd.toString()).isBaidu09());
		EarthPoint back = EarthPointExt.toWgs84(bd);
		assertEquals(wgs.lon, back.lon, 1e-5);
		assertEquals(wgs.lat, back.lat, 1e-5);
		EarthPointExt none = EarthPointExt.valueOf(113, 23, 0);
		assertTrue(none.isInvalid());
		assertFalse(none.isWgs84() || none.isBaidu09());
	}
}
