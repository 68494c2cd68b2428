/*
 * Immutable name/value pair; because the constructor is private, instances come only from valueOf
 * or the two shared constants.
 */
package com.norsato.mobile.remote;

public final class Parameter {

	/**
	 * Request checks these by identity, so Parameter.valueOf("unnotify", 1) is not treated as UNNOTIFY.
	 */
	public static final Parameter UNNOTIFY = new Parameter("unnotify", 1);
	public static final Parameter UNNOTIFY_FORBIDDEN = new Parameter("unnotify_forbidden", 1);

	/**
	 * Always builds a new instance, even for a name and value already in use.
	 */
	public static Parameter valueOf(String name, Object value) {
		return new Parameter(name, value);
	}

	public final String name;
	public final Object value;

	private Parameter(String name, Object v) {
		this.name = name;
		value = v;
	}
}
