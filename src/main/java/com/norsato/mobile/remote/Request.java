package com.norsato.mobile.remote;

public class Request {

	public final String method;
	public final int id;
	public final Parameter[] parameters;

	int option;

	public Request(int id, String method, Parameter... parameters) {
		this.id = id;
		this.method = method;
		this.parameters = parameters;
	}

	/**
	 * False only when the last parameter is the Parameter.UNNOTIFY instance itself; an empty list
	 * counts as notifiable.
	 */
	public final boolean isNotify() {
		int len = parameters.length;
		if (0 == len || parameters[len - 1] != Parameter.UNNOTIFY) return true;
		return false;
	}

	/**
	 * Same rule as isNotify, for Parameter.UNNOTIFY_FORBIDDEN: true unless the last parameter is
	 * Parameter.UNNOTIFY_FORBIDDEN.
	 */
	public final boolean isNotifyForbidden() {
		int len = parameters.length;
		if (0 == len || parameters[len - 1] != Parameter.UNNOTIFY_FORBIDDEN) return true;
		return false;
	}
}
