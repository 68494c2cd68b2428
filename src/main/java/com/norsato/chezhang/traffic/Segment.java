/*
 * Holds a from/to pair of place names for one leg and renders it as "from-to" text.
 */
package com.norsato.chezhang.traffic;

import com.norsato.tern.util.StringUtil;

/**
 * 每一个路段
 */
public final class Segment {
	private String from; // 起点
	private String to; // 目的地

	/**
	 * 获取起点
	 */

	public final String getFrom() {
		return from;
	}

	public final void setFrom(String from) {
		this.from = from;
	}

	/**
	 * 获取目的地
	 */

	public final String getTo() {
		return to;
	}

	public final void setTo(String to) {
		this.to = to;
	}

	/**
	 * 返回字符串表示,输出起点-目的地格式
	 */

	@Override
	public final String toString() {
		// The dash is appended unconditionally, so from "A" and to "B" give "A-B", and a side
		// judged empty leaves just the dash beside the other.
		return (new StringBuilder()).append(StringUtil.isEmpty(from) ? "" : from)
				.append("-").append(StringUtil.isEmpty(to) ? "" : to).toString();
	}
}
