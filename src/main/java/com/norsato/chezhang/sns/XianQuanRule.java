/*
 * Holds one rule's number, title and content. The constructor sets them, there are no setters, and
 * the getters only read them; SnsDi.loadXuanQianRule returns lists of these objects.
 */
package com.norsato.chezhang.sns;

public class XianQuanRule {

	private int m_Number;
	private String m_Title;
	private String m_Content;

	public XianQuanRule(int number, String title, String content) {
		this.m_Number = number;
		this.m_Title = title;
		this.m_Content = content;
	}

	public int getNumber() {
		return m_Number;
	}

	public String getTitle() {
		return m_Title;
	}

	public String getContent() {
		return m_Content;
	}
}
