/*
 * Shared setup for the group screen tests. Each test starts a fresh test server with its seeded
 * store, points the app at it, and resets the app's current user to the system user, so every test
 * begins logged out. tearDown closes the server again. Tests reach app services through
 * m_DataSource and read or check server tables through m_Store. Static helpers build intents, open
 * activities through Robolectric's full lifecycle, and read back which screen an activity started.
 */
package com.norsato.chezhang.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.DataSource;
import com.norsato.chezhang.sns.RouteGroup;
import com.norsato.chezhang.sns.SnsService;
import com.norsato.chezhang.system.SystemService;
import com.norsato.chezhang.user.UserService;
import com.norsato.server.Server;
import com.norsato.server.StartApp;
import com.norsato.server.Store;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * 线圈界面测试的共同部分：每个测试从种子数据的服务端替身开始，应用以系统用户（未登录）开始。
 */
abstract class GroupScreens {
	Server m_Server;
	Store m_Store;
	DataSource m_DataSource;

	@Before
	public void setUp() throws Exception {
		// The server has to be running before prepareHost and before any service call, because the
		// app's calls go to it.
		m_Server = Server.start();
		m_Store = m_Server.getStore();
		StartApp.prepareHost();
		m_DataSource = ((BuyApplication) RuntimeEnvironment.getApplication()).getDataSource();
		// The user is reset here so that a login left over from an earlier test cannot leak into
		// this one; login() is the only way a test becomes the seed user.
		m_DataSource.getService(SystemService.class).initUser(m_DataSource.getService(UserService.class).getSystemUser());
	}

	@After
	public void tearDown() {
		m_Server.close();
	}

	/** 以种子用户老陈（13912340001）登录 */
	void login() {
		assertTrue(m_DataSource.getService(SystemService.class).login(LoginActivityTest.MOBILE, "pass1234", "1", null));
	}

	SnsService sns() {
		return m_DataSource.getService(SnsService.class);
	}

	/** @return 从服务端取来、留在本地的线圈（如打开它的界面那样） */
	RouteGroup group(String id) {
		RouteGroup g = sns().loadRouteGroup(id);
		g.markTimestamp();
		return g;
	}

	/** @return 登录用户是线圈的线粉（服务端的线粉表） */
	boolean fan(String group) {
		// Iterates the fans table while holding the store's lock, so the scan never overlaps other
		// code that synchronizes on the same store.
		synchronized (m_Store) {
			for (JSONObject f : m_Store.table("fans")) {
				if (f.optString("account").equals(LoginActivityTest.MOBILE) && f.optString("group").equals(group)) {
					return true;
				}
			}
		}
		return false;
	}

	static <A extends Activity> A open(Class<A> clazz, Intent intent) {
		return Robolectric.buildActivity(clazz, intent).setup().get();
	}

	static Intent intent(Class<? extends Activity> clazz) {
		return new Intent(RuntimeEnvironment.getApplication(), clazz);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** @return a启动的下一个界面 */
	static Intent started(Activity a) {
		// Robolectric removes the intent it returns from its queue, so each call yields the next
		// started screen, or null once none is left.
		Intent next = shadowOf(a).getNextStartedActivity();
		return next;
	}

	static String className(Intent intent) {
		return intent.getComponent().getClassName();
	}
}
