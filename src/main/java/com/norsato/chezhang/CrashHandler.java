/*
 * Appends each uncaught exception to the private error log with a timestamp, the thread name and
 * the stack trace in UTF-8. It then passes the exception on to the handler that was default before
 * this one, so normal crash handling still runs.
 */
package com.norsato.chezhang;

import android.content.Context;

import java.io.PrintStream;
import java.util.Date;

final class CrashHandler implements Thread.UncaughtExceptionHandler {
	final BuyApplication app;
	Thread.UncaughtExceptionHandler defaultHandler;

	CrashHandler(BuyApplication app) {
		this.app = app;
		// Captured at construction, before BuyApplication installs this handler, so this is the
		// earlier handler.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public final void uncaughtException(Thread thread, Throwable ex) {
		try {
			BuyApplication._Logger.error(ex.toString(), ex);
			// 追加到错误日志，意见反馈时上传（BuyApplication.getLogData）
			PrintStream out = new PrintStream(app.openFileOutput(BuyApplication.LOG_FILE, Context.MODE_APPEND), false, "utf-8");
			out.println(new Date() + " " + thread.getName());
			ex.printStackTrace(out);
			out.close();
		} catch (Exception e) {
			// Write failures are only printed, so chaining to the earlier handler below still
			// happens.
			e.printStackTrace();
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
