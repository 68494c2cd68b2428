/*
 * Drives the About screen against a Server started for each test. It covers the version text, the
 * update check before and after a newer row is added to the server's versions table, and the
 * introduction and about-site sub-screens. Screens open through MyCouponActivityTest.open and
 * waits go through Screens.waitFor. Dialogs are read via ShadowDialog's latest dialog, so each
 * check has to make sure that dialog is the one just shown.
 */
package com.norsato.chezhang.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.R;
import com.norsato.server.Server;
import com.norsato.server.StartApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * 关于：版本、检查新版本（服务端的版本表）、功能介绍和关于坐车网。
 */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
	Server m_Server;

	@Before
	public void setUp() throws Exception {
		m_Server = Server.start();
		StartApp.prepareHost();
	}

	@After
	public void tearDown() {
		m_Server.close();
	}

	/**
	 * 服务端没有更新的版本时提示已是最新；发布了新版本后显示它的说明，点更新打开下载地址。
	 */
	@Test
	public void checksForANewVersion() throws Exception {
		AboutActivity about = MyCouponActivityTest.open(AboutActivity.class, null);
		// The version row must show the data source's version string unchanged.
		assertEquals(((BuyApplication) about.getApplication()).getDataSource().getVersion(),
				LoginActivityTest.text(about, R.id.tv_version));
		about.findViewById(R.id.tv_testnew).performClick();
		// With no newer row in the versions table yet, the reply dialog says the app is current.
		Screens.waitFor(() -> shown(ShadowDialog.getLatestDialog()));
		assertEquals("当前使用的已是最新版本~", content(ShadowDialog.getLatestDialog()));

		synchronized (m_Server.getStore()) {
			m_Server.getStore().table("versions").add(new JSONObject().put("version", "9.1.0")
					.put("url", "http://127.0.0.1/download/chezhang-9.1.0.apk").put("content", "系统消息可以删除"));
		}
		about = MyCouponActivityTest.open(AboutActivity.class, null);
		// The dialog shown so far is remembered so that the next wait accepts only a new dialog,
		// not the earlier up-to-date message.
		Dialog latest = ShadowDialog.getLatestDialog();
		about.findViewById(R.id.tv_testnew).performClick();
		Screens.waitFor(() -> ShadowDialog.getLatestDialog() != latest && shown(ShadowDialog.getLatestDialog()));
		// The content is v, the version, a tab, the changelog label, a newline, then the row's
		// content field.
		assertTrue(content(ShadowDialog.getLatestDialog()).startsWith("v9.1.0\t更新日志：\n系统消息可以删除"));
		// Confirming the update dialog is what starts the download view; the URL opened is the
		// row's url with a version query parameter holding the same version appended.
		Screens.confirmDialog();
		Intent download = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://127.0.0.1/download/chezhang-9.1.0.apk?version=9.1.0", download.getDataString());
	}

	/**
	 * 从关于打开的功能介绍在最后一页退出时回到关于；关于坐车网的三项打开下载、电脑版和手机版的网址。
	 */
	@Test
	public void introductionAndZuoche() {
		AboutActivity about = MyCouponActivityTest.open(AboutActivity.class, null);
		about.findViewById(R.id.tv_introduce).performClick();
		FunctionIntroduceActivity intro = MyCouponActivityTest.open(FunctionIntroduceActivity.class,
				shadowOf(about).getNextStartedActivity());
		ViewPager pages = (ViewPager) intro.findViewById(R.id.pg_app);
		// Jumps straight to page index 3 without animation, then runs pending main-looper work
		// before the pages are inspected.
		pages.setCurrentItem(3, false);
		ShadowLooper.idleMainLooper();
		// The pager may hold several pages as children, so every child's exit button is checked
		// and only the visible one is clicked.
		for (int i = 0; i < pages.getChildCount(); i++) {
			View exit = pages.getChildAt(i).findViewById(R.id.btn_Exit);
			if (exit.getVisibility() == View.VISIBLE) {
				exit.performClick();
			}
		}
		assertTrue(intro.isFinishing());
		// Finishing without starting another screen means the introduction opened from About
		// simply returns to it.
		assertNull(shadowOf(intro).getNextStartedActivity());

		about.findViewById(R.id.tv_aboutzuoche).performClick();
		AboutZuoCheActivity zuoche = MyCouponActivityTest.open(AboutZuoCheActivity.class, shadowOf(about).getNextStartedActivity());
		// The buttons and the expected links are paired by array index.
		int[] ids = { R.id.btn_dlclient, R.id.v_pc, R.id.v_wap };
		String[] urls = { "http://transit-app.example/ardownload.jspx?os=android&channel=XIANQUAN",
				"http://www.transit-app.example", "http://m.transit-app.example" };
		for (int i = 0; i < ids.length; i++) {
			zuoche.findViewById(ids[i]).performClick();
			assertEquals(urls[i], shadowOf(zuoche).getNextStartedActivity().getDataString());
		}
	}

	/** @return 提示框（ui.myview.AlertDialog）正显示着 */
	static boolean shown(Dialog d) {
		// Requiring tv_content tells the app's own alert dialog apart from other dialogs, which
		// lack that view; a null or hidden dialog counts as not shown.
		return d != null && d.isShowing() && d.findViewById(R.id.tv_content) != null;
	}

	static String content(Dialog d) {
		// Callers must check shown first, because a dialog without tv_content makes this
		// cast-and-read fail.
		return ((TextView) d.findViewById(R.id.tv_content)).getText().toString();
	}
}
