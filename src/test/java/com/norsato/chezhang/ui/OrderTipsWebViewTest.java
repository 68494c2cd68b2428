/*
 * Each test starts the test server, prepares the app's host and logs in; the server is closed
 * after the test. The opens helper clicks a link and waits for the started intent. It then builds
 * a real WebViewActivity from that intent and checks the loaded URL and the title. Finally it
 * downloads the same URL over the network and looks for the title as an h3 heading. tipsLinks runs
 * it for the passenger screen and the insurance screen.
 */
package com.norsato.chezhang.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.R;
import com.norsato.chezhang.system.SystemService;
import com.norsato.server.Server;
import com.norsato.server.StartApp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 购票须知和保险说明：取票人页、保险页从服务端取链接，在网页页打开；服务端在链接上给出说明。
 */
@RunWith(RobolectricTestRunner.class)
public class OrderTipsWebViewTest {
	Server m_Server;

	@Before
	public void setUp() throws Exception {
		m_Server = Server.start();
		StartApp.prepareHost();
		BuyApplication app = (BuyApplication) RuntimeEnvironment.getApplication();
		assertTrue(app.getDataSource().getService(SystemService.class).login(LoginActivityTest.MOBILE, "pass1234", "1", null));
	}

	@After
	public void tearDown() {
		m_Server.close();
	}

	/** @return 点了说明后打开的网页页，它加载的页面含title */
	static void opens(Activity from, int link, String title) throws Exception {
		from.findViewById(link).performClick();
		// A one-element array lets the lambda keep the intent it finds, because a lambda cannot
		// assign a local variable.
		Intent[] next = new Intent[1];
		// The activity may be started after the click returns, so the intent is polled for.
		Screens.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(title, next[0].getStringExtra("title"));
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, next[0]).setup().get();
		String url = next[0].getStringExtra("url");
		assertEquals(url, shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
		assertEquals(title, OrderActivityTest.title(web));
		// getLastLoadedUrl only reports which URL was requested, so the page body is downloaded
		// here, byte by byte until read returns -1.
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) {
			page.write(b);
		}
		in.close();
		// The whole page is the failure message, so a failed check shows what the server sent
		// back.
		assertTrue(page.toString("UTF-8"), page.toString("UTF-8").contains("<h3>" + title + "</h3>"));
	}

	@Test
	public void tipsLinks() throws Exception {
		opens(OrderAddpassengerActivityTest.open(), R.id.tv_buyticketneedknow, "购票须知");
		// The insurance screen is given an InsuranceHolder with a default insured passenger in
		// "object" and the caller's class name in "from".
		OrderFillActivity.InsuranceHolder holder = new OrderFillActivity.InsuranceHolder();
		holder.defaultInsurance = new OrderFillActivity.Passeger("陈明", "440106198503120023", "13912340001");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), OrderInsuranceInfoActivity.class).putExtra("object", holder)
				.putExtra("from", OrderFillActivity.class.getName());
		opens(Robolectric.buildActivity(OrderInsuranceInfoActivity.class, i).setup().get(), R.id.tv_suranceneedknow, "保险说明");
	}
}
