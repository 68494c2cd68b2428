/*
 * Parses x-omni/hex by recursive descent over the whole input, which read() loads into m_Data.
 * m_Pos is the single cursor. peek and next guard the end of the data, and every error reports the
 * current position. readRecord and readValue call each other for nested records and arrays.
 */
package com.norsato.tern.serialize;

import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * "x-omni/hex"格式的输入（格式见HexSerializer）：read()一次读完输入流并解析。
 */
public class HexUnserializer implements Unserializer {
	final InputStream m_In;
	byte[] m_Data;
	int m_Pos;

	public HexUnserializer(InputStream in) {
		m_In = in;
	}

	@Override
	public SerializeMapped read() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Reading stops when read returns 0 or -1.
		for (int n; (n = m_In.read(buf)) > 0;) {
			bos.write(buf, 0, n);
		}
		m_Data = bos.toByteArray();
		m_Pos = 0;
		SerializeMapped m = readRecord();
		// Exactly one record is allowed; any trailing byte is an error.
		if (m_Pos != m_Data.length) {
			throw error("记录之后还有内容");
		}
		return m;
	}

	SerializeMapped readRecord() throws IOException {
		expect('{');
		SerializeMapped m = new SerializeMapped(text(until(':')));
		while (peek() != '}') {
			String name = text(until('='));
			m.put(name, readValue());
		}
		// Steps over the '}' that peek has just seen.
		m_Pos++;
		return m;
	}

	Variant readValue() throws IOException {
		char tag = next();
		try {
			return readValue(tag);
		} catch (NumberFormatException e) {
			// Parse failures from number() become format errors with a position, so callers only
			// handle IOException.
			throw error(e.toString());
		}
	}

	Variant readValue(char tag) throws IOException {
		switch (tag) {
		case 'S':
			return Variant.valueOf(text(until(';')));
		case 'I':
			return Variant.valueOf(Integer.parseInt(number()));
		case 'L':
			return Variant.valueOf(Long.parseLong(number()));
		case 'D':
			return Variant.valueOf(Double.parseDouble(number()));
		case 'T':
			return Variant.valueOf(new Date(Long.parseLong(number())));
		case 'B':
			// Bytes are kept decoded but not turned into text, matching the serializer's B form.
			return Variant.valueOf(until(';'), Metatype.OBJECT);
		case 'M':
			return Variant.valueOf(readRecord(), Metatype.MAPPED);
		case 'A':
		case 'V':
		case 'O':
			expect('[');
			List<Variant> items = new ArrayList<Variant>();
			while (peek() != ']') {
				items.add(readValue());
			}
			m_Pos++;
			// Elements keep their own types; the tag only sets the array's type.
			return Variant.valueOf(items.toArray(), type(tag));
		case 'N':
			// For example, "NS;" gives a null STRING.
			Metatype type = type(next());
			expect(';');
			return Variant.valueOf(null, type);
		default:
			throw error("未知的类型字母" + tag);
		}
	}

	Metatype type(char letter) throws IOException {
		switch (letter) {
		case 'S':
			return Metatype.STRING;
		case 'I':
			return Metatype.INT32;
		case 'L':
			return Metatype.INT64;
		case 'D':
			return Metatype.DOUBLE;
		case 'T':
			return Metatype.DATE;
		case 'A':
			return Metatype.ARRAY_ID;
		case 'V':
			return Metatype.ARRAY_STRING;
		case 'M':
			return Metatype.MAPPED;
		case 'O':
			return Metatype.OBJECT;
		default:
			throw error("未知的类型字母" + letter);
		}
	}

	/**
	 * @return 到分号为止的数字文本
	 */
	String number() throws IOException {
		int start = m_Pos;
		while (next() != ';') {
		}
		// m_Pos is already past the ';', hence the -1: "42;" gives "42", and an empty "I;" gives
		// "" and then a format error.
		return new String(m_Data, start, m_Pos - 1 - start, "US-ASCII");
	}

	/**
	 * 读十六进制数字直到end（end被读掉）。
	 */
	byte[] until(char end) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The end character is only checked at even positions: "abc;" reads "ab", then takes 'c'
		// with ';' as its low digit and fails. Upper-case hex digits are also accepted.
		for (char c; (c = next()) != end;) {
			int hi = Character.digit(c, 16);
			int lo = Character.digit(next(), 16);
			if (hi < 0 || lo < 0) {
				throw error("不是十六进制数字");
			}
			bos.write((hi << 4) | lo);
		}
		return bos.toByteArray();
	}

	static String text(byte[] bs) {
		return new String(bs, HexSerializer.UTF8);
	}

	void expect(char c) throws IOException {
		if (next() != c) {
			throw error("应为" + c);
		}
	}

	char peek() throws IOException {
		if (m_Pos >= m_Data.length) {
			throw error("内容不完整");
		}
		// Masking keeps bytes of 0x80 and above as chars 128 to 255 instead of negative values.
		return (char) (m_Data[m_Pos] & 0xFF);
	}

	char next() throws IOException {
		char c = peek();
		m_Pos++;
		return c;
	}

	IOException error(String msg) {
		return new IOException("x-omni/hex格式错误（位置" + m_Pos + "）：" + msg);
	}
}
