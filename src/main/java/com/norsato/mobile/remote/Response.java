/*
 * Holds the request id, status code and decoded result of one remote call.
 */
package com.norsato.mobile.remote;

public class Response {

	public final int id;
	public final int status;
	public final Object result;

	public Response(int id, int status, Object result) {
		this.id = id;
		this.status = status;
		this.result = result;
	}

	/**
	 * Only status 0 counts as success.
	 */
	public final boolean isSuccess() {
		return status == 0;
	}

	public final Object getResult() {
		return result;
	}
}
