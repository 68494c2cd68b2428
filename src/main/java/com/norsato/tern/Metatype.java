/*
 * Type tags used by Metaitem for fields and by Variant for values.
 */
package com.norsato.tern;

/**
 * 值的类型。
 */
public enum Metatype {
	STRING,
	INT32,
	INT64,
	DOUBLE,
	DATE,
	/** 对象标识数组 */
	ARRAY_ID,
	ARRAY_STRING,
	/** 嵌套的记录（Mapped） */
	MAPPED,
	/** 其它对象，或者嵌入的对象/标识 */
	OBJECT
}
