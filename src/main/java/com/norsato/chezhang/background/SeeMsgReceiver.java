/*
 * Resets the push service's pendingCount to zero whenever this receiver gets a broadcast.
 */
package com.norsato.chezhang.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class SeeMsgReceiver extends BroadcastReceiver {
	
	final PushService service;
	
	SeeMsgReceiver(PushService service) {
		this.service = service;
	}

    @Override
    public final void onReceive(Context context, Intent intent) {
        this.service.pendingCount = 0;
    }
}
