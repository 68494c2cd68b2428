/*
 * Opens the nearby stations screen for a start city and gives the device a position afterwards. It
 * checks that Guangzhou's stations come back nearest first, with distance and phone, and that
 * clicking a row dials that phone. A city with no stations shows the list's empty message instead.
 */
package com.norsato.chezhang.ui;

import static com.norsato.chezhang.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.traffic.PortStation;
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

/**
 * 周边站点信息：出发地（城市）的车站，离设备近的在前；点一个车站拨它的咨询电话。
 */
@RunWith(RobolectricTestRunner.class)
public class StationInfoActivityTest {
	Server m_Server;

	@Before
	public void setUp() throws Exception {
		m_Server = Server.start();
	}

	@After
	public void tearDown() {
		m_Server.close();
	}

	/** 打开出发地的车站，设备在定位中报告它在天河公园 */
	static StationInfoActivity open(String start) {
		// The location is sent after setup, so it reaches a screen that is already waiting for a
		// fix.
		StationInfoActivity a = Robolectric.buildActivity(StationInfoActivity.class, new Intent().putExtra("object", start)).setup()
				.get();
		Screens.locateAt(113.370, 23.130);
		return a;
	}

	@Test
	public void stationsOfTheStartNearestFirstDialTheirPhone() throws Exception {
		StationInfoActivity a = open("广州");
		final ListView lv = (ListView) a.findViewById(R.id.lv_station);
		// The list has header views, so rows and items are read from the wrapped adapter.
		final ListAdapter stations = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		waitFor(() -> stations.getCount() > 0);
		List<String> names = new ArrayList<String>();
		for (int k = 0; k < stations.getCount(); k++) {
			names.add(((PortStation) stations.getItem(k)).getName());
		}
		// Sorted by distance from the Tianhe park position, so Tianhe coach station comes first.
		assertEquals(Arrays.asList("天河客运站", "广州汽车客运站", "芳村客运站"), names);
		View row = stations.getView(0, null, lv);
		// The nearest station's distance is shown rounded to whole kilometres.
		assertEquals("5公里", ((TextView) row.findViewById(R.id.tv_distance)).getText().toString());
		assertEquals("电话：020-00000002", ((TextView) row.findViewById(R.id.tv_phone)).getText().toString());
		// The clicked position is shifted by the header count, so position 0 of the wrapped
		// adapter is the first station.
		lv.performItemClick(row, lv.getHeaderViewsCount(), 0);
		// The dial intent keeps only the digits of the displayed number, dropping the hyphen.
		assertEquals("tel:02000000002", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void aPlaceWithoutStations() throws Exception {
		StationInfoActivity a = open("北京");
		final TextView msg = ((com.norsato.ui.app.RefreshListView) a.findViewById(R.id.refreshable_view)).getMsgView();
		// The empty message is set after the search finishes, so the wait is for a visible,
		// non-empty message.
		waitFor(() -> msg.getVisibility() == View.VISIBLE && msg.getText().length() > 0);
		assertEquals("抱歉！没有查到附近有合适的站点~", msg.getText().toString());
	}
}
