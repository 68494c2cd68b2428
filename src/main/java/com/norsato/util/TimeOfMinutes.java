/*
 * A single rule deciding whether a minute count represents a real duration.
 */
package com.norsato.util;

/**
 * 以分钟计的时长
 */
public final class TimeOfMinutes {

	private TimeOfMinutes() {
	}

	/**
	 * 没有时长：0 或负数（与 PageHelp.min2DHM 的判断一致）
	 */
	public static boolean isInvalid(int minutes) {
		return minutes <= 0;
	}
}
