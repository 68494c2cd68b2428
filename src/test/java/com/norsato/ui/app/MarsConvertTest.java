/*
 * Checks the MarsConvert coordinate conversions between WGS-84, GCJ-02 and BD-09 at a point in
 * Guangzhou and at one outside China. Inside China each step must move the point noticeably and
 * the reverse conversions must come back within 1e-5 degrees; outside China GCJ-02 must leave the
 * point untouched.
 */
package com.norsato.ui.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.norsato.gis.EarthPoint;

import org.junit.Test;

public class MarsConvertTest {

	/**
	 * A WGS-84 point in Guangzhou, inside the range where the conversions apply.
	 */
	private static final EarthPoint GUANGZHOU = EarthPoint.valueOf(113.264385, 23.129112);

	@Test
	public void wgs84ToBaidu09AndBackInChina() {
		EarthPoint gcj = MarsConvert.wgs84ToGcj02(GUANGZHOU);
		EarthPoint bd = MarsConvert.wgs84ToBaidu09(GUANGZHOU);
		// each step moves the point by hundreds of metres
		assertTrue(Math.abs(gcj.lon - GUANGZHOU.lon) > 0.001);
		assertTrue(Math.abs(bd.lon - gcj.lon) > 0.005 && Math.abs(bd.lat - gcj.lat) > 0.005);
		// The direct WGS-84 to BD-09 conversion must equal going through GCJ-02 first.
		assertEquals(bd.lon, MarsConvert.Gcj02ToBaidu09(gcj).lon, 1e-12);
		// back within about a metre
		EarthPoint back = MarsConvert.bd09ToWgs84(bd);
		assertEquals(GUANGZHOU.lon, back.lon, 1e-5);
		assertEquals(GUANGZHOU.lat, back.lat, 1e-5);
		EarthPoint gcjBack = MarsConvert.bd09ToGcj02(bd);
		assertEquals(gcj.lon, gcjBack.lon, 1e-5);
		assertEquals(gcj.lat, gcjBack.lat, 1e-5);
	}

	@Test
	public void outsideChinaGcj02IsUnchanged() {
		EarthPoint paris = EarthPoint.valueOf(2.3522, 48.8566);
		// Outside China wgs84ToGcj02 returns the same instance, and gcj02ToWgs84 gives exactly the
		// same coordinates.
		assertSame(paris, MarsConvert.wgs84ToGcj02(paris));
		EarthPoint back = MarsConvert.gcj02ToWgs84(paris);
		assertEquals(paris.lon, back.lon, 0);
		assertEquals(paris.lat, back.lat, 0);
	}
}
