/*
 * Robolectric tests that start the real application class. They check that its data source is a
 * lazily created singleton wired to eight services and the configured URL, and that failed remote
 * calls end up as toasts and verification broadcasts. Both helpers read shared Robolectric state,
 * so their results accumulate over a test.
 */
package com.norsato.chezhang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.norsato.chezhang.activity.ActivityService;
import com.norsato.chezhang.advertise.AdvertiseService;
import com.norsato.chezhang.company.CompanyService;
import com.norsato.chezhang.sns.SnsService;
import com.norsato.chezhang.system.SystemService;
import com.norsato.chezhang.ticket.TicketService;
import com.norsato.chezhang.traffic.TrafficService;
import com.norsato.chezhang.ui.FragmentBaseActivity;
import com.norsato.chezhang.user.UserService;
import com.norsato.mobile.remote.Parameter;
import com.norsato.server.Failure;
import com.norsato.server.Handler;
import com.norsato.server.Server;
import com.norsato.server.Store;
import com.norsato.tern.Mapped;

import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * 应用（清单中的BuyApplication）启动数据层，以及远程调用失败时对用户的提示（ErrorHandler）。
 */
@RunWith(RobolectricTestRunner.class)
public class BuyApplicationTest {

	BuyApplication m_App;

	@Before
	public void setUp() {
		// Robolectric creates the manifest's application; the cast fails if that class changes.
		m_App = (BuyApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * 数据源只创建一次，登记八个服务，服务地址取自xianquan.properties；quit释放后重新创建。
	 */
	@Test
	public void dataSourceStartsOnceWithItsServices() throws Exception {
		DataSource ds = m_App.getDataSource();
		assertSame(ds, m_App.getDataSource());
		Class<?>[] services = { UserService.class, SystemService.class, TrafficService.class, SnsService.class,
				ActivityService.class, TicketService.class, AdvertiseService.class, CompanyService.class };
		for (Class<?> c : services) {
			assertTrue(c.getSimpleName(), c.isInstance(ds.getService(c)));
		}
		Properties props = new Properties();
		props.load(m_App.getAssets().open("xianquan.properties"));
		// The expected URL comes from the same asset file, so the test does not hard-code it.
		assertEquals(props.getProperty("URL1"), ds.getSerivceUrl());

		m_App.quit();
		// After quit, a new call builds a fresh instance rather than reusing the released one.
		assertNotSame(ds, m_App.getDataSource());
	}

	/**
	 * 服务端的错误消息原样提示（最后参数为UNNOTIFY的调用不提示）；认证失败（403）提示并广播
	 * FILTER_VERIFY_ERROR；其它错误号只提示。
	 */
	@Test
	public void failedCallsAreShownToTheUser() throws Exception {
		// A local server whose handler always fails with code 1 and a message that should reach
		// the user unchanged.
		Server server = Server.start();
		server.register("failingCall", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				throw new Failure(1, "余票不足");
			}
		});
		DataSource ds = m_App.getDataSource();
		ds.getInvoker().invoke("failingCall");
		assertEquals("余票不足", shownMessage());
		ds.getInvoker().invoke("noSuchMethod", Parameter.UNNOTIFY);
		// The unnotified call to an unknown method leaves the previous toast as the latest one.
		assertEquals("余票不足", shownMessage());
		assertEquals(0, verifyBroadcasts());

		ds.setAuth("nobody", "wrong");
		ds.getInvoker().invoke("failingCall");
		// Wrong credentials replace the server message with the verify error string.
		assertEquals(m_App.getString(R.string.error_verify), shownMessage());
		assertEquals(1, verifyBroadcasts());

		m_App.getErrorHandler().pushError(1);
		assertEquals(m_App.getString(R.string.error_network), shownMessage());
		// pushError(1) shows the network error string, and the verify broadcast count stays at 1.
		assertEquals(1, verifyBroadcasts());
	}

	/** 主线程上提示的最后一条消息 */
	String shownMessage() {
		// Idling the main looper runs posted work, so toasts shown through the main thread exist
		// before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
	}

	int verifyBroadcasts() {
		int n = 0;
		for (Intent i : shadowOf(m_App).getBroadcastIntents()) {
			// Counts every broadcast sent so far, so the numbers asserted above are running
			// totals.
			if (FragmentBaseActivity.FILTER_VERIFY_ERROR.equals(i.getAction())) {
				n++;
			}
		}
		return n;
	}
}
