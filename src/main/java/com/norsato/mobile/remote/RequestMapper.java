/*
 * Encodes a Request into a MappingRow as _id and _method, then one field per parameter keyed by
 * its name, in array order. read returns null.
 */
package com.norsato.mobile.remote;

import com.norsato.tern.EntityMapper;
import com.norsato.tern.FieldValue;
import com.norsato.tern.MapperDescriptor;
import com.norsato.tern.MappingRow;

final class RequestMapper implements EntityMapper {

	@Override
	public final Object read(MappingRow row) {
		return null;
	}

	@Override
	public final void write(Object obj, MappingRow row) {
		Request r = (Request) obj;
		row.put("_id", FieldValue.ofInt(r.id));
		row.put("_method", FieldValue.ofString(r.method));
		for (int i = 0; i < r.parameters.length; i++) {
			Parameter param = r.parameters[i];
			row.put(param.name, new FieldValue(param.value));
		}
	}

	@Override
	public final MapperDescriptor getDescriptor() {
		return null;
	}
}
