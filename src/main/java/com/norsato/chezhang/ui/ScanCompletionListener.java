/*
 * Completion callback for a MediaPlayer: it rewinds the finished clip to position zero so it can
 * play again from the start.
 */
package com.norsato.chezhang.ui;

import android.media.MediaPlayer;

final class ScanCompletionListener implements MediaPlayer.OnCompletionListener {

	ScanCompletionListener(ScanActivity activity) {
		this.activity = activity;
	}
	
	private final ScanActivity activity;

	@Override
	public final void onCompletion(MediaPlayer mp) {
		mp.seekTo(0);
	}
	
}
