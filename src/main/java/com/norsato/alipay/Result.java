/*
 * Reads only the resultStatus field of a payment result string and answers four yes/no checks
 * against known status codes. A missing status becomes an empty string, so all four checks are
 * false for it and for any other code.
 */
package com.norsato.alipay;

/**
 * 支付宝客户端支付结果串的解析：resultStatus={9000};memo={...};result={...}。
 * 状态码取支付宝客户端公开的结果码。
 */
public class Result {
	/** 订单支付成功 */
	private static final String STATUS_SUCCESS = "9000";
	/** 用户中途取消 */
	private static final String STATUS_CANCELED = "6001";
	/** 订单数据格式错误 */
	private static final String STATUS_DATA_ERROR = "4001";
	/** 账户被冻结或不允许支付 */
	private static final String STATUS_NOT_ALLOWED = "4003";

	private final String m_Status;

	public Result(String raw) {
		// A null raw string throws NullPointerException inside getValue.
		m_Status = getValue(raw, "resultStatus");
	}

	/**
	 * 取 key={value} 中的 value，没有该项时为空串。
	 */
	private static String getValue(String raw, String key) {
		// Example: for "resultStatus={9000};memo={}" the prefix is found at 0, start moves past
		// "resultStatus={", and the first '}' after it gives "9000". A value that itself contains
		// '}' is cut at that brace.
		String prefix = key + "={";
		int start = raw.indexOf(prefix);
		if (start < 0) {
			return "";
		}
		start += prefix.length();
		int end = raw.indexOf('}', start);
		return end < 0 ? "" : raw.substring(start, end);
	}

	public boolean isPaySuccess() {
		return STATUS_SUCCESS.equals(m_Status);
	}

	public boolean isCanceled() {
		return STATUS_CANCELED.equals(m_Status);
	}

	public boolean isErrrorDataType() {
		return STATUS_DATA_ERROR.equals(m_Status);
	}

	public boolean isNotAllowedPay() {
		return STATUS_NOT_ALLOWED.equals(m_Status);
	}
}
