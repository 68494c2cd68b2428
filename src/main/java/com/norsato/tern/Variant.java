/*
 * Holds a Metatype tag and a raw value. Every getter dispatches on the Java class of the value,
 * not on the tag, so valueOf("5", Metatype.INT32) still converts as text. getString joins arrays
 * and collections through getIdArray, and getIdArray splits other values through getString. Each
 * only passes the other the kind of value it handles directly, so they never loop.
 */
package com.norsato.tern;

import com.norsato.tern.util.Misc;

import java.util.Collection;
import java.util.Date;

/**
 * 带类型的值，get*方法在类型之间宽松转换。
 * <p>
 * 存储形式是getString()：整数为十进制文本，浮点数为Double.toString，日期为
 * Misc.formatCompactGMT（yyyyMMddHHmmssSSS，GMT），数组为用','连接的元素
 * （与AbstractPersistent.toIdArrayString相同）。从存储读出的字符串值再转回来：
 * <ul>
 * <li>getInt/getLong：数值取整；文本按整数解析，不行再按浮点数解析后取整；日期取毫秒；否则为0；</li>
 * <li>getDouble：数值；文本按浮点数解析；否则为0；</li>
 * <li>getDate：日期；文本用Misc.parseDate解析；数值视为毫秒；否则为null；</li>
 * <li>getIdArray：数组原样（元素转文本）；文本按','拆分（""为空数组）；null为null。</li>
 * </ul>
 * 空值（isNull()）的get*返回null、0或null数组。
 */
public class Variant {
	/**
	 * 数组元素的分隔符
	 */
	public static final char ARRAY_SEPARATOR = ',';

	/**
	 * 空值，Mapped中没有的字段返回它
	 */
	public static final Variant NULL = new Variant(Metatype.OBJECT, null);

	final Metatype m_Type;
	final Object m_Value;

	/**
	 * Nothing checks that the tag matches the value's class.
	 */
	Variant(Metatype type, Object value) {
		m_Type = type;
		m_Value = value;
	}

