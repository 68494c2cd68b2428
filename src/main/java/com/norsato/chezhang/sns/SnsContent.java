/*
 * Holds a content item's integer kind, its source and its text, all set once by the constructor.
 */
package com.norsato.chezhang.sns;

public class SnsContent {
	private int kind;
	private String source;
	private String content;
	public SnsContent(int kind, String source, String content) {
		this.kind = kind;
		this.source = source;
		this.content = content;
	}
}
