/*
 * Stateless helpers for parsing with defaults, hashing, URL encoding, compact GMT timestamps,
 * stack traces and filtering characters.
 */
package com.norsato.tern.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 常用的静态方法；
 */
public final class Misc {
	public static final Logger _Logger = LoggerFactory.getLogger(Misc.class);

	/**
	 * 紧凑的GMT时间格式（17位，无'-'）
	 */
	static final String COMPACT_GMT = "yyyyMMddHHmmssSSS";
	/**
	 * 不带毫秒的格式（14位）
	 */
	static final String COMPACT_GMT_SECONDS = "yyyyMMddHHmmss";

	private Misc() {
	}

	/**
	 * 是否null或空串
	 * @param s
	 * @return
	 */
	public static boolean isEmpty(String s) {
		// Checks null before calling length, so null is treated as empty.
		return s == null || s.length() == 0;
	}

	/**
	 * 转为字符串，null返回""
	 * @param o
	 * @return
	 */
	public static String toString(Object o) {
		return o == null ? "" : o.toString();
	}

	/**
	 * 转为整数，无效时返回0
	 * @param s
	 * @return
	 */
	public static int toInt(String s) {
		return toInt(s, 0);
	}

	/**
	 * 转为整数
	 * @param s
	 * @param def 无效时的返回值
	 * @return
	 */
	public static int toInt(String s, int def) {
		try {
			// Integer.parseInt throws NumberFormatException for null as well, so null also gives
			// def.
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * 转为浮点数
	 * @param s
	 * @param def 无效时的返回值
	 * @return
	 */
	public static double toDouble(String s, double def) {
		// The check is needed because Double.parseDouble throws NullPointerException for null,
		// which the catch would not handle.
		if (s == null) {
			return def;
		}
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * 浮点数的十进制写法，不用科学计数法，供 new BigDecimal(...) 精确计算金额：0.1 为 "0.1"，1.0E-5 为 "0.000010"
	 * @param d
	 * @return
	 */
	public static String toDecimalString(double d) {
		// valueOf goes through Double.toString, so the result is the shortest decimal that reads
		// back as d, not the exact binary value.
		return BigDecimal.valueOf(d).toPlainString();
	}

	/**
	 * MD5摘要（UTF-8编码，32位小写十六进制）
	 * @param s
	 * @return
	 */
	public static String md5Hash(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest) {
				// forDigit gives lower-case digits, and 16 digest bytes at two characters each
				// give 32 characters.
				sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * URL编码（UTF-8），null返回""
	 * @param s
	 * @return
	 */
	public static String encodeUrl(String s) {
		if (s == null) {
			return "";
		}
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 格式化为紧凑的GMT时间：yyyyMMddHHmmssSSS
	 * @param d
	 * @return
	 */
	public static String formatCompactGMT(Date d) {
		return gmtFormat(COMPACT_GMT).format(d);
	}

	/**
	 * 解析紧凑的GMT时间（yyyyMMddHHmmssSSS或yyyyMMddHHmmss）
	 * @param s
	 * @return 无法解析时返回null
	 */
	public static Date parseDate(String s) {
		if (s == null) {
			return null;
		}
		String pattern;
		// Only the string length picks the pattern, 17 or 14 characters; any other length returns
		// null without an attempt to parse.
		if (s.length() == COMPACT_GMT.length()) {
			pattern = COMPACT_GMT;
		} else if (s.length() == COMPACT_GMT_SECONDS.length()) {
			pattern = COMPACT_GMT_SECONDS;
		} else {
			return null;
		}
		try {
			return gmtFormat(pattern).parse(s);
		} catch (ParseException e) {
			return null;
		}
	}

	static SimpleDateFormat gmtFormat(String pattern) {
		// A new formatter is built on each call because SimpleDateFormat is not thread-safe.
		// Strict parsing rejects values such as month 13 instead of rolling them over.
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		format.setLenient(false);
		return format;
	}

	/**
	 * 把异常堆栈加到sb
	 * @param t
	 * @param sb
	 * @return sb
	 */
	public static StringBuilder printStackTrace(Throwable t, StringBuilder sb) {
		StringWriter w = new StringWriter();
		t.printStackTrace(new PrintWriter(w));
		return sb.append(w.toString());
	}

	/**
	 * 去掉特殊字符，只保留字母、数字和汉字
	 * @param s
	 * @return
	 */
	public static String filterScpecialChar(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		// The loop walks by code point, so a character outside the BMP is kept or dropped as a
		// whole surrogate pair. A null s fails at s.length().
		for (int i = 0; i < s.length(); ) {
			int c = s.codePointAt(i);
			if (Character.isLetterOrDigit(c)) {
				sb.appendCodePoint(c);
			}
			i += Character.charCount(c);
		}
		return sb.toString();
	}
}
