/*
 * Drives the route tab inside MainActivity from end to end, with a real Server behind the data
 * source. pickStation catches the station picker that the tab starts through main, since main is
 * the ActivityGroup caller. It builds the picker from that intent, types into it, finishes it and
 * hands its result back to main; the tab's labels then change. The test checks in order: the
 * default start, the empty-destination toast, picking the two stations, swapping them by long
 * press, the date result, and the search intent. Last it checks the input history that
 * SystemService stores.
 */
package com.norsato.chezhang.ui;

import static com.norsato.chezhang.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.R;
import com.norsato.chezhang.system.SystemService;
import com.norsato.server.Server;
import com.norsato.server.StartApp;
import com.norsato.ui.app.ClearEditText;
import com.norsato.ui.app.MyTabActivity;
import com.norsato.ui.app.PageHelp;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * 车票页（主界面的第三个标签）：在选站页选出发地和目的地、交换、选日期，搜索时打开线路结果页。
 */
@RunWith(RobolectricTestRunner.class)
public class RouteActivityTest {

	/** 主界面收到选站页交回的结果（选站页以ActivityGroup为调用者） */
	static void pickStation(MainActivity main, int request, String typed, boolean chooseMatch) throws Exception {
		// The next activity main started for a result must be the picker, and its request code
		// tells the start slot (2) apart from the destination slot (3).
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(PoiEditPageActivity.class.getName(), pick.intent.getComponent().getClassName());
		assertEquals(request, pick.requestCode);
		ActivityController<PoiEditPageActivity> c = Robolectric.buildActivity(PoiEditPageActivity.class, pick.intent)
				.setup();
		final PoiEditPageActivity poi = c.get();
		((ClearEditText) poi.findViewById(R.id.et_dest)).setText(typed);
		if (chooseMatch) {
			final ExpandableListView lv = (ExpandableListView) poi.findViewById(R.id.lv_thinkstartposi);
			// Suggestions load asynchronously; clicking child 0 of group 0 before at least one
			// group exists would find nothing to pick.
			waitFor(() -> lv.getExpandableListAdapter().getGroupCount() > 0);
			poi.onChildClick(lv, null, 0, 0, 0);
		} else {
			// Without a pick, the finish button returns the typed text as it is.
			poi.findViewById(R.id.btn_finish).performClick();
		}
		shadowOf(main).receiveResult(pick.intent, shadowOf(poi).getResultCode(), shadowOf(poi).getResultIntent());
		// The picker is destroyed after its result is handed over, so each call leaves no activity
		// behind.
		c.destroy();
	}

	static String text(RouteActivity route, int id) {
		return ((TextView) route.findViewById(id)).getText().toString();
	}

	@Test
	public void chooseSwapDateAndSearch() throws Exception {
		Server.start();
		StartApp.prepareHost();
		Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra(MyTabActivity.EXTRA_TAB_INDEX, MainActivity.INDEX_ROUTEACTIVITY);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// EXTRA_TAB_INDEX chose the route tab, so it is the local activity manager's current
		// activity.
		RouteActivity route = (RouteActivity) main.getLocalActivityManager().getCurrentActivity();
		// Robolectric的ShadowActivity以自己的字段回答getParent()，标签页的ActivityGroup要告诉它
		shadowOf(route).setParent(main);
		assertEquals(RouteActivity.MY_LOCATE_START, text(route, R.id.tv_startpoi));

		// Searching with no destination only shows a toast and starts nothing.
		route.findViewById(R.id.btn_search).performClick();
		assertEquals("给个目的地吧？", Screens.toast());

		route.findViewById(R.id.tv_detspoi).performClick();
		// Request 3 is the destination; "深圳" is confirmed unpicked, so the label shows the raw
		// text.
		pickStation(main, 3, "深圳", false);
		assertEquals("深圳", text(route, R.id.tv_detspoi));
		route.findViewById(R.id.tv_startpoi).performClick();
		// Choosing the first match for "天河" sets the start label to the city and station name.
		pickStation(main, 2, "天河", true);
		assertEquals("广州 天河客运站", text(route, R.id.tv_startpoi));

		// 长按交换出发地和目的地
		route.findViewById(R.id.tv_startpoi).performLongClick();
		assertEquals("深圳", text(route, R.id.tv_startpoi));
		assertEquals("广州 天河客运站", text(route, R.id.tv_detspoi));

		route.findViewById(R.id.tv_deptdate).performClick();
		ShadowActivity.IntentForResult date = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(DatePickActivity.class.getName(), date.intent.getComponent().getClassName());
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 3);
		Date dept = c.getTime();
		// Result code -1 is Activity.RESULT_OK; the tab reads the "deptDate" extra and shows it
		// through PageHelp.getDateText.
		shadowOf(main).receiveResult(date.intent, -1, new Intent().putExtra("deptDate", dept));
		assertEquals(PageHelp.getDateText(dept, false), text(route, R.id.tv_deptdate));

		route.findViewById(R.id.btn_search).performClick();
		// The search intent is read from the application's shadow rather than main's.
		Intent search = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(RouteResultActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("深圳", search.getStringExtra("start"));
		// After the swap the start is still plain text, while the destination is sent as the
		// picked station's id.
		assertEquals("GisPortStation-2", search.getStringExtra("dest"));
		assertEquals(dept, search.getSerializableExtra("goDate"));

		// 选过的地点记入历史，选站页的"历史"列出它们
		SystemService ss = ((BuyApplication) RuntimeEnvironment.getApplication()).getDataSource()
				.getService(SystemService.class);
		// History is newest first: "深圳" was entered first and the station second, so the station
		// leads.
		assertEquals(Arrays.asList("广州 天河客运站", "深圳"), ss.getInputHistory(true));
	}
}
