/*
 * Tests FindLocation with Robolectric's shadow LocationManager and the main looper, whose clock
 * the test advances by hand. The listener records every onfind call in m_Found, so the tests check
 * both how many reports came and what they held. One test feeds fixes of different accuracy and
 * expects exactly one report, the first fix within the accuracy set; the other feeds none and
 * expects a single null report when TIMEOUT has passed.
 */
package com.norsato.ui.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.norsato.location.MyLocation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class FindLocationTest {

	/**
	 * Each onfind result in order; a null entry means the search ended with no fix.
	 */
	private final List<MyLocation> m_Found = new ArrayList<MyLocation>();

	private final FindLocation.LocationListener m_Listener = new FindLocation.LocationListener() {
		@Override
		public void onfind(MyLocation location) {
			m_Found.add(location);
		}

		@Override
		public void oncanceled() {
		}
	};

	/**
	 * Network fixes at a fixed latitude, with the given longitude and accuracy, stamped with the
	 * current wall and elapsed times.
	 */
	private static Location fix(double lon, float accuracy) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLongitude(lon);
		l.setLatitude(23.12);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	@Test
	public void firstFixWithinAccuracyIsReportedOnce() {
		Activity host = Robolectric.buildActivity(Activity.class).create().get();
		ShadowLocationManager lm = shadowOf((LocationManager) host.getApplicationContext().getSystemService(Context.LOCATION_SERVICE));
		FindLocation find = new FindLocation(host);
		// With a limit of 5000, the 8000 fix is ignored, the 30 fix is reported, and the later 20
		// fix adds nothing because the search has already reported.
		find.setAccuracy(5000);
		find.setLoactionListener(m_Listener);
		find.find();
		lm.simulateLocation(fix(113.24, 8000));
		// network updates come at most every 10 s and 10 m
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(0, m_Found.size());
		// Longitude moves 0.02 degrees between fixes, far more than the 10 m minimum, and 10 s
		// pass before each fix.
		lm.simulateLocation(fix(113.26, 30));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		lm.simulateLocation(fix(113.28, 20));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, m_Found.size());
		assertEquals(113.26, m_Found.get(0).lon, 0);
		assertEquals(30, m_Found.get(0).accuracy, 0);
	}

	@Test
	public void noFixReportsNullAfterTimeout() {
		Activity host = Robolectric.buildActivity(Activity.class).create().get();
		FindLocation find = new FindLocation(host);
		find.setLoactionListener(m_Listener);
		find.find();
		// Nothing is reported one millisecond before TIMEOUT; one millisecond later a single null
		// is reported.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FindLocation.TIMEOUT - 1));
		assertEquals(0, m_Found.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(1, m_Found.size());
		assertNull(m_Found.get(0));
	}
}
