/*
 * Runs the recommended-apps screen against the test server. One of the listed packages is
 * registered with the shadow package manager, so the two start paths can be compared. The test
 * waits for two rows to be drawn and for the first row's icon to load. It then checks the start
 * button for an installed app and for a missing one, and checks that clicking a row opens the
 * app's page in WebViewActivity.
 */
package com.norsato.chezhang.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.norsato.chezhang.R;
import com.norsato.server.Server;
import com.norsato.server.StartApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 应用推荐：服务端的推荐应用（种子seed-promo.json，广告表中位置304的），只列Android的，
 * 本应用和公交通不列；点一项在网页中打开它的介绍，按键装了就启动、没装就去应用市场。
 */
@RunWith(RobolectricTestRunner.class)
public class RecommendAppActivityTest {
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

	@Test
	public void listsAndOpensApps() throws Exception {
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.transit.zuoche";
		// Registering the package with the shadow package manager makes the first listed app count
		// as installed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
		RecommendAppActivity apps = MyCouponActivityTest.open(RecommendAppActivity.class, null);
		ListView list = (ListView) apps.findViewById(R.id.lv_applist);
		// Child views are counted, so the rows must actually be drawn, not just held by the
		// adapter.
		Screens.waitFor(() -> list.getChildCount() == 2);
		View zuoche = list.getChildAt(0);
		assertEquals("坐车网", MyCouponActivityTest.text(zuoche, R.id.tv_recapp_title));
		assertEquals("火车票助手", MyCouponActivityTest.text(list.getChildAt(1), R.id.tv_recapp_title));
		ImageView icon = (ImageView) zuoche.findViewById(R.id.iv_recapp_icon);
		// The icon loads asynchronously; a BitmapDrawable in the ImageView means it has arrived.
		Screens.waitFor(() -> icon.getDrawable() instanceof BitmapDrawable);

		zuoche.findViewById(R.id.btn_startapp).performClick();
		Intent start = shadowOf(apps).getNextStartedActivity();
		// An installed app is started through its main activity's component.
		assertEquals("com.transit.zuoche.ui.MainActivity", start.getComponent().getClassName());
		list.getChildAt(1).findViewById(R.id.btn_startapp).performClick();
		// An app that is not installed sends the user to its market details page, found by package
		// id.
		assertEquals("market://details?id=com.transit.train", shadowOf(apps).getNextStartedActivity().getDataString());

		list.performItemClick(zuoche, 0, 0);
		Intent page = shadowOf(apps).getNextStartedActivity();
		assertEquals("http://m.transit-app.example", page.getStringExtra("url"));
		WebViewActivity web = MyCouponActivityTest.open(WebViewActivity.class, page);
		assertEquals("http://m.transit-app.example", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
	}
}
