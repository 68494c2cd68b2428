/*
 * Holds a database, a platform name, an Invoker, a TaskExecutor and two interval settings. Nothing
 * in the class reads them back, so setting them changes no behavior here.
 */
package com.norsato.mobile.counter;

import android.database.sqlite.SQLiteDatabase;

import com.norsato.mobile.remote.Invoker;
import com.norsato.tern.Counter;
import com.norsato.tern.util.TaskExecutor;

/**
 * 数据量统计（见DataSource.getCounter）。No caller counts anything yet, so it only keeps what it
 * is given.
 */
public class MobileCounter implements Counter {

	final SQLiteDatabase m_Db;

	/**
	 * 平台名，如"android"
	 */
	final String m_Platform;

	final Invoker m_Invoker;

	final TaskExecutor m_Executor;

	/**
	 * 写入本地库的间隔（秒）
	 */
	int m_FlushInterval;

	/**
	 * 同步到服务器的间隔（秒）
	 */
	int m_SyncInterval;

	public MobileCounter(SQLiteDatabase db, String platform, Invoker invoker, TaskExecutor executor) {
		m_Db = db;
		m_Platform = platform;
		m_Invoker = invoker;
		m_Executor = executor;
	}

	/**
	 * Stores the value as given; zero or negative seconds are not rejected.
	 */
	public void setFlushInterval(int seconds) {
		m_FlushInterval = seconds;
	}

	public void setSyncInterval(int seconds) {
		m_SyncInterval = seconds;
	}
}
