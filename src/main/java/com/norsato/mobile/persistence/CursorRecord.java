/*
 * Presents the current row of an Android cursor as a read-only MappingRow, so an entity mapper can
 * read fields by column name. It never moves the cursor, so the caller positions it first.
 */
package com.norsato.mobile.persistence;

import android.database.Cursor;

import com.norsato.tern.FieldValue;
import com.norsato.tern.MapperDescriptor;
import com.norsato.tern.MappingRow;

import java.util.Collection;

/**
 * 基于Android SQLite Cursor的行记录。
 * <p>
 * 其作用是便于存储为Tern实体对象。
 */
public final class CursorRecord implements MappingRow {

	Cursor cursor;

	public CursorRecord(Cursor cursor) {
		this.cursor = cursor;
	}

	@Override
	public final MapperDescriptor getDescriptor() {
		return null;
	}

	@Override
	public final Collection getNames() {
		throw UNSUPPORTED;
	}

	@Override
	public final FieldValue put(String name, FieldValue value) {
		throw UNSUPPORTED;
	}

	@Override
	public final FieldValue get(String name) {
		// getColumnIndexOrThrow throws IllegalArgumentException for an unknown column, and every
		// value comes back as a string FieldValue.
		int col = cursor.getColumnIndexOrThrow(name);
		return FieldValue.ofString(cursor.getString(col));
	}
}
