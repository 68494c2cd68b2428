/*
 * Holds a start and destination as plain strings with getters and setters and, unlike Segment, no
 * text formatting.
 */
package com.norsato.chezhang.traffic;

/**
 * 文本对
 */
public final class TextPair {
	private String from;
	private String to;

	/**
	 * 起点
	 */
	public final String getFrom() {
		return from;
	}

	public final void setFrom(String from) {
		this.from = from;
	}

	/**
	 * 目的地
	 */
	public final String getTo() {
		return to;
	}

	public final void setTo(String to) {
		this.to = to;
	}
}
