/*
 * Holds one string helper that turns simple server-side HTML into plain text.
 */
package com.norsato.util;

/**
 * 通用工具
 */
public final class Utils {

	private Utils() {
	}

	/**
	 * 服务端 html 内容转为文本：&lt;br&gt;、&lt;br/&gt;、&lt;/p&gt; 换行，去掉 &lt;p&gt;，
	 * 再还原 &amp;lt; &amp;gt; &amp;nbsp;（标记先处理，转义的标记保留为文本）。null 或空串原样返回。
	 */
	public static String decodeHTML(String content) {
		if (content != null && content.length() != 0) {
			content = content.replaceAll("<br>", "\n");
			content = content.replaceAll("<p>", "");
			content = content.replaceAll("</p>", "\n");
			content = content.replaceAll("<br/>", "\n");
			// For example, "x&lt;p&gt;<p>y</p>" becomes "x<p>y" followed by a newline.
			content = content.replaceAll("&lt;", "<");
			content = content.replaceAll("&gt;", ">");
			content = content.replaceAll("&nbsp;", " ");
		}
		return content;
	}
}
