/*
 * Helpers shared by the screen tests. `waitFor` alternates running main-looper messages with short
 * real sleeps, so results from background threads reach the views before a condition is checked.
 * The other helpers read the latest toast, press the confirm key of the latest dialog, or push a
 * fake network fix into the location shadow.
 */
package com.norsato.chezhang.ui;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.norsato.chezhang.R;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * 界面测试的等待与查看：界面在后台线程调用服务端替身，结果经主线程的Looper回到界面。
 */
class Screens {

	/** 运行主线程的消息（时钟随之走），直到条件成立（最多10秒） */
	static void waitFor(Callable<Boolean> done) throws Exception {
		// There are 200 rounds of 50 ms of looper time, which gives the 10 seconds named above; a
		// condition still false after that fails the test.
		for (int i = 0; i < 200; i++) {
			// Advancing the looper by 50 ms also runs delayed posts whose time has come.
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			if (done.call()) {
				return;
			}
			// The real sleep gives background threads time to finish before the next round runs
			// their posts.
			Thread.sleep(50);
		}
		throw new AssertionError("等待超时");
	}

	/** @return 最近一次提示（PageHelp.showMsg）的文字 */
	static String toast() {
		// The toast's text is looked up by the message id in its custom view, so toasts built
		// without that view would fail here.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
	}

	/** 点最近显示的提示框（ui.myview.AlertDialog）的确定键 */
	static void confirmDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		View positive = d.findViewById(R.id.tv_positive);
		positive.performClick();
	}

	/** 设备（网络定位）报告的位置，WGS-84 */
	static void locateAt(double lon, double lat) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLongitude(lon);
		l.setLatitude(lat);
		// The location gets an accuracy of 30 m and fresh wall-clock and elapsed times, so
		// listeners that drop stale or imprecise fixes still accept it.
		l.setAccuracy(30);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		Shadows.shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(l);
	}
}
