/*
 * Exposes an id-only SQLite cursor as a lazily loaded entity list. Each index moves the cursor to
 * that row and resolves column 0 through the owning table's findById. Closing finalizes the list,
 * which closes the cursor.
 */
package com.norsato.mobile.persistence;

import android.database.Cursor;

import com.norsato.tern.EntityCursor;
import com.norsato.tern.EntityTable;
import com.norsato.tern.ext.CursorLists;

public final class CursorList extends CursorLists {

	public static void close(EntityCursor ec) {
		// A null cursor is ignored. Any other EntityCursor type fails the cast, and that
		// ClassCastException is swallowed, so nothing is closed.
		if (null == ec) return;
		try {
			CursorList cursorList = (CursorList) ec;
			try {
				cursorList.finalize();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
		}
	}

	public final Cursor cursor;
	final EntityTable owner;

	public CursorList(Cursor cursor, EntityTable owner) {
		this.cursor = cursor;
		this.owner = owner;
	}

	@Override
	protected final Object get(int index) {
		Object retVal = null;
		// An index outside the cursor's rows makes moveToPosition fail, so get returns null
		// instead of throwing.
		if (cursor.moveToPosition(index)) {
			retVal = owner.findById(cursor.getString(0));
		}
		return retVal;
	}

	@Override
	public final int getCount() {
		return cursor.getCount();
	}

	@Override
	protected final void finalize() throws Throwable {
		super.finalize();
		cursor.close();
	}
}
