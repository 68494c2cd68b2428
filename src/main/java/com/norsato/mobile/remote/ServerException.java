/*
 * Checked exception whose only state is the status text given to the constructor.
 */
package com.norsato.mobile.remote;

import java.io.IOException;

/**
 * Extends IOException so it can pass through methods that declare IOException; the message is the
 * status text.
 */
public final class ServerException extends IOException {

	public ServerException(String statusText) {
		super(statusText);
	}
}
