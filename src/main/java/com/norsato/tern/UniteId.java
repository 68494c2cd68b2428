/*
 * Parsing splits on the first two '@' characters and checks each piece. Any failure falls back to
 * an untyped id whose ordinal and remote are both the whole text, so getId gives the input back.
 * Instances are immutable; changeType and changeTypeKeepRemote always build new ones.
 */
package com.norsato.tern;

/**
 * 统一标识：本地序号（ordinal，本地表的主键）、类型名（type）和可选的远程标识（remote）。
 * <p>
 * 文本形式（getId()）：
 * <ul>
 * <li><code>ordinal@Type</code>：只在本地的对象，如"android_chief@User"、"x-1f@AddressFriend"；</li>
 * <li><code>ordinal@Type@remote</code>：有远程标识的对象，如"g12@RouteGroup@g12"。</li>
 * </ul>
 * ordinal和remote不空，不含'@'、','和空白；Type以A-Z开头，其后只有字母、数字和'_'。
 * 这样的文本是声明了类型的标识（isDeclareType()为true）。
 * <p>
 * 其它任何文本（如服务端的"GisPortStation-7"、只有序号的"x-1f"、聊天文字）也能解析：
 * 序号和远程标识都是这段文本，类型为null，getId()还原为原文本。本地表只存序号，
 * 所以从表中读出的对象经changeTypeKeepRemote后仍带着它的远程标识。
 * <p>
 * changeTypeKeepRemote换成本地类型并保留远程标识；有远程标识时序号就取远程标识，
 * 所以同一个服务端对象总落在同一行上。本地新对象的序号由PersisterCache.getNewId()
 * 生成："x-"加十六进制数。valueOf(null)返回null。
 */
public class UniteId {
	static final char SEPARATOR = '@';

	final String m_Ordinal;
	final String m_Type;
	final String m_Remote;

	UniteId(String ordinal, String type, String remote) {
		m_Ordinal = ordinal;
		m_Type = type;
		m_Remote = remote;
	}

	/**
	 * 解析标识文本。
	 * 
	 * @return id为null时返回null；不是声明类型的文本也返回对象（isDeclareType()为false）
	 */
	public static UniteId valueOf(String id) {
		if (id == null) {
			return null;
		}
		int a = id.indexOf(SEPARATOR);
		// a > 0 rejects a leading '@': "@User" would have an empty ordinal, so it becomes untyped.
		if (a > 0) {
			int b = id.indexOf(SEPARATOR, a + 1);
			String ordinal = id.substring(0, a);
			// Everything after the second '@' is the remote. "a@T@b@c" gets remote "b@c", which
			// isPart rejects, so the whole text stays untyped.
			String type = b < 0 ? id.substring(a + 1) : id.substring(a + 1, b);
			String remote = b < 0 ? null : id.substring(b + 1);
			// The type must start with an ASCII capital, so "x-1f@user" is untyped; an empty
			// remote, as in "a@T@", also fails isPart.
			if (isPart(ordinal) && isType(type) && (remote == null || isPart(remote))) {
				return new UniteId(ordinal, type, remote);
			}
		}
		return new UniteId(id, null, id);
	}

	/**
	 * @param remoteId
	 *            可为null
	 */
	public static UniteId valueOf(String ordinal, String type, String remoteId) {
		return new UniteId(ordinal, type, remoteId);
	}

	/**
	 * 把标识换成clazz的类型，保留远程标识。
	 * 
	 * @return id为null时返回null
	 */
	public static String changeTypeKeepRemote(String id, Class<?> clazz) {
		UniteId uid = valueOf(id);
		if (uid == null) {
			return null;
		}
		// Untyped "GisPortStation-7" with class RouteGroup becomes
		// "GisPortStation-7@RouteGroup@GisPortStation-7". Typed "x-1f@AddressFriend" has no remote
		// and becomes "x-1f@RouteGroup".
		String ordinal = uid.m_Remote != null ? uid.m_Remote : uid.m_Ordinal;
		return new UniteId(ordinal, clazz.getSimpleName(), uid.m_Remote).getId();
	}

	/**
	 * @return 标识文本的序号部分（本地表主键）；id为null时返回null
	 */
	public static String getOrdinal(String id) {
		UniteId uid = valueOf(id);
		return uid == null ? null : uid.m_Ordinal;
	}

	/**
	 * @return 同一序号和远程标识，类型换成clazz
	 */
	public UniteId changeType(Class<?> clazz) {
		// Unlike changeTypeKeepRemote, the ordinal is kept even when a remote id exists.
		return new UniteId(m_Ordinal, clazz.getSimpleName(), m_Remote);
	}

	/**
	 * @return 完整的标识文本
	 */
	public String getId() {
		// Without a type only the ordinal is printed, and the remote is left out of the text as
		// well.
		if (m_Type == null) {
			return m_Ordinal;
		}
		StringBuilder sb = new StringBuilder(m_Ordinal).append(SEPARATOR).append(m_Type);
		if (m_Remote != null) {
			sb.append(SEPARATOR).append(m_Remote);
		}
		return sb.toString();
	}

	public String getOrdinal() {
		return m_Ordinal;
	}

	/**
	 * @return 远程标识，可能为null
	 */
	public String getRemoteId() {
		return m_Remote;
	}

	/**
	 * @return 类型名，未声明类型时为null
	 */
	public String getType() {
		return m_Type;
	}

	/**
	 * @return 发给服务端的部分，即远程标识
	 */
	public String getUuid() {
		return m_Remote;
	}

	/**
	 * @return 解析的文本是否是声明了类型的标识
	 */
	public boolean isDeclareType() {
		return m_Type != null;
	}

	static boolean isPart(String s) {
		if (s.length() == 0) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == SEPARATOR || c == ',' || Character.isWhitespace(c)) {
				return false;
			}
		}
		return true;
	}

	static boolean isType(String s) {
		if (s.length() == 0 || s.charAt(0) < 'A' || s.charAt(0) > 'Z') {
			return false;
		}
		for (int i = 1; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!(c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_')) {
				return false;
			}
		}
		return true;
	}
}
