package com.norsato.chezhang.traffic;

/**
 * 结果对
 */
public final class ResultPair {
	/**
	 * Public mutable fields; both stay null until assigned.
	 */
	public String first; // 首个
	public String second; // 第二个
}
