/*
 * Read-only Mapped view of whatever row the wrapped cursor points at now; each get looks the
 * column up again, so moving the cursor changes later results.
 */
package com.norsato.mobile.persistence;

import android.database.Cursor;

import com.norsato.tern.Mapped;
import com.norsato.tern.Metadata;
import com.norsato.tern.Variant;

/**
 * 游标当前行的只读记录：每列是字符串值，没有的列或NULL为Variant.NULL。
 */
class SqliteMapped implements Mapped {
	final Cursor m_Cursor;

	SqliteMapped(Cursor c) {
		m_Cursor = c;
	}

	@Override
	public Variant get(String name) {
		// A column name the cursor does not know gives index -1.
		int i = m_Cursor.getColumnIndex(name);
		if (i < 0 || m_Cursor.isNull(i)) {
			return Variant.NULL;
		}
		return Variant.valueOf(m_Cursor.getString(i));
	}

	@Override
	public Variant put(String name, Variant value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Metadata getMetadata() {
		return null;
	}
}
