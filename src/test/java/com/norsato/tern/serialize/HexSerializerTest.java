/*
 * Tests the hex request format: encode pushes a field map through a Packer writing to a
 * HexSerializer, and decode reads it back with an Unpacker over a HexUnserializer into the Mapped
 * it builds. AUTO gives each value a type inferred from its Java type, unless it is already a
 * Variant, and AS_MAPPED hands back the decoded record as is, so the tests can check types, values
 * and metadata names. The checks cover printable output, lossless values of every supported type,
 * typed nulls, nested named records, and an IOException for a truncated body.
 */
package com.norsato.tern.serialize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.RawMapped;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class HexSerializerTest {

	/** 像Invoker.MAPPER_REQUEST：匿名记录，每个值按Java类型自动定类型 */
	static final Mapper<Map<String, Object>> AUTO = new Mapper<Map<String, Object>>() {
		@Override
		public Metadata getMetadata() {
			return null;
		}

		@Override
		public void toMapped(Map<String, Object> fields, Mapped mapped) {
			for (Map.Entry<String, Object> e : fields.entrySet()) {
				mapped.put(e.getKey(), e.getValue() instanceof Variant ? (Variant) e.getValue() : new Variant(e.getValue(), true));
			}
		}

		@Override
		public Map<String, Object> fromMapped(Mapped mapped) {
			return null;
		}
	};

	/**
	 * Returns the Mapped the unpacker built, so the test sees fields and metadata exactly as
	 * decoded.
	 */
	static final Mapper<Mapped> AS_MAPPED = new Mapper<Mapped>() {
		@Override
		public Metadata getMetadata() {
			return null;
		}

		@Override
		public void toMapped(Mapped object, Mapped mapped) {
		}

		@Override
		public Mapped fromMapped(Mapped mapped) {
			return mapped;
		}
	};

	/**
	 * begin, push and commit must run in this order; the bytes are taken only after commit.
	 */
	static byte[] encode(Map<String, Object> fields) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The MapperSet is empty because AUTO is passed explicitly to push.
		Packer packer = Packer.getInstance(new MapperSet());
		packer.begin(new HexSerializer(bos));
		packer.push(fields, AUTO);
		packer.commit();
		return bos.toByteArray();
	}

	static Mapped decode(byte[] body) throws IOException {
		Unpacker unpacker = Unpacker.getInstance(new MapperSet());
		unpacker.begin(new HexUnserializer(new ByteArrayInputStream(body)));
		return unpacker.get(AS_MAPPED);
	}

	@Test
	public void parameterValuesRoundTrip() throws IOException {
		Map<String, Object> p = new LinkedHashMap<String, Object>();
		p.put("_id", 7);
		// Spaces, Chinese characters and the characters ;{}=: must come back unchanged.
		p.put("name", "广州 客运站;{}=:");
		p.put("empty", "");
		p.put("big", 1L << 40);
		p.put("price", -12.5);
		p.put("date", new Date(1400000000123L));
		// A typed null keeps its DATE type after decoding, while the untyped null only decodes as
		// null.
		p.put("noDate", Variant.valueOf((Date) null));
		p.put("nothing", null);
		p.put("image", new byte[] { 0, 1, (byte) 0xff });
		// The comma inside an element and the null element both survive, which a comma-joined
		// string form would not allow.
		p.put("ids", new String[] { "a", "b,c", null });
		p.put("phones", Arrays.asList("138", "139"));
		byte[] body = encode(p);
		// Every byte must lie from 0x20 to 0x7e, so Chinese text and raw bytes such as 0xff are
		// themselves encoded into printable characters.
		for (byte b : body) {
			assertTrue("printable: " + new String(body), b >= 0x20 && b < 0x7f);
		}

		Mapped m = decode(body);
		// A record written through AUTO has no metadata of its own and decodes with an empty type
		// name.
		assertEquals("", m.getMetadata().getName());
		assertEquals(Metatype.INT32, m.get("_id").getType());
		assertEquals(7, m.get("_id").getInt());
		assertEquals("广州 客运站;{}=:", m.get("name").getString());
		assertEquals("", m.get("empty").getString());
		assertEquals(Metatype.INT64, m.get("big").getType());
		assertEquals(1L << 40, m.get("big").getLong());
		assertEquals(-12.5, m.get("price").getDouble(), 0);
		assertEquals(Metatype.DATE, m.get("date").getType());
		assertEquals(new Date(1400000000123L), m.get("date").getDate());
		assertEquals(Metatype.DATE, m.get("noDate").getType());
		assertTrue(m.get("noDate").isNull());
		assertTrue(m.get("nothing").isNull());
		assertArrayEquals(new byte[] { 0, 1, (byte) 0xff }, (byte[]) m.get("image").getObject());
		assertEquals(Metatype.ARRAY_STRING, m.get("ids").getType());
		assertArrayEquals(new String[] { "a", "b,c", null }, m.get("ids").getIdArray());
		assertArrayEquals(new String[] { "138", "139" }, m.get("phones").getIdArray());

		try {
			// Dropping only the last byte must make decoding throw IOException rather than return
			// a partial record.
			decode(Arrays.copyOf(body, body.length - 1));
			fail("truncated body decoded");
		} catch (IOException expected) {
		}
	}

	@Test
	public void nestedRecordsKeepTheirTypeNames() throws IOException {
		// Records built with named metadata and nested as MAPPED values, two levels deep.
		RawMapped station = new RawMapped(Metadata.valueOf("StationInRoute"));
		station.put("name", Variant.valueOf("广州"));
		RawMapped route = new RawMapped(Metadata.valueOf("Route"));
		route.put("start_station", Variant.valueOf(station, Metatype.MAPPED));
		route.put("stops", Variant.valueOf(new String[] { "s1", "s2" }, Metatype.ARRAY_ID));
		Map<String, Object> p = new LinkedHashMap<String, Object>();
		// An OBJECT array holding one record and one null.
		p.put("result", Variant.valueOf(new Object[] { Variant.valueOf(route, Metatype.MAPPED), null }, Metatype.OBJECT));

		Variant result = decode(encode(p)).get("result");
		assertEquals(Metatype.OBJECT, result.getType());
		Object[] items = (Object[]) result.getObject();
		assertEquals(2, items.length);
		Variant first = (Variant) items[0];
		assertEquals(Metatype.MAPPED, first.getType());
		// Nested records decode as SerializeMapped and keep their type names and the ARRAY_ID type
		// of their fields.
		SerializeMapped r = (SerializeMapped) first.getObject();
		assertEquals("Route", r.getMetadata().getName());
		assertEquals(Metatype.ARRAY_ID, r.get("stops").getType());
		assertArrayEquals(new String[] { "s1", "s2" }, r.get("stops").getIdArray());
		SerializeMapped s = (SerializeMapped) r.get("start_station").getObject();
		assertEquals("StationInRoute", s.getMetadata().getName());
		assertEquals("广州", s.get("name").getString());
		// The null slot decodes as a Variant holding null, not as a null element.
		assertNull(((Variant) items[1]).getObject());
	}
}
