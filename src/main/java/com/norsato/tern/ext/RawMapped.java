/*
 * Record kept in memory: fields keep their insertion order, and HexSerializer writes them in that
 * order through names().
 */
package com.norsato.tern.ext;

import com.norsato.tern.Mapped;
import com.norsato.tern.Metadata;
import com.norsato.tern.Variant;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 内存中的记录（按放入顺序保存字段）。
 */
public class RawMapped implements Mapped {
	final Metadata m_Metadata;
	final Map<String, Variant> m_Values = new LinkedHashMap<String, Variant>();

	public RawMapped(Metadata md) {
		m_Metadata = md;
	}

	@Override
	public Variant get(String name) {
		Variant v = m_Values.get(name);
		// Absent fields and fields stored as null both read as Variant.NULL.
		return v == null ? Variant.NULL : v;
	}

	@Override
	public Variant put(String name, Variant value) {
		return m_Values.put(name, value);
	}

	@Override
	public Metadata getMetadata() {
		return m_Metadata;
	}

	/**
	 * @return 字段名（按放入顺序），供编码时列出字段
	 */
	public Set<String> names() {
		// Returns the map's live key view, so later puts show up in it; putting an existing name
		// again keeps that name's first position.
		return m_Values.keySet();
	}
}
