/*
 * Decoded record whose metadata is made from the type name in the data, so the name of a nested
 * record survives decoding; only this package creates them.
 */
package com.norsato.tern.serialize;

import com.norsato.tern.Metadata;
import com.norsato.tern.ext.RawMapped;

/**
 * 解码得到的记录：getMetadata().getName()是它在传输中的类型名（匿名记录为""），
 * 嵌套的记录仍是SerializeMapped，由调用者按类型名或类取映射器转换。
 */
public class SerializeMapped extends RawMapped {

	SerializeMapped(String name) {
		super(Metadata.valueOf(name));
	}
}
