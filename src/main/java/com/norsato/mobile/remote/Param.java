package com.norsato.mobile.remote;

public final class Param {

	/**
	 * Request checks these by identity, so Param.of("unnotify", 1) is not treated as UNNOTIFY.
	 */
	public static final Param UNNOTIFY = new Param("unnotify", 1);
	public static final Param UNNOTIFY_FORBIDDEN = new Param("unnotify_forbidden", 1);

	public static Param of(String name, Object value) {
		return new Param(name, value);
	}

	public final String name;
	public final Object value;

	private Param(String name, Object v) {
		this.name = name;
		value = v;
	}
}
