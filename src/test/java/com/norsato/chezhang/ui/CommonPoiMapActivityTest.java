/*
 * Starts the server and host, fixes the device location, then opens the nearby-station map with a
 * point and an is_start flag. It checks the station order, the first row's distance and how many
 * markers the map holds. Clicking a station must finish the map screen and start MainActivity with
 * the station under "start". MainActivity is then built on the route tab, and that intent is
 * passed in through newIntent to check that the route tab's start field changes.
 */
package com.norsato.chezhang.ui;

import static com.norsato.chezhang.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.norsato.chezhang.R;
import com.norsato.chezhang.traffic.PortStation;
import com.norsato.server.Server;
import com.norsato.server.StartApp;
import com.norsato.ui.app.MyTabActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;

/**
 * 附近的车站地图：服务端替身按选站页给的点找出附近的车站，列在地图上和列表里；选一个交回车票页。
 */
@RunWith(RobolectricTestRunner.class)
public class CommonPoiMapActivityTest {

	@Test
	public void stationsAroundThePointGoBackToTheRouteTab() throws Exception {
		Server.start();
		StartApp.prepareHost();
		Screens.locateAt(113.262, 23.131);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CommonPoiMapActivity.class)
				.putExtra("earthpoint", "113.262,23.131,30").putExtra("is_start", true);
		final CommonPoiMapActivity a = Robolectric.buildActivity(CommonPoiMapActivity.class, i).setup().get();
		final ListView lv = (ListView) a.findViewById(R.id.lv_around_stat);
		// Stations come from the server after setup, so wait for the first adapter item.
		waitFor(() -> lv.getAdapter().getCount() > 0);
		List<String> names = new ArrayList<String>();
		for (int k = 0; k < lv.getAdapter().getCount(); k++) {
			names.add(((PortStation) lv.getAdapter().getItem(k)).getName());
		}
		// Nearest first: the first name here is the one clicked below and returned as "start".
		assertEquals(Arrays.asList("广州汽车客运站", "芳村客运站", "天河客运站", "佛山汽车站"), names);
		View first = lv.getAdapter().getView(0, null, lv);
		String distance = ((TextView) first.findViewById(R.id.tv_distance)).getText().toString();
		// Four digits starting with 2 before 米 means 2000 to 2999; a pattern keeps the check from
		// depending on the exact computed distance.
		assertTrue(distance, distance.matches("2\\d{3}米"));
		// 每个车站和"我的位置"各一个标签
		assertEquals(5, ((MapView) a.findViewById(R.id.poiMap)).getChildCount());

		lv.performItemClick(first, 0, 0);
		Intent back = shadowOf(a).getNextStartedActivity();
		assertTrue(a.isFinishing());
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertEquals("广州汽车客运站", back.getStringExtra("start"));

		// 主界面（停在车票标签，从这里进的选站页）收到新的意图，交给车票标签
		Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra(MyTabActivity.EXTRA_TAB_INDEX, MainActivity.INDEX_ROUTEACTIVITY);
		// The launch extra opens MainActivity on the route tab, so the current local activity is
		// the RouteActivity.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
		RouteActivity route = (RouteActivity) main.get().getLocalActivityManager().getCurrentActivity();
		// Robolectric的ShadowActivityGroup以自己的字段回答getCurrentActivity()，要告诉它当前的标签页
		((ShadowActivityGroup) Shadow.extract(main.get())).setCurrentActivity(route);
		// newIntent reaches the running MainActivity, and only the route tab's field is checked
		// afterwards.
		main.newIntent(back);
		assertEquals("广州汽车客运站", ((TextView) route.findViewById(R.id.tv_startpoi)).getText().toString());
	}
}
