/*
 * Animates the pull-to-refresh header of a RefreshListView according to its pendingOperation. It
 * moves the top margin in fixed steps and sends each step to the list's handler, which applies it.
 * It sleeps 20 ms between steps, so it must run off the UI thread. Each animation ends by setting
 * refreshState and sending one final message with arg1 = 1 and the exact target margin.
 */
package com.norsato.ui.app;

import android.os.Message;
import android.os.SystemClock;

final class RefreshRunnable implements Runnable {
	final RefreshListView refreshListView;

	RefreshRunnable(final RefreshListView refreshListView) {
		this.refreshListView = refreshListView;
	}
	
	public final void run() {
		switch(this.refreshListView.pendingOperation) {
		// Hides the header: steps the margin down by 6 until it reaches hiddenMargin, then sets
		// refreshState to 3. For example, from 0 with hiddenMargin -20 it sends -6, -12, -18 and
		// finally -20.
		case 1:
			int currentMargin = this.refreshListView.headerLayoutParams.topMargin;

            while (true) {
				currentMargin -= 6;
				if (currentMargin <= this.refreshListView.hiddenMargin) {
					break;
				}
            	Message msg = this.refreshListView.handler.obtainMessage();

                msg.what = 1;
                msg.arg2 = currentMargin; 

                msg.arg1 = 0;   
                this.refreshListView.handler.sendMessage(msg);
                SystemClock.sleep(20L);
            }
            // The loop stops before sending a value past the boundary, so the last step snaps to
            // the exact target.
            currentMargin = this.refreshListView.hiddenMargin;

            this.refreshListView.refreshState = 3;

        	Message completeMsg = this.refreshListView.handler.obtainMessage();
        	completeMsg.what = 1;
        	completeMsg.arg1 = 1;
        	completeMsg.arg2 = currentMargin;
            this.refreshListView.handler.sendMessage(completeMsg);
			break;
		// Shows the header fully: steps the margin up by 6 until it reaches 0, then sets
		// refreshState to 2, and the final message lets the handler start the refresh. For
		// example, from -20 it sends -14, -8, -2 and then 0.
		case 2:
			int currentMsgMargin = this.refreshListView.headerLayoutParams.topMargin;
			while(true) {
				Message moveMsg = this.refreshListView.handler.obtainMessage();
				moveMsg.what = 2;
				currentMsgMargin += 6;
				if (currentMsgMargin >= 0) {
					break;
				}
				moveMsg.arg1 = 0;
				moveMsg.arg2 = currentMsgMargin;
				this.refreshListView.handler.sendMessage(moveMsg);
				SystemClock.sleep(20L);
			}
			currentMsgMargin = 0;
			this.refreshListView.refreshState = 2;

			Message loadingMsg = this.refreshListView.handler.obtainMessage();
			loadingMsg.what = 2;
			loadingMsg.arg1 = 1;
			loadingMsg.arg2 = currentMsgMargin;
			this.refreshListView.handler.sendMessage(loadingMsg);
			break;
		// Moves an over-pulled header back: steps the margin down by 12 to 0, then sets
		// refreshState to 2, and the final message starts the refresh. For example, from 30 it
		// sends 18, 6 and then 0.
		case 3:
			int arg2 = this.refreshListView.headerLayoutParams.topMargin;
			while(true) {
				arg2 -= 12;
				if (arg2 <= 0) {
					break;
				}
				Message loadMsg = this.refreshListView.handler.obtainMessage();
				loadMsg.what = 3;
				loadMsg.arg1 = 0;
				loadMsg.arg2 = arg2;
				this.refreshListView.handler.sendMessage(loadMsg);
				SystemClock.sleep(20L);	
			}
			arg2 = 0;
			this.refreshListView.refreshState = 2;

			Message loadMoreMsg = this.refreshListView.handler.obtainMessage();
			loadMoreMsg.what = 3;
			loadMoreMsg.arg1 = 1;
			loadMoreMsg.arg2 = arg2;
			this.refreshListView.handler.sendMessage(loadMoreMsg);
			break;
		}
	}
}
