/*
 * Stores Persistent objects as rows of one SQLite table, with every mapped field kept as a TEXT
 * column and the key field as the primary key. Construction reads the table's CREATE text from
 * sqlite_master and then does one of two things: it creates the table, or it adds the columns the
 * metadata has but the table lacks, so the schema only ever grows. A save turns an object into a
 * RawMapped through the Mapper, then into ContentValues, and tries an UPDATE before an INSERT. A
 * load runs the reverse path through SqliteMapped. Searches select only key values into a cursor,
 * and SqliteResultPage loads each object by key when it is read.
 */
package com.norsato.mobile.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Persistent;
import com.norsato.tern.ResultPage;
import com.norsato.tern.UniteId;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.PersisterCache;
import com.norsato.tern.ext.RawMapped;
import com.norsato.tern.ext.ShareCacheFlusher;
import com.norsato.tern.util.Misc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 在使用Android框架时，您完全可以使用SQLITE来做为数据管理。
 * 
 */
public class SqlitePersister<E extends Persistent> extends PersisterCache<E> {
	// 主键字段名；
	final String m_PrimaryKey;
	final Mapper<E> m_Mapper;
	/**
	 * The connection used by every query and write. It is not final because changeDb can replace
	 * it after construction.
	 */
	SQLiteDatabase m_Db;
	
	/**
	 * 创建一个Sql的数据存储器。
	 * 
	 * @param mapper
	 *            对象映射器；
	 * @param udb
	 *            数据接口；
	 * @param tableName
	 *            表名；
	 * @param cache
	 *            刷新缓存器；
	 */
	public SqlitePersister(Mapper<E> mapper, SQLiteDatabase udb, String tableName, ShareCacheFlusher cache) {
		super(cache, tableName);
		Metadata md = mapper.getMetadata();
		// Schema work runs on the passed database before m_Db is assigned, so the table exists or
		// is extended before any load or save.
		createOrAlterTable(md, udb, tableName);
		// toValues leaves this key column out, and innerSave adds it only when it has to insert.
		m_PrimaryKey = md.key().name;
		m_Mapper = mapper;
		m_Db=udb;
	}

	/**
	 * Columns are never dropped or retyped; only names missing from the parsed table are added.
	 * Example: a table with [a],[b] and metadata a,b,c adds just c.
	 */
	private void createOrAlterTable(Metadata md, SQLiteDatabase pdb, String tableName) {
		List<String> cs = getTableColumns(md, pdb, tableName);
		// Null means sqlite_master has no such table. An empty list means the stored SQL had no
		// bracketed names.
		if (cs == null || cs.size() <= 0) {
			createTable(md, pdb, tableName);
		} else {
			// 需要动态添加字段；
			List<String> add = new ArrayList<String>();
			for (int i = 0; i < md.size(); i++) {
				String name = md.get(i).name;
				if (!cs.contains(name)) {
					add.add(name);
				}
			}
			if (add.size() > 0) {
				addTableColumns(pdb, tableName, add);
			}
		}
	}

	/**
	 * Builds, for metadata id,name with id as key, the statement CREATE TABLE IF NOT EXISTS [t]
	 * ([id] TEXT PRIMARY KEY,[name] TEXT ). Names are bracketed so getTableColumns can find them
	 * again later.
	 */
	private Metaitem createTable(Metadata md, SQLiteDatabase pdb, String tableName) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS [").append(tableName).append("] (");
		Metaitem key = md.key();

		// b is true only before the first column, so commas go only between columns.
		boolean b = true;
		for (int i = 0; i < md.size(); i++) {
			Metaitem mi = md.get(i);
			if (b) {
				b = false;
			} else {
				sb.append(',');
			}
			sb.append('[').append(mi.name).append(']').append(" TEXT ");
			// This is an identity comparison: the key item must be the same object that md.key()
			// returned.
			if (mi == key) {
				sb.append("PRIMARY KEY");
			}
		}
		sb.append(")");
		pdb.beginTransaction();
		pdb.execSQL(sb.toString());
		pdb.setTransactionSuccessful();
		pdb.endTransaction();
		return key;
	}

	/**
	 * Recovers names by scanning the stored CREATE text for each '[' and the next ']'. The
	 * bracketed table name is picked up too, so text like [t] ([id] TEXT ...) yields t, id and so
	 * on.
	 */
	private List<String> getTableColumns(Metadata md, SQLiteDatabase pdb, String tableName) {
		String sql = "SELECT sql FROM sqlite_master WHERE type=? and name=?";
		Cursor c = pdb.rawQuery(sql, new String[] { "table", tableName });
		// With no row, it returns null so createOrAlterTable creates the table.
		if (!c.moveToFirst()) {
			return null;
		} else {
			List<String> cs = new ArrayList<String>(md.size());
			sql = c.getString(0);
			int begin = sql.indexOf('[');
			while (-1 != begin) {
				int end = sql.indexOf(']', begin);
				cs.add(sql.substring(begin + 1, end));
				begin = sql.indexOf('[', end + 1);
			}
			return cs;
		}
	}

	/**
	 * All ALTER statements share one transaction. Each adds a TEXT column as createTable does, and
	 * existing rows get NULL in it.
	 */
	private void addTableColumns(SQLiteDatabase pdb, String tableName, List<String> cols) {
		pdb.beginTransaction();
		for (String col : cols) {
			String s = "ALTER TABLE [" + tableName + "] ADD COLUMN [" + col + "] TEXT;";
			pdb.execSQL("" + s);
		}
		pdb.setTransactionSuccessful();
		pdb.endTransaction();
	}

