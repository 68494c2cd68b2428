/*
 * Tests the start-point picker, which is opened with an empty "poi" and is_start set, after the
 * test server is started. Helpers read the city list's adapter as SortModel rows, keep those whose
 * sort letter equals a section mark (附近, 历史, 热门 or a letter), turn them into names, and click a
 * row by finding its position. One test checks the sectioned list and the three different click
 * results. The other types a query, reads the grouped station suggestions, and decodes the chosen
 * result.
 */
package com.norsato.chezhang.ui;

import static com.norsato.chezhang.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.R;
import com.norsato.chezhang.system.SystemService;
import com.norsato.chezhang.traffic.PortStation;
import com.norsato.chezhang.traffic.StationModel;
import com.norsato.server.Server;
import com.norsato.ui.app.ClearEditText;
import com.norsato.ui.myview.sortlist.SideBar;
import com.norsato.ui.myview.sortlist.SortModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * 选出发地：附近（设备的位置附近的车站）、历史、热门城市和按字母的城市表；输入时列出服务端替身匹配的车站。
 */
@RunWith(RobolectricTestRunner.class)
public class PoiEditPageActivityTest {

	@Before
	public void setUp() throws Exception {
		Server.start();
	}

	static ActivityController<PoiEditPageActivity> open() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PoiEditPageActivity.class).putExtra("poi", "")
				.putExtra("is_start", true);
		return Robolectric.buildActivity(PoiEditPageActivity.class, i).setup();
	}

	static List<SortModel> rows(Activity a, String mark) {
		ListView lv = (ListView) a.findViewById(R.id.lv_citys);
		List<SortModel> ls = new ArrayList<SortModel>();
		// Walks the adapter in order, so the rows come back in their on-screen order within the
		// section.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			SortModel sm = (SortModel) lv.getAdapter().getItem(i);
			if (mark.equals(sm.getSortLetters())) {
				ls.add(sm);
			}
		}
		return ls;
	}

	static List<String> names(List<SortModel> rows) {
		List<String> ls = new ArrayList<String>();
		for (SortModel sm : rows) {
			ls.add(sm.getName());
		}
		return ls;
	}

	static void click(Activity a, SortModel row) {
		ListView lv = (ListView) a.findViewById(R.id.lv_citys);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Rows are compared by reference, so a row must come from the current adapter; if none
			// matches, nothing is clicked.
			if (lv.getAdapter().getItem(i) == row) {
				// No row view is passed; only the position and id reach the list's click handling.
				lv.performItemClick(null, i, i);
				return;
			}
		}
	}

	@Test
	public void nearbyHistoryHotAndLetterRows() throws Exception {
		SystemService ss = ((BuyApplication) RuntimeEnvironment.getApplication()).getDataSource()
				.getService(SystemService.class);
		ss.addStartInputHistory("广州 天河客运站");
		// Fakes the device location, so the 附近 section can list stations near these coordinates.
		Screens.locateAt(113.262, 23.131);
		ActivityController<PoiEditPageActivity> c = open();
		final PoiEditPageActivity a = c.get();
		// Hot cities and nearby stations load separately and asynchronously, so the wait is on
		// both before any section is checked.
		waitFor(() -> !rows(a, "热门").isEmpty() && names(rows(a, "附近")).contains("广州汽车客运站"));

		// The nearby section has a fixed first row and a fixed last row around the stations that
		// were found.
		assertEquals(Arrays.asList("从当前位置出发", "广州汽车客运站", "查看附近全部站点"), names(rows(a, "附近")));
		assertEquals(Arrays.asList("广州 天河客运站"), names(rows(a, "历史")));
		List<String> hot = names(rows(a, "热门"));
		assertTrue(hot.toString(), hot.containsAll(Arrays.asList("广州", "深圳", "佛山", "东莞", "珠海")) && hot.size() == 5);
		for (SortModel sm : rows(a, "热门")) {
			// Only 珠海 carries the new-city flag; each city's name is the failure message.
			assertEquals(sm.getName(), "珠海".equals(sm.getName()), sm.isNewCity());
		}
		List<String> bar = Arrays.asList(((SideBar) a.findViewById(R.id.sidrbar)).getBarDatas());
		// The side bar starts with the three named sections, followed by letters.
		assertEquals(Arrays.asList("附近", "历史", "热门"), bar.subList(0, 3));
		assertTrue(bar.containsAll(Arrays.asList("G", "S")));
		assertEquals("广州", rows(a, "G").get(0).getName());

		// 城市只填入输入框；历史直接选定
		click(a, rows(a, "S").get(0));
		// Clicking a city row only fills et_dest with its name and leaves the screen open.
		assertEquals(rows(a, "S").get(0).getName(), ((ClearEditText) a.findViewById(R.id.et_dest)).getText().toString());
		// The third nearby row opens the map picker and passes is_start on.
		click(a, rows(a, "附近").get(2));
		Intent map = shadowOf(a).getNextStartedActivity();
		assertEquals(CommonPoiMapActivity.class.getName(), map.getComponent().getClassName());
		assertTrue(map.getBooleanExtra("is_start", false));
		click(a, rows(a, "历史").get(0));
		// A history row finishes the screen; its "posi" result is the history text twice, joined
		// by a comma.
		assertEquals("广州 天河客运站,广州 天河客运站", shadowOf(a).getResultIntent().getStringExtra("posi"));
		c.destroy();
	}

	@Test
	public void typedSearchListsMatchingStations() throws Exception {
		ActivityController<PoiEditPageActivity> c = open();
		final PoiEditPageActivity a = c.get();
		// 空的输入框不能完成
		a.findViewById(R.id.btn_finish).performClick();
		waitFor(() -> org.robolectric.shadows.ShadowToast.getLatestToast() != null);
		assertEquals("请输入出发地", Screens.toast());
		assertTrue(!a.isFinishing());

		((ClearEditText) a.findViewById(R.id.et_dest)).setText("广州");
		final ExpandableListView lv = (ExpandableListView) a.findViewById(R.id.lv_thinkstartposi);
		// Suggestions arrive asynchronously after the text changes, so the test waits for the
		// first group.
		waitFor(() -> lv.getExpandableListAdapter().getGroupCount() > 0);
		ExpandableListAdapter groups = lv.getExpandableListAdapter();
		assertEquals(2, groups.getGroupCount());
		assertEquals(Arrays.asList("广州汽车客运站", "天河客运站", "芳村客运站"), stations(groups, 0));
		assertEquals(Arrays.asList("天河公园", "广州东站"), stations(groups, 1));

		// 列表的点击（位置由ExpandableListView换算，Robolectric中后台的SystemClock.sleep会拨快时钟，
		// 使它的换算不稳定）直接交给界面的监听
		a.onChildClick(lv, null, 0, 1, 0);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The "posi" result string is parsed back with StationModel to read the name and search
		// key.
		StationModel chosen = new StationModel(shadowOf(a).getResultIntent().getStringExtra("posi"));
		// Child 1 of group 0 is 天河客运站, and its name comes back with the city in front of it.
		assertEquals("广州 天河客运站", chosen.getName());
		assertEquals("GisPortStation-2", chosen.getSearch());
		c.destroy();
	}

	static List<String> stations(ExpandableListAdapter groups, int group) {
		List<String> ls = new ArrayList<String>();
		for (int i = 0; i < groups.getChildrenCount(group); i++) {
			// Every child is cast to PortStation, so a child of any other type would throw a
			// ClassCastException.
			ls.add(((PortStation) groups.getChild(group, i)).getName());
		}
		return ls;
	}
}
