package com.norsato.tern.serialize;

import java.io.IOException;

/**
 * 记录的输入格式。
 */
public interface Unserializer {
	/**
	 * 读入并解析整条消息。
	 * 
	 * @return 顶层记录
	 */
	SerializeMapped read() throws IOException;
}
