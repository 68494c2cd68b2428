/*
 * Decides whether the Apache HTTP client should send a failed request again, based on the
 * exception type and the number of attempts made so far.
 */
package com.norsato.ui.app;

import java.io.IOException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.protocol.HttpContext;

final class ConnectRetryHandler implements HttpRequestRetryHandler {
	// Retries once after a connect timeout or a missing response.
	@Override
	public final boolean retryRequest(final IOException exception,
			final int executionCount, final HttpContext context) {
		// executionCount is 1 after the first failed attempt, so only that attempt is repeated;
		// any other IOException is never retried.
		if (executionCount < 2
				&& (exception instanceof ConnectTimeoutException || exception instanceof NoHttpResponseException)) {
			return true;
		}
		return false;
	}
}
