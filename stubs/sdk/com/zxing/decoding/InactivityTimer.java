/*
 * Stand-in for the ZXing Android camera glue: closes the scan screen when nothing has been scanned
 * for a while; not the real glue.
 */
package com.zxing.decoding;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * 扫描界面闲置5分钟后关闭。The count starts on construction.
 */
public final class InactivityTimer {
	private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

	private final Handler m_Handler = new Handler(Looper.getMainLooper());
	private final Runnable m_Finish;

	public InactivityTimer(final Activity activity) {
		m_Finish = new Runnable() {
			@Override
			public void run() {
				activity.finish();
			}
		};
		onActivity();
	}

	/** 有操作，重新计时。 */
	public void onActivity() {
		m_Handler.removeCallbacks(m_Finish);
		m_Handler.postDelayed(m_Finish, INACTIVITY_DELAY_MS);
	}

	/** 停止计时，不再关闭界面。 */
	public void shutdown() {
		m_Handler.removeCallbacks(m_Finish);
	}
}
