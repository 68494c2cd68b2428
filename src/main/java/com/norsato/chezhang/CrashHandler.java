package com.norsato.chezhang;

final class CrashHandler implements Thread.UncaughtExceptionHandler {
	final BuyApplication app;
	Thread.UncaughtExceptionHandler defaultHandler;

	CrashHandler(BuyApplication app) {
		this.app = app;
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public final void uncaughtException(Thread thread, Throwable ex) {
		try {
			BuyApplication.logger.logError(ex.toString(), ex);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
