/*
 * Holds a station as a display name and a search code, parsed from "name,code" text or printed
 * back to it. The constructor splits on the public SEPARATOR field. toString rebuilds the text
 * from the current name and code, so after the setters run it can differ from the stored encoded
 * string.
 */
package com.norsato.chezhang.traffic;

import java.io.Serializable;

/**
 * 站点输入：显示的名字,搜索用的编码
 */
public final class StationModel implements Serializable {
	/**
	 * Public and not final, so changing it alters how the constructor splits. toString always
	 * joins with ",".
	 */
	public static String SEPARATOR = ","; // 分隔符

	/**
	 * Keeps the constructor input as given; setName and setSearch do not update it, and the
	 * no-argument constructor leaves it null.
	 */
	public String encoded; // 编码
	private String name; // 名字
	private String code; // 编码内容

	/**
	 * 由"名字,编码"格式的文本构造
	 */
	public StationModel(String encoded) {
		// encoded must not be null or split throws. Only the first two parts are kept, so "a"
		// leaves code null and "a,b,c" drops "c". String.split drops trailing empty parts, so "a,"
		// also leaves code null.
		this.encoded = encoded;
		// String.split treats SEPARATOR as a regular expression, so a value such as "|" would
		// split between every character.
		String[] items = encoded.split(SEPARATOR); // 分割
		if (items != null) {
			if (items.length > 0) {
				this.name = items[0]; // 名字
			}
			if (items.length > 1) {
				this.code = items[1]; // 编码
			}
		}
	}

	public StationModel() {
	}

	/**
	 * 设置名字
	 */

	public final void setName(String name) {
		this.name = name;
	}

	/**
	 * 设置编码
	 */
	public final void setSearch(String code) {
		// Sets the code that getSearch returns and that toString prints after the comma.
		this.code = code;
	}

	/**
	 * 获取编码
	 */

	public final String getSearch() {
		return code;
	}

	/**
	 * 获取名字
	 */
	public final String getName() {
		return name;
	}

	/**
	 * 返回"名字,编码"格式的字符串
	 */
	@Override
	public final String toString() {
		// Null fields print as "null".
		return (new StringBuilder()).append(name).append(",").append(code)
				.toString();
	}
}
