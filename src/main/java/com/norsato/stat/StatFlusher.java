package com.norsato.stat;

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
					// Interrupts are swallowed, so this loop never exits.
					wait(15000L);
				} catch (InterruptedException interruptedexception) {
				}
			}
			// Holding fileLock for the whole write keeps readCompressedStats from closing the
			// stream mid-write.
			synchronized (StatLogger.fileLock) {
				if (!StatLogger.paused) {
					if (StatLogger.pending.size() > 0) {
						List list = null;
						synchronized (StatLogger.pending) {
							// Copying under the lock lets loggers keep adding while the file is
							// written.
							list = new ArrayList(StatLogger.pending);
						}
						StringBuilder sb = new StringBuilder();
						Iterator iterator = list.iterator();
						while (iterator.hasNext()) {
							StatLogger.StatEntry entry = (StatLogger.StatEntry) iterator.next();
							sb.append(entry.toString()).append("\n");
						}
						try {
							if (StatLogger.outputStream == null) {
								// Opened lazily, and reopened after a read or an error has closed
								// it. A null appContext fails here; the exception is caught and
								// entries wait for the next round.
								StatLogger.outputStream = new BufferedOutputStream(StatLogger.appContext.openFileOutput("stat.dat", 32768));
							}
							StatLogger.outputStream.write(sb.toString().getBytes("utf-8"));
							StatLogger.outputStream.flush();
							synchronized (StatLogger.pending) {
								// Removes only what was written. Entries added meanwhile stay, and
								// on failure everything is retried.
								StatLogger.pending.removeAll(list);
							}
						} catch (Exception exception) {
							if (StatLogger.outputStream != null) {
								try {
									StatLogger.outputStream.close();
								} catch (Exception ex) {
									// Drop it
								}
								StatLogger.outputStream = null;
							}
						}
					}
				}
			}
		}
	}
}
