/*
 * Tests RouteDetailActivity on a route that a coach group has left stored on the device; a real
 * Server is started before each test and closed after it. routeOfCoachGroup gets that local id,
 * and the screen is built from it. After the stations and buses finish loading, the test checks
 * the summary, the stop list, the station and bus rows, and every page they open. choose picks
 * items from the last ListButtonDialog. The second test gives an unknown id that must be loaded
 * from the server, and the page closes itself.
 */
package com.norsato.chezhang.ui;

import static com.norsato.chezhang.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.R;
import com.norsato.chezhang.traffic.Route;
import com.norsato.chezhang.traffic.TrafficService;
import com.norsato.server.Server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * 线路详情：上下车站打开的线路（广州—深圳罗湖）的概要、途经站、起止车站和它们的图片、车辆，
 * 以及由它打开的点评、反馈、图片、地图、交通方案和周边公交；分享时没有微信。
 */
@RunWith(RobolectricTestRunner.class)
public class RouteDetailActivityTest {
	Server m_Server;

	@Before
	public void setUp() throws Exception {
		m_Server = Server.start();
	}

	@After
	public void tearDown() {
		m_Server.close();
	}

	/** @return 如上下车站的一行（routesOfCoachGroup）打开的线路：留在本地后的标识 */
	static String routeOfCoachGroup(String route, String start, String dest) {
		// Asks TrafficService for the coach groups of the given routes between the two stations
		// and takes the first group's route. Marking its timestamp is what leaves it on the device
		// under the returned id; RouteFeedbackActivityTest passes null stations.
		TrafficService ts = ((BuyApplication) RuntimeEnvironment.getApplication()).getDataSource()
				.getService(TrafficService.class);
		Route r = ts.routesOfCoachGroup(Arrays.asList(route), start, dest).get(0).getRoute();
		r.markTimestamp();
		return r.getPersistenceId().getId();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** 选最近显示的ListButtonDialog的第position项（项之前各有一条分隔线） */
	static void choose(int position) {
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.v_buttons)).getChildAt(2 * position + 1).performClick();
	}

	@Test
	public void routeWithStationsBusesAndWhatItOpens() throws Exception {
		Intent i = new Intent().putExtra("object", routeOfCoachGroup("r1@Route@r1", "GisPortStation-1", "GisPortStation-4"));
		final RouteDetailActivity a = Robolectric.buildActivity(RouteDetailActivity.class, i).setup().get();
		final ViewGroup stations = (ViewGroup) a.findViewById(R.id.content);
		final ListView buses = (ListView) a.findViewById(R.id.lv_bues);
		// Buses and station images load asynchronously; both must be visible before the rows are
		// read.
		waitFor(() -> buses.getVisibility() == View.VISIBLE
				&& stations.getChildAt(0).findViewById(R.id.iv_st_stationimage).getVisibility() == View.VISIBLE);

		assertEquals("广州—深圳罗湖", text(a.getWindow().getDecorView(), R.id.tv_routename));
		assertEquals("全程约150公里 | 耗时约2小时30分钟", text(a.getWindow().getDecorView(), R.id.tv_cost));
		assertEquals("高速直达、空调大巴", text(a.getWindow().getDecorView(), R.id.tv_special));
		ListView stops = (ListView) a.findViewById(R.id.lv_route);
		List<String> names = new ArrayList<String>();
		for (int k = 0; k < stops.getAdapter().getCount(); k++) {
			names.add(text(stops.getAdapter().getView(k, null, stops), R.id.tv_name));
		}
		// The first and last stops have tab-separated "from" and "arrive" wording around the
		// station name; the middle stop is the name alone.
		assertEquals(Arrays.asList("从	广州汽车客运站	出发", "东莞虎门", "抵达	罗湖汽车站"), names);
		View start = stations.getChildAt(0), end = stations.getChildAt(1);
		assertEquals("电话：020-00000001", text(start, R.id.tv_st_phone));
		// The start station has 4 images and the end station 1.
		assertEquals("4", text(start, R.id.tv_intro_imgnum));
		assertEquals("1", text(end, R.id.tv_intro_imgnum));
		assertEquals(2, buses.getAdapter().getCount());
		View v2 = buses.getAdapter().getView(1, null, buses);
		assertEquals("金龙XMQ6127", text(v2, R.id.tv_busname));
		// The second bus has no picture, so its row asks the user to upload one.
		assertEquals("暂无图片，点击立即上传", text(v2, R.id.tv_st_msg));

		ShadowActivity sa = shadowOf(a);
		// 起点站有两条服务热线：选第二条拨打；终点站一条直接拨
		start.findViewById(R.id.tv_st_phone).performClick();
		// The start station has two hotlines, so a dialog appears and item 1 dials the second
		// number.
		choose(1);
		assertEquals("tel:02000000011", sa.getNextStartedActivity().getDataString());
		end.findViewById(R.id.tv_st_phone).performClick();
		// The end station has one number, which is dialed with no dialog.
		assertEquals("tel:075500000004", sa.getNextStartedActivity().getDataString());
		// 地址：位置、怎么去、周边公交
		start.findViewById(R.id.tv_st_address).performClick();
		// The address dialog has three items: 0 opens the map, 1 the traffic plan for the station
		// id, and 2 the nearby bus lines.
		choose(0);
		assertEquals(CommonPoiMapActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
		start.findViewById(R.id.tv_st_address).performClick();
		choose(1);
		Intent plan = sa.getNextStartedActivity();
		assertEquals(TrafficPlanActivity.class.getName(), plan.getComponent().getClassName());
		assertEquals("GisPortStation-1", plan.getStringExtra("object"));
		start.findViewById(R.id.tv_st_address).performClick();
		choose(2);
		assertEquals(CoursesActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());

		start.findViewById(R.id.v_imgparent).performClick();
		Intent pictures = sa.getNextStartedActivity();
		assertEquals(StationImagesActivity.class.getName(), pictures.getComponent().getClassName());
		assertEquals("GisPortStation-1@StationInRoute@GisPortStation-1", pictures.getStringExtra("object"));
		buses.getAdapter().getView(0, null, buses).findViewById(R.id.v_imgparent).performClick();
		Intent bus = sa.getNextStartedActivity();
		assertEquals(BusImagesActivity.class.getName(), bus.getComponent().getClassName());
		assertEquals("v1@CommunityVehicle@v1", bus.getStringExtra("object"));
		// The score area opens the comment list with the route's id as unite_id.
		a.findViewById(R.id.v_score).performClick();
		Intent comments = sa.getNextStartedActivity();
		assertEquals(RouteCommentListActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals("r1@Route@r1", comments.getStringExtra("unite_id"));
		a.findViewById(R.id.btn_complete).performClick();
		Intent feedback = sa.getNextStartedActivity();
		assertEquals(RouteFeedbackActivity.class.getName(), feedback.getComponent().getClassName());
		assertEquals("r1@Route@r1", feedback.getStringExtra("object"));

		// Sharing needs WeChat, so without it only a toast appears.
		a.findViewById(R.id.v_headRight).performClick();
		assertEquals("未安装微信，或微信版本不支持分享到朋友圈", LoginActivityTest.toastText());
	}

	@Test
	public void unknownRouteClosesThePage() throws Exception {
		// loadNeeded makes the screen fetch the route from the server; r99 is not found, so the
		// page finishes with a failure toast.
		Intent i = new Intent().putExtra("object", "r99@Route@r99").putExtra("loadNeeded", true);
		final RouteDetailActivity a = Robolectric.buildActivity(RouteDetailActivity.class, i).setup().get();
		waitFor(() -> a.isFinishing());
		assertEquals("线路数据加载失败！", LoginActivityTest.toastText());
		assertTrue(a.isFinishing());
	}
}
