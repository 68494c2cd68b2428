/*
 * Subclass of SqlitePersister whose constructor also takes an Invoker but passes only the mapper,
 * database, table name and cache to the parent.
 */
package com.norsato.mobile.persistence;

import android.database.sqlite.SQLiteDatabase;

import com.norsato.mobile.remote.Invoker;
import com.norsato.tern.Mapper;
import com.norsato.tern.Persistent;
import com.norsato.tern.ext.ShareCacheFlusher;

/**
 * 远程对象的Sqlite存储器（DataSource.createRemotePersister，没有调用者）。
 * 存取与SqlitePersister相同；代码中没有规定远程加载的方法，所以不用invoker。
 */
public class RemotePersister<E extends Persistent> extends SqlitePersister<E> {

	public RemotePersister(Mapper<E> mapper, SQLiteDatabase udb, String tableName, Invoker invoker,
			ShareCacheFlusher cache) {
		super(mapper, udb, tableName, cache);
	}
}
