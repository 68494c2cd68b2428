/*
 * Checks the helper functions of Misc: the compact GMT date form and its parser, MD5 as lowercase
 * hex, number parsing with defaults, character filtering and URL encoding. The last test checks
 * that a BackgroundExecutor only runs a task once its isReady returns true and that it keeps
 * retrying until then.
 */
package com.norsato.tern.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class MiscTest {

	@Test
	public void compactGmtRoundTripsAndRejectsOtherText() {
		Date d = new Date(1400000000123L);
		// The compact form is 17 digits; parseDate accepts both it and the 14-digit form without
		// milliseconds, and returns null for null, dashed text or letters.
		String s = Misc.formatCompactGMT(d);
		assertEquals("20140513165320123", s);
		// getMaps splits "<date>-<json>" at the first '-' only when longer than 18
		assertTrue(s.indexOf('-') < 0 && s.length() <= 18);
		assertEquals(d, Misc.parseDate(s));
		assertEquals(new Date(1400000000000L), Misc.parseDate("20140513165320"));
		assertNull(Misc.parseDate(null));
		assertNull(Misc.parseDate("2014-05-13 16:53"));
		assertNull(Misc.parseDate("abcdefghijklmnopq"));
	}

	@Test
	public void md5HashIsLowerHexOfUtf8() {
		// The result is 32 lowercase hex digits; the second case hashes the UTF-8 bytes of Chinese
		// text.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Misc.md5Hash("abc"));
		assertEquals("a7bac2239fcdcb3a067903d8077c4a07", Misc.md5Hash("中文"));
	}

	@Test
	public void numbersFallBackToDefault() {
		assertEquals(12, Misc.toInt("12"));
		assertEquals(0, Misc.toInt("x"));
		assertEquals(-1, Misc.toInt(null, -1));
		assertEquals(1.5, Misc.toDouble("1.5", 0), 0);
		assertEquals(7, Misc.toDouble("", 7), 0);
		assertEquals(7, Misc.toDouble(null, 7), 0);
	}

	@Test
	public void filterKeepsLettersDigitsAndCjk() {
		// Spaces, '-', '_', ASCII punctuation and full-width brackets are removed; Chinese
		// characters, letters and digits are kept.
		assertEquals("张三ab12", Misc.filterScpecialChar("张 三-ab_12!@（）"));
	}

	@Test
	public void encodeUrlIsUtf8AndNullSafe() {
		// null gives an empty string, and Chinese text is percent-encoded from its UTF-8 bytes.
		assertEquals("", Misc.encodeUrl(null));
		assertEquals("%E4%B8%AD%E6%96%87", Misc.encodeUrl("中文"));
	}

	@Test
	public void periodicTaskRunsOnlyWhenReady() throws InterruptedException {
		final AtomicBoolean ready = new AtomicBoolean();
		final CountDownLatch ran = new CountDownLatch(1);
		BackgroundExecutor executor = new BackgroundExecutor(1, 4) {
			@Override
			public boolean isReady(int taskFlags) {
				return ready.get();
			}
		};
		executor.execute(new Runnable() {
			@Override
			public void run() {
				ran.countDown();
			}
		}, 0, 0, 10);
		// While isReady is false the task must not run for 100 ms; after it turns true the task
		// must run within two seconds, so the executor checks readiness again rather than dropping
		// the task.
		assertFalse(ran.await(100, TimeUnit.MILLISECONDS));
		ready.set(true);
		assertTrue(ran.await(2, TimeUnit.SECONDS));
	}
}
