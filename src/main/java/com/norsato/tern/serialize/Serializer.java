package com.norsato.tern.serialize;

import com.norsato.tern.Mapped;

import java.io.IOException;

/**
 * 记录的输出格式。
 */
public interface Serializer {
	/**
	 * 写出一条顶层记录。
	 */
	void write(Mapped record) throws IOException;

	/**
	 * 写完，刷新输出。
	 */
	void flush() throws IOException;
}
