/*
 * Encodes a Mapped record as one line of x-omni/hex text. write builds the whole record in m_Buf,
 * then writes its bytes and clears the buffer. writeRecord, writeField and writeValue call one
 * another for nested records and arrays. flush only flushes the stream.
 */
package com.norsato.tern.serialize;

import com.norsato.tern.Mapped;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.RawMapped;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Collection;

/**
 * "x-omni/hex"格式的输出：一条消息就是一条顶层记录，全是可打印的ASCII字符，不换行。
 * 
 * <pre>
 * message = record                                   顶层记录，类型名为空（匿名）
 * record  = "{" hex(类型名) ":" { hex(字段名) "=" value } "}"
 * value   = "S" hex(文本) ";"                         STRING
 *         | "I" 十进制 ";"                            INT32
 *         | "L" 十进制 ";"                            INT64
 *         | "D" Double.toString ";"                  DOUBLE
 *         | "T" 十进制毫秒（1970-01-01 UTC起） ";"      DATE
 *         | "A" "[" { value } "]"                    ARRAY_ID
 *         | "V" "[" { value } "]"                    ARRAY_STRING
 *         | "O" "[" { value } "]"                    OBJECT：其它数组，如记录的列表
 *         | "B" hex(字节) ";"                         OBJECT：byte[]
 *         | "M" record                               MAPPED：嵌套记录，带类型名（Metadata的名字）
 *         | "N" 类型字母 ";"                           空值，类型字母为上面的S I L D T A V O M
 * hex(文本) = 文本的UTF-8字节，每字节两个小写十六进制数字（空文本为空串）
 * </pre>
 * 
 * 例：{_id=1, _method="poll"}写作 <code>{:5f6964=I1;5f6d6574686f64=S706f6c6c;}</code>。
 * <br/>
 * 解码（HexUnserializer）得到同样类型的Variant：数组为Variant的Object[]，嵌套记录为SerializeMapped。
 * OBJECT类型的其它值按其Java类型自动定类型后写出，仍是OBJECT的按文本（S）写出。
 */
public class HexSerializer implements Serializer {
	static final Charset UTF8 = Charset.forName("UTF-8");
	static final char[] DIGITS = "0123456789abcdef".toCharArray();

	final OutputStream m_Out;
	final StringBuilder m_Buf = new StringBuilder();

	public HexSerializer(OutputStream out) {
		m_Out = out;
	}

	@Override
	public void write(Mapped record) throws IOException {
		writeRecord(record);
		m_Out.write(m_Buf.toString().getBytes(UTF8));
		m_Buf.setLength(0);
	}

	@Override
	public void flush() throws IOException {
		m_Out.flush();
	}

	void writeRecord(Mapped m) throws IOException {
		Metadata md = m.getMetadata();
		m_Buf.append('{');
		// A record without metadata is written as anonymous, starting with "{:".
		hex(md == null ? "" : md.getName());
		m_Buf.append(':');
		// A RawMapped supplies its own field names in insertion order, including names not in its
		// metadata; any other Mapped needs metadata to list its fields.
		if (m instanceof RawMapped) {
			for (String name : ((RawMapped) m).names()) {
				writeField(name, m.get(name));
			}
		} else if (md != null) {
			for (int i = 0; i < md.size(); i++) {
				Metaitem item = md.get(i);
				writeField(item.name, m.get(item.name));
			}
		} else {
			throw new IOException("记录没有字段列表：" + m);
		}
		m_Buf.append('}');
	}

	void writeField(String name, Variant v) throws IOException {
		hex(name);
		m_Buf.append('=');
		writeValue(v);
	}

	void writeValue(Variant v) throws IOException {
		if (v == null) {
			v = Variant.NULL;
		}
		Metatype type = v.getType();
		Object o = v.getObject();
		// An OBJECT is written as B for byte[] and as O for arrays or collections. Any other value
		// is typed again from its Java class, and if it is still OBJECT it is written as its
		// string form. That gives a value that is not OBJECT, so the recursion stops after one
		// step.
		if (type == Metatype.OBJECT && o != null) {
			if (o instanceof byte[]) {
				m_Buf.append('B');
				hex((byte[]) o);
				m_Buf.append(';');
				return;
			} else if (o instanceof Object[] || o instanceof Collection) {
				writeArray('O', v);
				return;
			}
			Variant auto = new Variant(o, true);
			if (auto.getType() == Metatype.OBJECT) {
				auto = Variant.valueOf(v.getString());
			}
			writeValue(auto);
			return;
		}
		// Null values keep their declared type, for example a null STRING becomes "NS;".
		if (o == null || (type == Metatype.DATE && v.getDate() == null)) {
			m_Buf.append('N').append(letter(type)).append(';');
			return;
		}
		switch (type) {
		case STRING:
			m_Buf.append('S');
			hex(v.getString());
			break;
		case INT32:
			// For example, INT32 42 is written as "I42;".
			m_Buf.append('I').append(v.getInt());
			break;
		case INT64:
			m_Buf.append('L').append(v.getLong());
			break;
		case DOUBLE:
			m_Buf.append('D').append(Double.toString(v.getDouble()));
			break;
		case DATE:
			m_Buf.append('T').append(v.getDate().getTime());
			break;
		case ARRAY_ID:
		case ARRAY_STRING:
			writeArray(letter(type), v);
			// Arrays and nested records close with ']' or '}', so they return early and never get
			// the trailing ';'.
			return;
		case MAPPED:
			if (!(o instanceof Mapped)) {
				throw new IOException("MAPPED的值不是记录：" + o);
			}
			m_Buf.append('M');
			writeRecord((Mapped) o);
			return;
		default:
			throw new IOException("未知类型：" + type);
		}
		m_Buf.append(';');
	}

	void writeArray(char tag, Variant v) throws IOException {
		Object o = v.getObject();
		Object[] items;
		if (o instanceof Object[]) {
			items = (Object[]) o;
		} else if (o instanceof Collection) {
			items = ((Collection<?>) o).toArray();
		} else {
			// A value that is neither an Object[] nor a Collection is read through getIdArray.
			items = v.getIdArray();
		}
		m_Buf.append(tag).append('[');
		for (Object item : items) {
			// Elements that are not already Variants are typed from their Java class, so an
			// ARRAY_STRING holding "a" becomes "V[S61;]".
			writeValue(item instanceof Variant ? (Variant) item : new Variant(item, true));
		}
		m_Buf.append(']');
	}

	static char letter(Metatype type) {
		switch (type) {
		case STRING:
			return 'S';
		case INT32:
			return 'I';
		case INT64:
			return 'L';
		case DOUBLE:
			return 'D';
		case DATE:
			return 'T';
		case ARRAY_ID:
			return 'A';
		case ARRAY_STRING:
			return 'V';
		case MAPPED:
			return 'M';
		// OBJECT and any other type map to 'O'.
		default:
			return 'O';
		}
	}

	void hex(String s) {
		hex(s.getBytes(UTF8));
	}

	void hex(byte[] bs) {
		for (byte b : bs) {
			// The & 0xF removes sign extension: the byte 0xe4 (-28) shifted right by 4 gives -2,
			// masked gives 14, so the output is "e4".
			m_Buf.append(DIGITS[(b >> 4) & 0xF]).append(DIGITS[b & 0xF]);
		}
	}
}
