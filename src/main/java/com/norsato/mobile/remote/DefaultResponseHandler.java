/*
 * Default handler: passes responses through unchanged and turns exceptions into logged error
 * Responses.
 */
package com.norsato.mobile.remote;

import com.norsato.tern.util.StringUtil;

import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.http.NoHttpResponseException;

final class DefaultResponseHandler implements RemoteClient.ResponseHandler {

	@Override
	public final Response onError(Exception e, Request req) {
		StringUtil.logger.error(e.toString(), e);
		// Socket, unknown-host and no-reply failures get status -61440; every other exception gets
		// -57344.
		if (e instanceof SocketException || e instanceof UnknownHostException || e instanceof NoHttpResponseException) {
			return new Response(req.id, -61440, e.toString());
		}
		return new Response(req.id, -57344, e.toString());
	}

	@Override
	public final Response onResponse(Response res, Request req) {
		return res;
	}
}
