/*
 * One static call that turns HTML markup into plain text through Android's Html.fromHtml.
 */
package com.norsato.util;

import android.text.Html;

/**
 * html 文本格式
 */
public final class HtmlFormater {

	private HtmlFormater() {
	}

	/**
	 * 去掉 html 标记，实体还原为字符（如消息标题）
	 */
	public static String htmlTotext(String html) {
		return Html.fromHtml(html).toString();
	}
}
