/*
 * Writes objects as records. begin sets the Serializer, each push lets the mapper fill a fresh
 * RawMapped and writes it, and commit flushes and drops the serializer.
 */
package com.norsato.tern.serialize;

import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.ext.RawMapped;

import java.io.IOException;

/**
 * 打包：用映射器把对象变成记录，交给Serializer写出。
 */
public class Packer {
	Serializer m_Out;

	/**
	 * @param mappers
	 *            映射器集合（记录由push的映射器给出，写出时不用它）
	 */
	public static Packer getInstance(MapperSet mappers) {
		return new Packer();
	}

	public void begin(Serializer out) {
		m_Out = out;
	}

	/**
	 * 写出一条顶层记录；映射器的getMetadata()为null时是匿名记录。
	 */
	public <T> void push(T obj, Mapper<T> mapper) throws IOException {
		RawMapped m = new RawMapped(mapper.getMetadata());
		mapper.toMapped(obj, m);
		m_Out.write(m);
	}

	public void commit() throws IOException {
		m_Out.flush();
		// After commit, push needs a new begin.
		m_Out = null;
	}
}
