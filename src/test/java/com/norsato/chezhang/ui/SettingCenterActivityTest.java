package com.norsato.chezhang.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.server.Server;
import com.norsato.server.StartApp;
import com.norsato.ui.app.PageHelp;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * 设置中心：缓存的占用和清除，各项打开的页面。
 */
@RunWith(RobolectricTestRunner.class)
public class SettingCenterActivityTest {
	Server m_Server;

	@Before
	public void setUp() throws Exception {
		// The server is started before `StartApp.prepareHost`, so the app is prepared against a
		// server that is already running.
		m_Server = Server.start();
		StartApp.prepareHost();
	}

	@After
	public void tearDown() {
		m_Server.close();
	}

	/**
	 * 缓存是应用文件目录和图片目录中的文件（这里各放1MB）：显示占用的空间，清除后两处的文件都删去，
	 * 提示清理成功，占用为0。
	 */
	@Test
	public void clearsTheCache() throws Exception {
		// The first open only supplies the files directory; the second open comes after the files
		// are written, so its size count includes them.
		SettingCenterActivity setting = MyCouponActivityTest.open(SettingCenterActivity.class, null);
		File file = write(new File(setting.getFilesDir(), "cache.dat"));
		File image = write(new File(PageHelp.getImageDirectory(), "ad-1"));
		setting = MyCouponActivityTest.open(SettingCenterActivity.class, null);
		TextView cache = (TextView) setting.findViewById(R.id.tv_removecache);
		// The size is computed in the background, so the test waits for the text to end in "MB)".
		Screens.waitFor(() -> cache.getText().toString().endsWith("MB)"));
		// Two 1 MiB files give a label of 2 point something MB, whatever the exact divisor or any
		// small extra files.
		assertTrue(cache.getText().toString(), cache.getText().toString().matches("清除缓存（2\\.\\d+MB\\)"));

		cache.performClick();
		// Clearing also runs asynchronously; the label then reads exactly 0.0MB.
		Screens.waitFor(() -> "清除缓存（0.0MB）".equals(cache.getText().toString()));
		assertFalse(file.exists());
		assertFalse(image.exists());
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("清理成功", ((TextView) d.findViewById(R.id.tv_content)).getText().toString());
	}

	/**
	 * 各项打开它的页面；没有微信时分享只提示。
	 */
	@Test
	public void entriesOpenTheirScreens() throws Exception {
		SettingCenterActivity setting = MyCouponActivityTest.open(SettingCenterActivity.class, null);
		// The ids and screen classes are parallel arrays: the entry at index i must start the
		// screen at the same index.
		int[] ids = { R.id.tv_compassenger, R.id.tv_feedback, R.id.tv_about, R.id.tv_bushelper, R.id.tv_recomapp,
				R.id.tv_bindaccout };
		Class<?>[] screens = { CommonPassengerActivity.class, FeedbackActivity.class, AboutActivity.class,
				BusHelperActivity.class, RecommendAppActivity.class, BindAccountActivity.class };
		for (int i = 0; i < ids.length; i++) {
			setting.findViewById(ids[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		}
		setting.findViewById(R.id.tv_helpgrade).performClick();
		// The rating entry starts a market intent with the app's package id, not a screen of the
		// app.
		Intent market = shadowOf(setting).getNextStartedActivity();
		assertEquals("market://details?id=com.norsato.chezhang", market.getDataString());
		setting.findViewById(R.id.tv_sharing).performClick();
		// No sharing app is installed under Robolectric, so sharing only shows this toast.
		assertEquals("未安装微信，或微信版本不支持分享到朋友圈", Screens.toast());
	}

	/** 写1MB的文件 */
	static File write(File f) throws Exception {
		// Creates missing parent directories, so the image directory need not exist yet.
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		try {
			// Writes 1,048,576 zero bytes, and the stream is closed even if the write throws.
			out.write(new byte[1024 * 1024]);
		} finally {
			out.close();
		}
		return f;
	}
}
