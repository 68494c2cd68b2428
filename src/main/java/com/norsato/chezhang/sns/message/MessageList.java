/*
 * Holds one public, untyped list of messages with no accessors.
 */
package com.norsato.chezhang.sns.message;

import java.util.List;

public final class MessageList {

	public List messages;
}
