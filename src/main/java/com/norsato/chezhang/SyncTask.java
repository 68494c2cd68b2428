/*
 * Reads compressed statistics through AppLogger, uploads them with SystemService.syncStat when
 * there is data, and then calls clearStats with the upload result. Success stays false when
 * nothing was read.
 */
package com.norsato.chezhang;

import com.norsato.chezhang.system.SystemService;
import com.norsato.logger.AppLogger;

final class SyncTask implements Runnable{
	final BuyApplication app;
	SyncTask(BuyApplication app) {
		this.app = app;
	}

	@Override
	public final void run() {
        byte[] bytes = AppLogger.readCompressedStats(app);

        boolean success = false;
        if(bytes!=null&&bytes.length>0){
        	SystemService service = app.getDataSource().getService(SystemService.class);
        	success = service.syncStat(bytes);
        }
        // Always called, even with no data, with success false in that case.
        AppLogger.clearStats(app,success);
	}

}
