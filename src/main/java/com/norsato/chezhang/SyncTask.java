package com.norsato.chezhang;

import com.norsato.chezhang.system.AppService;
import com.norsato.stat.StatLogger;

final class SyncTask implements Runnable{
	final BuyApplication app;
	SyncTask(BuyApplication app) {
		this.app = app;
	}

	@Override
	public final void run() {
        if (app.appCore == null) {
        	return;
        }
        byte[] bytes = StatLogger.readCompressedStats(app);

        boolean success = false;
        if(bytes!=null&&bytes.length>0){
        	AppService service = (AppService) app.appCore.getService(AppService.class);
        	success = service.saveAvatar(bytes);
        }
        StatLogger.clearStats(app,success);
	}

}
