/*
 * Reads objects back: begin stores the single record from the Unserializer, and each get has the
 * given mapper build an object from that same stored record, so get needs begin first.
 */
package com.norsato.tern.serialize;

import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;

import java.io.IOException;

/**
 * 解包：begin时读入并解析整条消息（之后输入流就关闭了），get时用映射器转换顶层记录。
 */
public class Unpacker {
	SerializeMapped m_Record;

	/**
	 * @param mappers
	 *            映射器集合（嵌套记录保持为SerializeMapped，由调用者映射，这里不用）
	 */
	public static Unpacker getInstance(MapperSet mappers) {
		return new Unpacker();
	}

	public void begin(Unserializer in) throws IOException {
		m_Record = in.read();
	}

	public <T> T get(Mapper<T> mapper) {
		return mapper.fromMapped(m_Record);
	}
}