	@Override
	protected boolean innerDelete(String id) {
		// The delete's row count is ignored, so true is returned whether or not a row matched.
		String ordinal = UniteId.getOrdinal(id);
		m_Db.delete(getName(), m_PrimaryKey + "=?", new String[] { ordinal });
		return true;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected E innerLoad(String id) {
		// Rows are keyed by an ordinal, so the full id is reduced with UniteId.getOrdinal before
		// the lookup.
		String ordinal = UniteId.getOrdinal(id);
		Cursor c = m_Db.query("[" + getName() + "]", null, m_PrimaryKey + "=?", new String[] { ordinal }, null,
				null, null);
		if (!c.moveToFirst()) {
			c.close();
			return null;
		} else {
			// The mapper reads from the cursor's current row, so the cursor is closed only after
			// fromMapped returns.
			SqliteMapped mapped = new SqliteMapped(c);
			E pt = (E) m_Mapper.fromMapped(mapped);
			c.close();
			return pt;
		}
	}

	/**
	 * Each non-key field becomes a bracketed column name with its string value, and a null Variant
	 * stores SQL NULL. The key is left out so the same values can drive an UPDATE, where the key
	 * appears only in the WHERE clause.
	 */
	ContentValues toValues(Mapped mapped) {
		ContentValues cv = new ContentValues();
		Metadata md = mapped.getMetadata();
		for (int i = 0; i < md.size(); i++) {
			Metaitem mi = md.get(i);
			if (!mi.name.equals(m_PrimaryKey)) {
				Variant var = mapped.get(mi.name);
				cv.put("" + '[' + mi.name + ']', var == null ? null : var.getString());
			}
		}
		return cv;
	}

	/**
	 * Works as an upsert: when the UPDATE matches no row (ret 0), the key is added to the values
	 * and the row is INSERTed. Any failure is only logged, and the method always returns null.
	 */
	@Override
	protected String innerSave(E pt) {
		Mapped ds = new RawMapped(m_Mapper.getMetadata());
		m_Mapper.toMapped(pt, ds);
		ContentValues cv = toValues(ds);
		String id = pt.getPersistenceId().getOrdinal();
		try {
			int ret = m_Db
					.update("[" + getName() + "]", cv, m_PrimaryKey + "=?", new String[] { id });
			if (ret == 0) {
				cv.put(m_PrimaryKey, id);
				m_Db.insert("[" + getName() + "]", null, cv);
			}
		} catch (Throwable e) {
			_Logger.info("已关闭数据了却又进行存储");
		}
		return null;
	}

	@Override
	public ResultPage<E> search(String where) {
		try {
			Cursor cs = m_Db.rawQuery("SELECT " + m_PrimaryKey + " FROM [" + getName() + "] WHERE " + where, null);
			return new SqliteResultPage<E>(cs, this);
		} catch (Throwable e) {
			_Logger.info("已关闭数据了却又进行存储");
			return ResultPage.Empty.empty();
		}

	}

	@Override
	public ResultPage<E> search(Date begin, Date end) {
		// Date ranges are not supported; callers always get ResultPage.UNSUPPORTED thrown.
		throw ResultPage.UNSUPPORTED;
	}

	@Override
	public ResultPage<E> startsWith(String prefix) {
		if (prefix == null) {
			prefix = "";
		}
		Cursor cs;
		if (prefix == null || prefix.length() == 0) {
			cs = m_Db.rawQuery("SELECT " + m_PrimaryKey + " FROM [" + getName() + "]", null);
			return new SqliteResultPage<E>(cs, this);
		}
		// 主键在 [prefix, prefix+'\uFFFD') 范围内即以prefix开头；
		cs = m_Db.rawQuery("SELECT " + m_PrimaryKey + " FROM [" + getName() + "] WHERE [" + m_PrimaryKey + "]>=?"
				+ " AND [" + m_PrimaryKey + "]<?", new String[] { prefix, prefix + '\uFFFD' });
		return new SqliteResultPage<E>(cs, this);
	}

	/**
	 * Switches only when the current database is not publicDb. The table is first created or
	 * extended in privateDb so later loads and saves find the same columns.
	 */
	public void changeDb(SQLiteDatabase privateDb, SQLiteDatabase publicDb) {
		if (!m_Db.equals(publicDb)) {
			Metadata md = this.m_Mapper.getMetadata();
			createOrAlterTable(md, privateDb, this.getName());
			m_Db = privateDb;
		}
	}
	@Override
	public long sizeOf(String prefix) {
		long dbSize = 0;
		try {
		Cursor cursor = m_Db.rawQuery("SELECT *  FROM [" + getName() + "] WHERE " + prefix, null);
		if(cursor!=null ) {
			// With no matching rows, the cursor is closed and 0 is returned.
			if(cursor.getCount()==0) {
				cursor.close();
				return dbSize;
			}
		} else {
			return dbSize;
		}
		while (cursor.moveToNext()) {
			 for(int i=0;i<cursor.getColumnCount();i++) {	
					dbSize+=Misc.toString(cursor.getString(i)).getBytes().length;
			 }
	   }
		cursor.close();
		}catch (Throwable e) {
			_Logger.info("已关闭数据了却又进行存储");
	   }
		
		return dbSize;
	}
	

	

}
