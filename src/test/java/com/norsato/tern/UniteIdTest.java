/*
 * Checks how UniteId reads and writes its text forms: "ordinal@Type" for a local id,
 * "ordinal@Type@remote" for an id known to the server, and any other text as an undeclared id
 * whose id and ordinal are the whole text. changeTypeKeepRemote and changeType are checked for
 * keeping the remote id when the type changes, including when only the ordinal was stored.
 */
package com.norsato.tern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UniteIdTest {

	@Test
	public void localAndServerIdsRoundTripThroughText() {
		// The id is built from ordinal and type with no remote id, written to text and parsed
		// back.
		UniteId local = UniteId.valueOf(UniteId.valueOf("android_chief", "User", null).getId());
		assertEquals("android_chief@User", local.getId());
		assertEquals("android_chief", local.getOrdinal());
		assertEquals("User", local.getType());
		assertNull(local.getRemoteId());
		assertTrue(local.isDeclareType());

		UniteId server = UniteId.valueOf("g12@RouteGroup@g12");
		assertEquals("g12", server.getOrdinal());
		assertEquals("RouteGroup", server.getType());
		assertEquals("g12", server.getRemoteId());
		assertEquals("g12@RouteGroup@g12", server.getId());
		// The static getOrdinal cuts the text at the first '@' and returns text without an '@'
		// unchanged.
		assertEquals("x-1f", UniteId.getOrdinal("x-1f@Order"));
		assertEquals("x-1f", UniteId.getOrdinal("x-1f"));
	}

	@Test
	public void changeTypeKeepsTheRemoteIdAlsoAfterTheTableKeepsOnlyTheOrdinal() {
		// A bare ordinal is taken as the remote id too, so it appears both before and after the
		// new type.
		String station = UniteId.changeTypeKeepRemote("GisPortStation-7", Metadata.class);
		assertEquals("GisPortStation-7@Metadata@GisPortStation-7", station);
		// 表中只存序号，读回时再换类型，得到同一个标识
		assertEquals(station, UniteId.changeTypeKeepRemote(UniteId.getOrdinal(station), Metadata.class));
		// The remote id "r9" becomes the new ordinal and the old ordinal "a" is dropped.
		assertEquals("r9@Metadata@r9", UniteId.changeTypeKeepRemote("a@Route@r9", Metadata.class));
		// With no remote part only the type changes.
		assertEquals("x-1f@Metadata", UniteId.changeTypeKeepRemote("x-1f@Order", Metadata.class));
		assertEquals("x-1f@Metadata", UniteId.valueOf("x-1f@Order").changeType(Metadata.class).getId());
		assertNull(UniteId.changeTypeKeepRemote(null, Metadata.class));
	}

	@Test
	public void otherTextParsesAsAnUndeclaredId() {
		assertNull(UniteId.valueOf(null));
		// Spaces, a dot, an empty ordinal, a lowercase type and an empty trailing part each stop
		// the text being read as a declared id.
		for (String text : new String[] { "你好", "see me@Tom now", "a@b.com", "@User", "x@user", "a@B@" }) {
			UniteId uid = UniteId.valueOf(text);
			assertFalse(text, uid.isDeclareType());
			assertEquals(text, uid.getId());
			assertEquals(text, uid.getOrdinal());
		}
	}
}