	/**
	 * @param autoType
	 *            true时按值的Java类型定类型：String为STRING，Integer/Short/Byte为INT32，
	 *            Long为INT64，Double/Float为DOUBLE，Date为DATE，String[]和Collection
	 *            （转为String[]）为ARRAY_STRING，Mapped为MAPPED，其它（如byte[]）和null为OBJECT；
	 *            false时为OBJECT
	 */
	public Variant(Object value, boolean autoType) {
		Metatype type = Metatype.OBJECT;
		if (autoType) {
			if (value instanceof String) {
				type = Metatype.STRING;
			} else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
				type = Metatype.INT32;
				// Short and Byte are widened to Integer and Float to Double, so getObject gives
				// only Integer or Double for these tags.
				value = Integer.valueOf(((Number) value).intValue());
			} else if (value instanceof Long) {
				type = Metatype.INT64;
			} else if (value instanceof Double || value instanceof Float) {
				type = Metatype.DOUBLE;
				value = Double.valueOf(((Number) value).doubleValue());
			} else if (value instanceof Date) {
				type = Metatype.DATE;
			} else if (value instanceof String[]) {
				type = Metatype.ARRAY_STRING;
			} else if (value instanceof Collection) {
				type = Metatype.ARRAY_STRING;
				// The collection is copied into a new String[] here, so later changes to it are
				// not seen.
				value = toStrings(((Collection<?>) value).toArray());
			} else if (value instanceof Mapped) {
				type = Metatype.MAPPED;
			}
		}
		m_Type = type;
		m_Value = value;
	}

	public static Variant valueOf(String v) {
		return new Variant(Metatype.STRING, v);
	}

	public static Variant valueOf(int v) {
		return new Variant(Metatype.INT32, Integer.valueOf(v));
	}

	public static Variant valueOf(long v) {
		return new Variant(Metatype.INT64, Long.valueOf(v));
	}

	public static Variant valueOf(double v) {
		return new Variant(Metatype.DOUBLE, Double.valueOf(v));
	}

	public static Variant valueOf(Double v) {
		return new Variant(Metatype.DOUBLE, v);
	}

	public static Variant valueOf(Date v) {
		return new Variant(Metatype.DATE, v);
	}

	/**
	 * 指定类型的值，如(String[], ARRAY_STRING)、(SerializeMapped, MAPPED)。
	 */
	public static Variant valueOf(Object v, Metatype type) {
		return new Variant(type, v);
	}

	public Metatype getType() {
		return m_Type;
	}

	public boolean isNull() {
		return m_Value == null;
	}

	/**
	 * @return 原值：嵌套记录为Mapped，数组为数组，其它为String/Integer/...
	 */
	public Object getObject() {
		return m_Value;
	}

	/**
	 * @return 存储形式的文本；空值为null
	 */
	public String getString() {
		Object v = m_Value;
		if (v == null || v instanceof String) {
			return (String) v;
		} else if (v instanceof Date) {
			return Misc.formatCompactGMT((Date) v);
		} else if (v instanceof Object[] || v instanceof Collection) {
			String[] ss = getIdArray();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < ss.length; i++) {
				if (i > 0) {
					sb.append(ARRAY_SEPARATOR);
				}
				if (ss[i] != null) {
					sb.append(ss[i]);
				}
			}
			return sb.toString();
		}
		// Other values use toString: a Double 2.0 gives "2.0", and a Mapped gives whatever its
		// toString returns.
		return v.toString();
	}

	public int getInt() {
		// Narrowing keeps the low 32 bits, so a long of 4294967297 gives 1.
		return (int) getLong();
	}

	public long getLong() {
		Object v = m_Value;
		if (v instanceof Number) {
			return ((Number) v).longValue();
		} else if (v instanceof Date) {
			return ((Date) v).getTime();
		} else if (v instanceof String) {
			String s = ((String) v).trim();
			try {
				return Long.parseLong(s);
			} catch (NumberFormatException e) {
				return (long) Misc.toDouble(s, 0);
			}
		}
		return 0;
	}

	public double getDouble() {
		Object v = m_Value;
		if (v instanceof Number) {
			return ((Number) v).doubleValue();
		} else if (v instanceof String) {
			return Misc.toDouble(((String) v).trim(), 0);
		}
		return 0;
	}

	public Date getDate() {
		Object v = m_Value;
		if (v instanceof Date) {
			return (Date) v;
		} else if (v instanceof String) {
			return Misc.parseDate((String) v);
		} else if (v instanceof Number) {
			return new Date(((Number) v).longValue());
		}
		return null;
	}

	/**
	 * @return 标识（或字符串）数组；空值为null
	 */
	public String[] getIdArray() {
		Object v = m_Value;
		if (v == null || v instanceof String[]) {
			// The held String[] itself is returned, not a copy, so writing into it changes this
			// Variant.
			return (String[]) v;
		} else if (v instanceof Object[]) {
			return toStrings((Object[]) v);
		} else if (v instanceof Collection) {
			return toStrings(((Collection<?>) v).toArray());
		}
		String s = getString();
		if (s.length() == 0) {
			return new String[0];
		}
		// The -1 limit keeps trailing empties: "a,,b" gives {"a","","b"} and "a," gives {"a",""}.
		// Null elements that getString joined come back as "".
		return s.split(String.valueOf(ARRAY_SEPARATOR), -1);
	}

	/**
	 * Nested Variant elements use their storage text; null elements stay null.
	 */
	static String[] toStrings(Object[] array) {
		String[] ss = new String[array.length];
		for (int i = 0; i < array.length; i++) {
			Object o = array[i];
			if (o instanceof Variant) {
				ss[i] = ((Variant) o).getString();
			} else if (o != null) {
				ss[i] = o.toString();
			}
		}
		return ss;
	}
}
