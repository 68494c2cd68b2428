/*
 * Opens the rules screen first with the server closed, to see the failure tip, and then with a
 * fresh server, to see the rules page load. It also fetches the loaded URL over the network to
 * check the page content. The last step checks that the question link hands over to the helper
 * screen and closes this one.
 */
package com.norsato.chezhang.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.server.Server;
import com.norsato.server.StartApp;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 常见问题：服务端给出规则网页的地址（loadRuleLink），页面在网页中打开它；取不到地址时提示，点一下重取；
 * 还有疑问时去乘车助手。
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityRulesActivityTest {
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
	public void loadsTheRulesPage() throws Exception {
		// Closing the server before the screen opens makes the first link request fail, which
		// produces the retry tip.
		m_Server.close();
		ActivityRulesActivity rules = MyCouponActivityTest.open(ActivityRulesActivity.class, null);
		TextView tip = (TextView) rules.findViewById(R.id.tv_nodata);
		Screens.waitFor(() -> "获取信息失败\n点击屏幕重新加载".equals(tip.getText().toString()));

		// A new server is started before the tip is clicked, so the reload triggered by the click
		// can succeed.
		m_Server = Server.start();
		tip.performClick();
		WebView web = (WebView) rules.findViewById(R.id.web_rules);
		// The WebView shadow records the loaded URL instead of rendering, so the test waits until
		// a URL has been recorded.
		Screens.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.endsWith("/tips/rules.html"));
		InputStream in = new URL(url).openStream();
		try {
			// The \A delimiter makes the Scanner return the whole stream as a single token.
			assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("<h3>常见问题</h3>"));
		} finally {
			in.close();
		}

		rules.findViewById(R.id.v_hasquestion).performClick();
		Intent helper = shadowOf(rules).getNextStartedActivity();
		assertEquals(HelperActivity.class.getName(), helper.getComponent().getClassName());
		assertTrue(rules.isFinishing());
	}
}
