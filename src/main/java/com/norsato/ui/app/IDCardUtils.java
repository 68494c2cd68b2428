/*
 * validateCard normalises the number, checks its shape, and parses the embedded birth date with
 * getBirthday; for 18 digits it also compares the weighted-sum check character. getAgeByIdCard
 * reuses the same birth-date parsing.
 */
package com.norsato.ui.app;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 居民身份证号码（GB 11643）：18 位号码校验，15 位老号码只校验数字和出生日期。
 */
public final class IDCardUtils {
	/** 前 17 位的加权因子 */
	private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	/** 加权和模 11 对应的校验码 */
	private static final char[] CHECK_CODES = { '1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2' };

	private IDCardUtils() {
	}

	/**
	 * 号码格式、出生日期和（18 位时）校验码都正确
	 */
	public static boolean validateCard(String id) {
		if (id == null) {
			return false;
		}
		// Upper-casing lets a lowercase x pass as the check character.
		String card = id.trim().toUpperCase();
		if (card.length() == 15) {
			// Old 15-digit numbers have no check character, so only the digits and the birth date
			// are checked.
			return card.matches("\\d{15}") && getBirthday(card) != null;
		}
		if (card.length() != 18 || !card.matches("\\d{17}[\\dX]") || getBirthday(card) == null) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (card.charAt(i) - '0') * WEIGHTS[i];
		}
		// For example, a weighted sum of 189 gives 189 % 11 = 2, so the last character must be
		// 'X'.
		return CHECK_CODES[sum % 11] == card.charAt(17);
	}

	/**
	 * 按号码中的出生日期计算到今天的周岁；号码无法解析时返回 -1
	 */
	public static int getAgeByIdCard(String id) {
		if (id == null) {
			return -1;
		}
		Date birthday = getBirthday(id.trim());
		if (birthday == null) {
			return -1;
		}
		Calendar birth = Calendar.getInstance();
		birth.setTime(birthday);
		Calendar now = Calendar.getInstance();
		int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		// 今年的生日还没到，少一岁
		int nowDay = now.get(Calendar.MONTH) * 100 + now.get(Calendar.DAY_OF_MONTH);
		int birthDay = birth.get(Calendar.MONTH) * 100 + birth.get(Calendar.DAY_OF_MONTH);
		// MONTH is zero-based, but only the order matters: born 15 March with today 10 March gives
		// 210 < 215, so one year is subtracted.
		if (nowDay < birthDay) {
			age--;
		}
		return age;
	}

	/**
	 * 18 位取第 7～14 位（yyyyMMdd），15 位取第 7～12 位（yyMMdd，19xx 年）
	 */
	private static Date getBirthday(String card) {
		String birth;
		if (card.length() == 18) {
			birth = card.substring(6, 14);
		} else if (card.length() == 15) {
			birth = "19" + card.substring(6, 12);
		} else {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		// Non-lenient parsing rejects impossible dates such as 19990230 instead of rolling them
		// into March.
		format.setLenient(false);
		try {
			Date date = format.parse(birth);
			// A birth date later than now is treated as invalid.
			return date.after(new Date()) ? null : date;
		} catch (ParseException e) {
			return null;
		}
	}
}
