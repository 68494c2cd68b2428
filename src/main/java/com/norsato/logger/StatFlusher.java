/*
 * A background thread writes AppLogger's pending stat entries in batches, waking every 15 seconds
 * or when notified. Each pass holds AppLogger.fileLock and is skipped while paused. It appends the
 * entries as UTF-8 lines to stat.dat and then removes from pending only the entries it wrote.
 */
package com.norsato.logger;

import java.io.BufferedOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class StatFlusher extends Thread {
	
	StatFlusher(String string) {
		super(string);
	}
	
	@Override
	public final void run() {
		for (;;) {
			synchronized (this) {
				try {
					// An interrupt is swallowed here, so the loop never exits.
					wait(15000L);
				} catch (InterruptedException interruptedexception) {
				}
			}
			synchronized (AppLogger.fileLock) {
				if (!AppLogger.paused) {
					if (AppLogger.pending.size() > 0) {
						List list = null;
						synchronized (AppLogger.pending) {
							// The list is copied under the lock so other threads can keep adding
							// entries during the write. removeAll later removes just these
							// entries.
							list = new ArrayList(AppLogger.pending);
						}
						StringBuilder sb = new StringBuilder();
						Iterator iterator = list.iterator();
						while (iterator.hasNext()) {
							AppLogger.StatEntry entry = (AppLogger.StatEntry) iterator.next();
							sb.append(entry.toString()).append("\n");
						}
						try {
							if (AppLogger.outputStream == null) {
								// 32768 is Context.MODE_APPEND, so earlier data in stat.dat is
								// kept.
								AppLogger.outputStream = new BufferedOutputStream(AppLogger.appContext.openFileOutput("stat.dat", 32768));
							}
							AppLogger.outputStream.write(sb.toString().getBytes("utf-8"));
							AppLogger.outputStream.flush();
							synchronized (AppLogger.pending) {
								AppLogger.pending.removeAll(list);
							}
						} catch (Exception exception) {
							// After a failed write the entries remain pending, and the stream is
							// discarded so the next pass reopens it.
							if (AppLogger.outputStream != null) {
								try {
									AppLogger.outputStream.close();
								} catch (Exception ex) {
									// Drop it
								}
								AppLogger.outputStream = null;
							}
						}
					}
				}
			}
		}
	}
}
