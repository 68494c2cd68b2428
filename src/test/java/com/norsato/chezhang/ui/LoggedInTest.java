/*
 * Before each test, logs the seed user in through SystemService.login against a fresh test server;
 * tearDown closes that server. Unlike GroupScreens, it does no reset to the system user first. The
 * assertTrue makes setUp fail whenever the login is rejected.
 */
package com.norsato.chezhang.ui;

import static org.junit.Assert.assertTrue;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.DataSource;
import com.norsato.chezhang.system.SystemService;
import com.norsato.server.Server;
import com.norsato.server.StartApp;
import com.norsato.server.Store;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the tests that run as the seed user u11, logged in through the app's own login against a
 * fresh server stand-in.
 */
public abstract class LoggedInTest {
	Server m_Server;
	Store m_Store;
	DataSource m_DataSource;

	@Before
	public void setUp() throws Exception {
		m_Server = Server.start();
		m_Store = m_Server.getStore();
		StartApp.prepareHost();
		m_DataSource = ((BuyApplication) RuntimeEnvironment.getApplication()).getDataSource();
		assertTrue(m_DataSource.getService(SystemService.class).login(LoginActivityTest.MOBILE, "pass1234", "1", null));
	}

	@After
	public void tearDown() {
		m_Server.close();
	}
}
