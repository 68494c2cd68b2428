package com.norsato.mobile.remote;

public class Request {

	public final String method;
	public final int id;
	public final Param[] params;

	int flags;

	public Request(int id, String method, Param... params) {
		this.id = id;
		this.method = method;
		this.params = params;
	}

	/**
	 * False only when the last param is the Param.UNNOTIFY instance itself; an empty list counts
	 * as notifiable.
	 */
	public final boolean isNotifiable() {
		int len = params.length;
		if (0 == len || params[len - 1] != Param.UNNOTIFY) return true;
		return false;
	}

	/**
	 * Same rule as isNotifiable, for Param.UNNOTIFY_FORBIDDEN.
	 */
	public final boolean isNotifyAllowed() {
		int len = params.length;
		if (0 == len || params[len - 1] != Param.UNNOTIFY_FORBIDDEN) return true;
		return false;
	}
}
