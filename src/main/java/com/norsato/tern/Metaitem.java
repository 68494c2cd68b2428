/*
 * Immutable field descriptor pairing a Metatype with a name; valueOf and the package constructor
 * both build a new instance on each call.
 */
package com.norsato.tern;

/**
 * 记录中的一个字段：类型与名称。
 */
public class Metaitem {
	/**
	 * 标准主键字段，字符串"id"
	 */
	public static final Metaitem ID_STRING = new Metaitem(Metatype.STRING, "id");

	public final Metatype type;
	public final String name;

	Metaitem(Metatype type, String name) {
		this.type = type;
		this.name = name;
	}

	public static Metaitem valueOf(Metatype type, String name) {
		return new Metaitem(type, name);
	}
}
