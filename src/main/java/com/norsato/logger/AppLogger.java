/*
 * Collects page-enter, page-leave and custom events from three static calls into the shared
 * pending list, each as a StatEntry stamped when it is logged. A flusher thread is created and
 * started once, when the class loads, and shares this class's static fields. Uploading takes two
 * calls in order: readCompressedStats sets paused and returns the gzipped stat.dat, then
 * clearStats clears paused and can delete the file. Each entry is turned into one pipe-separated
 * line by StatEntry.toString.
 */
package com.norsato.logger;

import android.content.Context;

import com.norsato.tern.util.Misc;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Buffers usage events in memory; a background thread appends them to stat.dat about every 15
 * seconds. The user id goes in the value column and the channel in the note column of each line.
 */
public final class AppLogger {
	
	/**
	 * Started from the static initializer when the class first loads, and never stops.
	 */
	private static final Thread flusher = new StatFlusher("stat_flusher");
	
	//////////////////////////////////////////////////////////////////////
	// PUBLIC API
	//////////////////////////////////////////////////////////////////////
	
	/**
	 * 进入页面
	 */
	public static void onResume(Context context, String target, String userId, String channel) {
		// The flusher copies and removes entries concurrently, so every access to pending holds
		// its lock.
		synchronized (pending) {
			// Kind "+" marks an entry, and the name is only the caller's simple class name, so
			// screens with the same simple name in different packages log the same.
			pending.add(new StatEntry("+", context.getClass().getSimpleName(), "ENTER", target, userId, channel));
		}
		if (appContext == null) {
			// The application context is kept rather than the caller, so no activity is retained.
			// The first caller sets it.
			appContext = context.getApplicationContext();
		}
	}
	
	/**
	 * 离开页面
	 */
	public static void onPause(Context context, String target, String userId, String channel) {
		synchronized (pending) {
			pending.add(new StatEntry("-", context.getClass().getSimpleName(), "LEAVE", target, userId, channel));
		}
		if (appContext == null) {
			appContext = context.getApplicationContext();
		}
	}
	
	/**
	 * 自定义事件，label记在target列
	 */
	public static void onEvent(Context context, String event, String label, String userId, String channel) {
		synchronized (pending) {
			pending.add(new StatEntry("!", context.getClass().getSimpleName(), event, label, userId, channel));
		}
		if (appContext == null) {
			appContext = context.getApplicationContext();
		}
	}
	
	/**
	 * Returns all of stat.dat gzipped, or null. paused is set before the read and stays true even
	 * when null is returned, so clearStats must be called in both cases before writing resumes.
	 */
	public static byte[] readCompressedStats(Context context) {
		synchronized (fileLock) {
			// Pausing keeps the flusher from writing while the file is read, and until clearStats.
			// Events keep piling up in pending meanwhile.
			paused = true;
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception ex) {
					// Drop it
				}
				outputStream = null;
			}
			// Stays null if the file is missing or any read or compress step fails.
			byte[] returnValue = null;
			BufferedInputStream input = null;
			GZIPOutputStream gzout = null;
			try {
				input = new BufferedInputStream(context.openFileInput("stat.dat"));
				ByteArrayOutputStream bais = new ByteArrayOutputStream();
				gzout = new GZIPOutputStream(bais);
				byte[] buffer = new byte[8192];
				// Copies in 8 KB chunks; read on a non-empty buffer returns -1 only at end of
				// file, so the loop stops exactly at EOF.
				for (int i = input.read(buffer); -1 != i; i = input.read(buffer)) {
					gzout.write(buffer, 0, i);
				}
				// Writes the gzip trailer; without it the returned bytes would be an incomplete
				// stream.
				gzout.finish();
				returnValue = bais.toByteArray();
			} catch (Exception ex) {
				// Ignore; nothing is returned
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						// Drop it
					}
				}
				// Closing gzout also closes the ByteArrayOutputStream, which does not affect the
				// bytes already copied out.
				if (gzout != null) {
					try {
						gzout.close();
					} catch (IOException e) {
						// Drop it
					}
				}
			};
			return returnValue;
		}
	}
	
	/**
	 * False keeps the file and only resumes writing. The stream was closed by readCompressedStats,
	 * so the flusher reopens it.
	 */
	public static void clearStats(Context context, boolean value) {
		synchronized (fileLock) {
			if (value) {
				context.deleteFile("stat.dat");
			}
			paused = false;
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	// PRIVATE API
	//////////////////////////////////////////////////////////////////////
	
	static final List pending = new LinkedList();
	
	/**
	 * Append stream to stat.dat; null means closed, as it is after readCompressedStats.
	 */
	static OutputStream outputStream;
	
	private static String versionName;
	
	/**
	 * readCompressedStats and clearStats hold this lock while they touch the file, outputStream
	 * and paused.
	 */
	static Object fileLock = new Object();
	
	/**
	 * Set only by readCompressedStats and cleared only by clearStats.
	 */
	static boolean paused = false;
	
	/**
	 * Stays null until the first onResume, onPause or onEvent call, and getVersion returns null
	 * before then.
	 */
	static Context appContext;
	
	static {
		// Static initializers run in textual order, so pending, fileLock and the other fields are
		// already assigned when the thread starts.
		flusher.start();
	}
	
	/**
	 * Gives the versionName written into each line. It is null while no context has been captured
	 * or while the package lookup keeps failing.
	 */
	private static String getVersion() {
		if (versionName != null) {
			return versionName;
		}
		if (appContext != null) {
			try {
				// Cached once found. A failure leaves it null, so the lookup is retried on the
				// next call.
				versionName = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 8192).versionName;
			} catch (Exception ex) {
				// Version stays unknown
			}
		}
		return versionName;
	}
	
	//////////////////////////////////////////////////////////////////////
	// PRIVATE CLASSES
	//////////////////////////////////////////////////////////////////////
	
	final static class StatEntry {
		
		final String kind;
		
		final String name;
		
		final String target;
		
		final long timestamp;
		
		final String event;
		
		final String value;
		
		final String note;
		
		/**
		 * Parameters come in the order kind, name, event, target, value, note; the public calls
		 * pass userId as value and channel as note.
		 */
		StatEntry(String kind, String name, String event, String target, String value, String note) {
			this.kind = kind;
			this.name = name;
			this.target = target;
			// The timestamp is taken when the event is logged, not when it is flushed.
			timestamp = System.currentTimeMillis();
			this.event = event;
			this.value = value;
			this.note = note;
		}
		
		@Override
		public final String toString() {
			// For example, onResume from a MainActivity with target "home", user "u1" and channel
			// "c1" gives +|MainActivity|ENTER|<compact GMT time>|home|u1|<version>|AND|c1.
			String version = getVersion();
			// Line format: kind|name|event|time|target|value|version|AND|note. The field order
			// differs from the constructor, and null fields become empty.
			return new StringBuilder().append(kind).append("|").append(name).append("|")
						.append(null != event ? event : "").append("|")
						.append(Misc.formatCompactGMT(new Date(timestamp)))
						.append("|")
						.append(null != target ? target : "").append("|")
						.append(null != value ? value : "").append("|")
						.append(null != version ? version : "").append("|")
						.append("AND").append("|").append(null != note ? note : "")
						.toString();
		}
	}
}
