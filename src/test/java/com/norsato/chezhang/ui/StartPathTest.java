package com.norsato.chezhang.ui;

import static com.norsato.chezhang.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.DataSource;
import com.norsato.chezhang.R;
import com.norsato.chezhang.background.PushService;
import com.norsato.chezhang.sns.RouteGroup;
import com.norsato.chezhang.system.SystemService;
import com.norsato.chezhang.user.User;
import com.norsato.gis.GisMap;
import com.norsato.server.Server;
import com.norsato.server.StartApp;
import com.norsato.server.Store;
import com.norsato.tern.Metadata;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.RawMapped;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * 启动：欢迎页、功能介绍到主界面的四个标签，各标签首先显示的、来自服务端替身的数据。
 */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {
	/**
	 * The login name shared by the saved user, the server's user row, its fan row and its
	 * passcode.
	 */
	static final String ACCOUNT = "13800000001";

	BuyApplication m_App;
	Server m_Server;
	Store m_Store;
	/**
	 * Set only by the test that starts the push service, so `tearDown` can destroy it.
	 */
	ServiceController<PushService> m_Push;

	@Before
	public void setUp() throws Exception {
		// The store is taken right away so tests can change the seed tables before any screen
		// reads them.
		m_Server = Server.start();
		m_Store = m_Server.getStore();
		StartApp.prepareHost();
		m_App = (BuyApplication) RuntimeEnvironment.getApplication();
	}

	/** 推送服务停止轮询；每个测试从种子数据重新开始 */
	@After
	public void tearDown() {
		// The push service long-polls the server, so it is destroyed before the server closes.
		if (m_Push != null) {
			m_Push.destroy();
		}
		m_Server.close();
	}

	/**
	 * 首次启动：欢迎页换上服务端的城市，打开功能介绍（只显示一次），返回键到主界面的第一个标签；
	 * 未登录时“我的”显示登录入口。
	 */
	@Test
	public void firstStartGoesThroughTheIntroductionToTheTabs() throws Exception {
		// On a first start the welcome screen leads to the introduction, and reaching it clears
		// the first-start flag.
		Activity intro = start(open(WelcomeActivity.class, null));
		assertTrue(intro instanceof FunctionIntroduceActivity);
		assertFalse(prefs().getBoolean("firststart", true));
		List<String> cities = new ArrayList<String>();
		// Expected cities are the rows of the store's "maps" table whose "v" is 1, kept in table
		// order.
		for (JSONObject c : m_Store.table("maps")) {
			if (c.getInt("v") == 1) {
				cities.add(c.getString("n"));
			}
		}
		SystemService ss = dataSource().getService(SystemService.class);
		// The city update runs in the background, so the test waits until the app's list equals
		// the server's.
		waitFor(() -> cities.equals(names(ss.getCitys())));

		// Back on the introduction starts the main screen, whose first tab is the join-group
		// screen.
		intro.onBackPressed();
		MainActivity main = (MainActivity) start(intro);
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof JoinXianquanActivity);
		Activity mine = tab(main, MineActivity.class);
		assertEquals(View.VISIBLE, mine.findViewById(R.id.lo_un_login).getVisibility());
		assertEquals(View.GONE, mine.findViewById(R.id.btn_logout).getVisibility());
	}

	/**
	 * 以后的启动：保存的登录用户自动登录，直接到主界面并启动推送服务；推送服务取来关注的线圈，
	 * 长轮询取来给这个用户的消息，“我的关注”显示两者，“我的”显示用户。
	 */
	@Test
	public void laterStartLogsInAndPushesToTheTabs() throws Exception {
		// Must run before the welcome screen opens, so the saved user is found and logged in
		// automatically.
		saveLoggedInUser();
		Activity welcome = open(WelcomeActivity.class, null);
		MainActivity main = (MainActivity) start(welcome);
		// The service is only recorded as started, so it is built and started here by hand.
		Intent service = shadowOf(m_App).getNextStartedService();
		assertEquals(PushService.class.getName(), service.getComponent().getClassName());
		// The start arguments are flags 0 and start id 1.
		m_Push = Robolectric.buildService(PushService.class, service).create().startCommand(0, 1);

		Activity attention = tab(main, MyAttentionActivity.class);
		ListView groups = (ListView) attention.findViewById(R.id.lv_myattention);
		waitFor(() -> groups.getCount() == 1);
		assertEquals("广州-深圳", ((RouteGroup) groups.getItemAtPosition(0)).getName());
		synchronized (m_Store) {
			// A system group message to u1; the long poll should deliver it to the attention tab
			// without any action from the test.
			m_Store.table("pushes").add(new JSONObject().put("to", "u1").put("id", "m1").put("subject", "groupmessage")
					.put("type", "P").put("content", "广深线明天加开班次").put("from", "$system")
					.put("sendTime", Misc.formatCompactGMT(new Date())).put("timestamp", System.currentTimeMillis()));
		}
		TextView message = (TextView) attention.findViewById(R.id.tv_sysmsg_content);
		waitFor(() -> "广深线明天加开班次".equals(message.getText().toString()));
		// The unread count shows 1 for the one pushed message.
		assertEquals("1", ((TextView) attention.findViewById(R.id.tv_sysmsg_num)).getText().toString());

		Activity mine = tab(main, MineActivity.class);
		assertEquals("小王", ((TextView) mine.findViewById(R.id.tv_nick_name)).getText().toString());
		assertEquals(View.VISIBLE, mine.findViewById(R.id.btn_logout).getVisibility());
	}

	/**
	 * 线圈标签：服务端有新版本时提示更新；顶部广告是服务端301位置的广告（带图片）；按位置推荐的
	 * 优惠线圈是服务端有优惠的在线线圈。
	 */
	@Test
	public void groupsTabShowsAdvertsAndRecommendations() throws Exception {
		// A version row newer than the app makes the groups tab offer an update, and the dialog
		// shows "v1.1.0".
		m_Store.table("versions").add(new JSONObject().put("version", "1.1.0").put("url", "http://127.0.0.1/chezhang-1.1.0.apk")
				.put("content", "新的线圈首页"));
		// A network fix in Guangzhou is given before the screens open, so location-based
		// recommendations have a position to use.
		Screens.locateAt(113.26, 23.13);
		// Clearing the first-start flag skips the introduction, so the welcome screen goes
		// straight to the main screen.
		prefs().edit().putBoolean("firststart", false).commit();
		MainActivity main = (MainActivity) start(open(WelcomeActivity.class, null));
		Activity groups = tab(main, JoinXianquanActivity.class);

		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("v1.1.0"));

		ViewGroup ads = (ViewGroup) groups.findViewById(R.id.v_ads);
		// Both adverts count as shown only once their images have been loaded as bitmaps.
		waitFor(() -> ads.getChildCount() == 2 && loaded(ads.getChildAt(0)) && loaded(ads.getChildAt(1)));

		ViewGroup promos = (ViewGroup) groups.findViewById(R.id.v_favorables);
		waitFor(() -> promos.getChildCount() == 2);
		assertEquals("广州-深圳", ((TextView) promos.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
		assertEquals("广州-珠海", ((TextView) promos.getChildAt(1).findViewById(R.id.tv_name)).getText().toString());
		TextView price = (TextView) promos.getChildAt(0).findViewById(R.id.tv_price);
		// The price loads after the group rows, so it is waited for on its own.
		waitFor(() -> "￥10.0".equals(price.getText().toString()));
	}

	/**
	 * 买票标签：查询表单，出发地默认当前位置，目的地空着，出发日期默认明天。
	 */
	@Test
	public void ticketTabShowsTheSearchForm() throws Exception {
		prefs().edit().putBoolean("firststart", false).commit();
		Activity route = tab((MainActivity) start(open(WelcomeActivity.class, null)), RouteActivity.class);
		assertEquals(RouteActivity.MY_LOCATE_START, ((TextView) route.findViewById(R.id.tv_startpoi)).getText().toString());
		assertEquals("", ((TextView) route.findViewById(R.id.tv_detspoi)).getText().toString());
		// Tomorrow is now plus 24 hours, formatted the same way as the screen's hint.
		Date tomorrow = new Date(System.currentTimeMillis() + 24 * 3600 * 1000L);
		assertEquals(PageHelp.getDateText(tomorrow, false), ((TextView) route.findViewById(R.id.tv_deptdate)).getHint().toString());
		assertEquals(View.VISIBLE, route.findViewById(R.id.btn_search).getVisibility());
	}

	/**
	 * 服务端不可达时启动照常到功能介绍，城市更新失败，保留内置的城市。
	 */
	@Test
	public void unreachableServerKeepsTheBuiltInCities() throws Exception {
		// With the server closed before any screen opens, every request fails.
		m_Server.close();
		assertTrue(start(open(WelcomeActivity.class, null)) instanceof FunctionIntroduceActivity);
		SystemService ss = dataSource().getService(SystemService.class);
		List<String> builtIn = names(ss.getCitys());
		// More than 50 cities show the built-in list was read and not left empty.
		assertTrue(builtIn.size() > 50);
		// A direct update that fails must leave the same names in the same order.
		ss.updateCitys();
		assertEquals(builtIn, names(ss.getCitys()));
	}

	/**
	 * 上次登录留下的状态：不再首次启动，登录过的用户（服务端也有：账户、密码、关注的线圈g1）保存为自动登录。
	 */
	void saveLoggedInUser() throws Exception {
		// The server rows and passcode must match the local record, or auto-login would not find
		// this account.
		prefs().edit().putBoolean("firststart", false).commit();
		m_Store.table("users").add(new JSONObject().put("id", "u1").put("login_name", ACCOUNT).put("nick_name", "小王")
				.put("info", "常坐广深线"));
		m_Store.table("fans").add(new JSONObject().put("account", ACCOUNT).put("group", "g1"));
		// The passcode is stored as an MD5 hash of "secret", the same hash set as the local
		// password below.
		m_Store.passcodes.put(ACCOUNT, Misc.md5Hash("secret"));

		// A raw "User" record is mapped into a `User` the same way the data layer maps stored
		// rows.
		RawMapped record = new RawMapped(Metadata.valueOf("User"));
		record.put("id", Variant.valueOf("u1"));
		record.put("login_name", Variant.valueOf(ACCOUNT));
		record.put("nick_name", Variant.valueOf("小王"));
		record.put("info", Variant.valueOf("常坐广深线"));
		User user = dataSource().getMappers().getMapper(User.class).fromMapped(record);
		user.setPassword(Misc.md5Hash("secret"));
		user.setAccount(ACCOUNT);
		user.setDate(new Date());
		// The user is flushed before being set for auto-login, so the record is persisted first.
		user.flush();
		dataSource().getService(SystemService.class).setAutoLoginUser(user);
		// Quitting ends this app session, so the next welcome screen works from what was just
		// saved.
		m_App.quit();
	}

	DataSource dataSource() {
		return m_App.getDataSource();
	}

	SharedPreferences prefs() {
		return m_App.getSharedPreferences("share_value", Context.MODE_PRIVATE);
	}

	static Activity open(Class<? extends Activity> clazz, Intent intent) {
		return Robolectric.buildActivity(clazz, intent).setup().get();
	}

	/**
	 * @return 打开screen启动的下一个界面
	 */
	static Activity start(Activity screen) throws Exception {
		// The one-element array carries the intent out of the polling lambda.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
		// The next screen is built from the same intent, so its extras reach it.
		return open(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]);
	}

	/**
	 * @return 显示主界面的一个标签，返回它的界面
	 */
	static Activity tab(MainActivity main, Class<? extends Activity> clazz) {
		// Tabs are keyed by the activity's simple class name, both to show and to fetch them.
		main.showTabContent(clazz.getSimpleName());
		// Running the looper lets the tab's activity create its views before they are read.
		ShadowLooper.idleMainLooper();
		return main.getLocalActivityManager().getActivity(clazz.getSimpleName());
	}

	static List<String> names(List<GisMap> cities) {
		List<String> names = new ArrayList<String>();
		for (GisMap c : cities) {
			names.add(c.getName());
		}
		return names;
	}

	/**
	 * An advert counts as loaded only when its image view holds a bitmap, not a placeholder.
	 */
	static boolean loaded(View ad) {
		return ((ImageView) ad.findViewById(R.id.iv_img)).getDrawable() instanceof BitmapDrawable;
	}

	/**
	 * Collects the text of every text view under v, depth first with one line each, so dialog
	 * content can be searched without knowing its layout.
	 */
	static String text(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(text(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
