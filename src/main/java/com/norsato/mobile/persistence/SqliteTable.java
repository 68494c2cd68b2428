/*
 * Stores mapped entities in one SQLite table whose columns are all TEXT, keyed by the descriptor's
 * primary-key field. The constructor and switchDatabase run ensureTable first, which creates the
 * table or adds missing columns. load, save and delete pass every key through
 * ChatSession.encodeKey, so stored ids match across calls. query selects only the id column, and
 * CursorList turns each id back into an entity through this table.
 */
package com.norsato.mobile.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norsato.tern.ChatSession;
import com.norsato.tern.Entity;
import com.norsato.tern.EntityCursor;
import com.norsato.tern.EntityMapper;
import com.norsato.tern.FieldSpec;
import com.norsato.tern.FieldValue;
import com.norsato.tern.MapperDescriptor;
import com.norsato.tern.MappingRow;
import com.norsato.tern.ext.BaseTable;
import com.norsato.tern.ext.RecordingRow;
import com.norsato.tern.ext.TableHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** 基于Android SQLite技术的实体对象存表，可实现主键查询（返回符合条件的主键序列）。 */
public final class SqliteTable extends BaseTable {

	final EntityMapper owner;
	final String idColumn;
	SQLiteDatabase database;

	/**
	 * 构造函数。
	 * 
	 * @param s
	 *            {@link SQLiteDatabase}对象。
	 * @param mapper
	 *            负责实体对象读写的{@code EntityMapper}对象。
	 * @param tableName
	 *            表名称。
	 * @param host
	 *            {@code TableHost}的实例。
	 */
	public SqliteTable(EntityMapper mapper, SQLiteDatabase s, String tableName, TableHost host) {
		super(host, tableName);
		MapperDescriptor md = mapper.getDescriptor();
		ensureTable(md, s, tableName);
		idColumn = MapperDescriptor.primaryKey().name;
		owner = mapper;
		this.database = s;
	}

	private static void ensureTable(MapperDescriptor md, SQLiteDatabase s, String tableName) {
		List<String> existFields = null;
		// Reads the CREATE statement SQLite stored for this table; no row means the table does not
		// exist yet.
		Cursor c = s.rawQuery("SELECT sql FROM sqlite_master WHERE type=? and name=?", new String[] { "table", tableName });
		if (c.moveToFirst()) {
			existFields = new ArrayList<String>(md.size());
			String sql = c.getString(0);
			// Collects every name between square brackets. For CREATE TABLE [t] ([id] TEXT PRIMARY
			// KEY,[name] TEXT) the list becomes t, id, name, which relies on createTable
			// bracketing each name.
			int first = sql.indexOf('[');
			while (-1 != first) {
				int second = sql.indexOf(']', first);
				String field = sql.substring(first + 1, second);
				existFields.add(field);
				first = sql.indexOf('[', second + 1);
			}
		}
		// An absent table, or a stored statement with no bracketed names, leads to a full create.
		if (null == existFields || existFields.size() <= 0) {
			createTable(md, s, tableName);
			return;
		}
		List<String> addingFields = new ArrayList<String>();
		// Columns are only ever added; columns the descriptor no longer lists stay in the table.
		for (int i = 0; i < md.size(); i++) {
			FieldSpec fs = md.getField(i);
			String f = fs.name;
			if (!existFields.contains(f)) {
				addingFields.add(f);
			}
		}
		if (addingFields.size() > 0) {
			addColumns(s, tableName, addingFields);
		}
	}

