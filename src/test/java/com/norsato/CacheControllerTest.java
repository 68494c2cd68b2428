/*
 * Checks CacheController expiry on Robolectric's virtual clock, where advanceBy moves time forward
 * without sleeping.
 */
package com.norsato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class CacheControllerTest {

	@Test
	public void entriesExpireAfterTheirTtl() {
		CacheController cache = CacheController.getInstance();
		cache.put("plans:a", "A", 600_000L);
		cache.put("courses:b", "B", 1_000L);
		ShadowSystemClock.advanceBy(Duration.ofMillis(1_001L));
		cache.cleanup();
		// At 1001 ms only the 1000 ms entry has expired, and cleanup drops it.
		assertEquals(1, cache.m_Entries.size());
		assertEquals("A", cache.get("plans:a"));
		ShadowSystemClock.advanceBy(Duration.ofMillis(600_000L - 1_001L));
		assertEquals("A", cache.get("plans:a"));
		ShadowSystemClock.advanceBy(Duration.ofMillis(1L));
		// Total elapsed time is now 600001 ms: an entry still reads at exactly its TTL, expires
		// one millisecond later, and get also drops it from m_Entries.
		assertNull(cache.get("plans:a"));
		assertEquals(0, cache.m_Entries.size());
	}
}
