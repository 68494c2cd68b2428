/*
 * Checks that a Variant keeps its value when written out as text and read back, as happens when a
 * table holds the getString() form, and that the getters convert loosely instead of throwing. The
 * type inferred by the two-argument constructor is checked for a List, an Integer and a byte
 * array.
 */
package com.norsato.tern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class VariantTest {

	/** 存储形式是getString()，从表中读回的是字符串值 */
	static Variant stored(Variant v) {
		return Variant.valueOf(v.getString());
	}

	@Test
	public void storedStringsConvertBack() {
		assertEquals(-42, stored(Variant.valueOf(-42)).getInt());
		assertEquals(1L << 40, stored(Variant.valueOf(1L << 40)).getLong());
		assertEquals(12.5, stored(Variant.valueOf(12.5)).getDouble(), 0);
		Date d = new Date(1400000000123L);
		// Dates are stored as 17 digits, the same form Misc.formatCompactGMT gives in MiscTest.
		assertEquals("20140513165320123", Variant.valueOf(d).getString());
		assertEquals(d, stored(Variant.valueOf(d)).getDate());
		String[] ids = { "g1@RouteGroup@g1", "x-2@RouteGroup" };
		assertArrayEquals(ids, stored(Variant.valueOf(ids, Metatype.ARRAY_ID)).getIdArray());
		// An empty array comes back as an empty array rather than null.
		assertArrayEquals(new String[0], stored(Variant.valueOf(new String[0], Metatype.ARRAY_STRING)).getIdArray());
		assertNull(stored(Variant.valueOf((Date) null)).getDate());
	}

	@Test
	public void conversionsAreLenient() {
		// "12.7" is cut to 12, text that is not a number gives 0, and NULL gives 0 and a null
		// array.
		assertEquals(12, Variant.valueOf("12.7").getInt());
		assertEquals(0, Variant.valueOf("abc").getInt());
		assertEquals(0, Variant.NULL.getInt());
		assertNull(Variant.NULL.getIdArray());
		// Dashed date text is not accepted and gives null, while a long is read as milliseconds.
		assertNull(Variant.valueOf("2014-05-13").getDate());
		assertEquals(new Date(5), Variant.valueOf(5L).getDate());
		assertEquals(3.0, Variant.valueOf(3).getDouble(), 0);
		// With the flag true the type follows the Java type: a List becomes ARRAY_STRING and
		// prints joined by commas, an Integer becomes INT32 and a byte array OBJECT.
		Variant list = new Variant(Arrays.asList("a", "b"), true);
		assertEquals(Metatype.ARRAY_STRING, list.getType());
		assertEquals("a,b", list.getString());
		assertEquals(Metatype.INT32, new Variant(Integer.valueOf(5), true).getType());
		assertEquals(Metatype.OBJECT, new Variant(new byte[1], true).getType());
	}
}