	private static FieldSpec createTable(MapperDescriptor md, SQLiteDatabase s, String tableName) {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE IF NOT EXISTS [").append(tableName).append("] (");
		boolean first = true;
		FieldSpec key = MapperDescriptor.primaryKey();
		for (int i = 0; i < md.size(); i++) {
			FieldSpec fs = md.getField(i);
			if (first) {
				first = false;
			} else {
				sql.append(',');
			}
			sql.append('[').append(fs.name).append(']');
			sql.append(" TEXT ");
			// The key is matched by identity with the static primaryKey spec, and that field alone
			// gets PRIMARY KEY.
			if (fs == key) {
				sql.append("PRIMARY KEY");
			}
		}
		sql.append(")");
		s.beginTransaction();
		s.execSQL(sql.toString());
		s.setTransactionSuccessful();
		s.endTransaction();
		return key;
	}

	private static void addColumns(SQLiteDatabase s, String tableName, List fields) {
		// All ADD COLUMN statements for the missing names run inside one transaction, each column
		// typed TEXT.
		s.beginTransaction();
		for (Iterator i = fields.iterator(); i.hasNext();) {
			String sql = "ALTER TABLE [" + tableName + "] ADD COLUMN [" + (String) i.next() + "] TEXT;";
			s.execSQL("" + sql);
		}
		s.setTransactionSuccessful();
		s.endTransaction();
	}

	/** 删除指定主键值的记录。 */
	@Override
	protected final boolean delete(String key) {
		key = ChatSession.encodeKey(key);
		database.delete(getName(), idColumn + "=?", new String[] { key });
		// Reports true whatever number of rows was removed, including zero.
		return true;
	}

	/** 通过主键载入记录，若符合则返回该记录，否则返回null。 */
	@Override
	protected final Entity load(String key) {
		key = ChatSession.encodeKey(key);
		Cursor cursor = database.query("[" + getName() + "]", null, idColumn + "=?", new String[] { key }, null, null, null);
		// The cursor is closed on both paths; CursorRecord reads from it only while read runs.
		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		Entity entity = (Entity) owner.read(new CursorRecord(cursor));
		cursor.close();
		return entity;
	}

	/** 保存到数据库，覆盖。 */
	@Override
	protected final String save(Entity entity) {
		MappingRow row = new RecordingRow(owner.getDescriptor());
		owner.write(entity, row);

		// 将数据存入cValue中
		ContentValues cValue = new ContentValues();
		MapperDescriptor md = row.getDescriptor();
		for (int i = 0; i < md.size(); i++) {
			FieldSpec fs = md.getField(i);
			// The key column is left out of the update values, so an existing row's key is never
			// rewritten; it is added back only for the insert below.
			if (fs.name.equals(idColumn)) continue;
			FieldValue v = row.get(fs.name);
			cValue.put('[' + fs.name + ']', null == v ? null : v.toValue());
		}
		String key = ChatSession.encodeKey(entity.getKey().getId());
		try {
			// Update first, then insert when no row matched, so saving the same entity twice
			// leaves one row holding the second save's values.
			int count = database.update("[" + getName() + "]", cValue, idColumn + "=?", new String[] { key });
			if (0 == count) {
				cValue.put(idColumn, key);
				database.insert("[" + getName() + "]", null, cValue);
			}
		} catch (Throwable t) {
			// Any failure, such as a closed database, is logged and dropped, and save returns null
			// either way.
			logger.info("已关闭数据了却又进行存储");
		}
		return null;
	}

	@Override
	public final EntityCursor query(String condition) {
		EntityCursor ec;
		try {
			// The condition is appended as raw SQL after WHERE with no bound arguments, so the
			// caller supplies a complete expression. Only the id column is selected because
			// CursorList reads column 0.
			Cursor cursor = database.rawQuery("SELECT " + idColumn + " FROM [" + getName() + "] WHERE " + condition, null);
			ec = new CursorList(cursor, this);
		} catch (Throwable e) {
			logger.info("已关闭数据了却又进行存储");
			// On failure the caller gets an empty cursor rather than an exception.
			ec = EntityCursor.Empty.empty();
		}
		return ec;
	}

	/** 当前实例与{@code oldS}不同时，确保表结构并切换到新的{@link SQLiteDatabase}对象。 */
	public final void switchDatabase(SQLiteDatabase s, SQLiteDatabase oldS) {
		// Switches only when the current database differs from oldS, and ensures the table on the
		// new database before assigning it.
		if (!database.equals(oldS)) {
			ensureTable(owner.getDescriptor(), s, getName());
			database = s;
		}
	}
}
