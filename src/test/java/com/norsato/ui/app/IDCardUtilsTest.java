/*
 * Checks IDCardUtils on Chinese identity card numbers: validateCard tests length, birth date and
 * check digit, and getAgeByIdCard counts full years from the birth date inside the number and
 * returns -1 for a number too short to hold one.
 */
package com.norsato.ui.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class IDCardUtilsTest {

	@Test
	public void checksFormatBirthDateAndCheckDigit() {
		// An 'X' check digit is accepted in either case, and the 15-digit form is accepted too.
		assertTrue(IDCardUtils.validateCard("11010519491231002X"));
		assertTrue(IDCardUtils.validateCard("11010519491231002x"));
		assertTrue(IDCardUtils.validateCard("110105491231002"));
		// wrong check digit, impossible birth date, wrong length
		assertFalse(IDCardUtils.validateCard("110105194912310021"));
		// The birth date part is the 30th of February, which does not exist.
		assertFalse(IDCardUtils.validateCard("110105194902300022"));
		assertFalse(IDCardUtils.validateCard("1101051949123100"));
	}

	@Test
	public void ageCountsFullYearsAndIsNegativeForBadNumbers() {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		Calendar c = Calendar.getInstance();
		// Born exactly 30 years ago today gives 30; born one day later the birthday has not come
		// yet, which gives 29.
		c.add(Calendar.YEAR, -30);
		assertEquals(30, IDCardUtils.getAgeByIdCard("110105" + f.format(c.getTime()) + "0010"));
		c.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(29, IDCardUtils.getAgeByIdCard("110105" + f.format(c.getTime()) + "0010"));
		assertEquals(-1, IDCardUtils.getAgeByIdCard("1101051949"));
	}
}
