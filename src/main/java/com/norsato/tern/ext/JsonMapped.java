/*
 * Adapts org.json objects to the Mapped record interface, so a Mapper can build typed objects from
 * JSON text. listFromJson parses a JSON array, wraps each element with the mapper's metadata and
 * hands it to fromMapped. get reads fields on demand, turning arrays into lists and absent keys or
 * JSON null into Variant.NULL. put always throws, so these records are read-only.
 */
package com.norsato.tern.ext;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.Metadata;
import com.norsato.tern.Variant;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 以JSON对象为记录，字段值按JSON的类型自动定类型（见Variant(Object, boolean)），数组按列表。
 */
public class JsonMapped implements Mapped {
	/**
	 * Fields are looked up in this object on each get rather than read out ahead of time.
	 */
	final JSONObject m_Json;
	final Metadata m_Metadata;

	JsonMapped(JSONObject json, Metadata md) {
		m_Json = json;
		m_Metadata = md;
	}

	/**
	 * 把JSON对象数组转为对象列表。
	 * 
	 * @throws IllegalArgumentException
	 *             json不是对象数组时
	 */
	public static <T> List<T> listFromJson(String json, Mapper<T> mapper) {
		try {
			JSONArray array = new JSONArray(json);
			List<T> list = new ArrayList<T>(array.length());
			for (int i = 0; i < array.length(); i++) {
				// getJSONObject throws JSONException when an element is not an object, e.g. "[1]",
				// and that surfaces as IllegalArgumentException.
				list.add(mapper.fromMapped(new JsonMapped(array.getJSONObject(i), mapper.getMetadata())));
			}
			return list;
		} catch (JSONException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	@Override
	public Variant get(String name) {
		// opt gives null for a missing key and JSONObject.NULL for an explicit null, and both end
		// as Variant.NULL below.
		Object v = m_Json.opt(name);
		if (v instanceof JSONArray) {
			// 数组（如标识数组）转为列表，Variant定为ARRAY_STRING
			JSONArray array = (JSONArray) v;
			List<Object> items = new ArrayList<Object>(array.length());
			for (int i = 0; i < array.length(); i++) {
				// Elements go in as parsed, so nested objects and JSON nulls are kept unchanged in
				// the list.
				items.add(array.opt(i));
			}
			v = items;
		}
		return v == null || v == JSONObject.NULL ? Variant.NULL : new Variant(v, true);
	}

	@Override
	public Variant put(String name, Variant value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Metadata getMetadata() {
		return m_Metadata;
	}
}
