/*
 * Opens the station courses screen for a station id against a Server started before and closed
 * after every test. It checks that nearby stops are listed nearest first with their lines, that a
 * station without stops shows the no-data text, and that an unknown station shows a toast.
 */
package com.norsato.chezhang.ui;

import static com.norsato.chezhang.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.server.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * 车站周边的公交、地铁：附近的站和经过它们的线路，近的在前。
 */
@RunWith(RobolectricTestRunner.class)
public class CoursesActivityTest {
	Server m_Server;

	@Before
	public void setUp() throws Exception {
		m_Server = Server.start();
	}

	@After
	public void tearDown() {
		// Each test starts its own Server, so the one from this test is closed here.
		m_Server.close();
	}

	/**
	 * Casts without a check, so id must name a TextView inside v.
	 */
	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void stopsAndLinesAroundTheStation() throws Exception {
		CoursesActivity a = Robolectric.buildActivity(CoursesActivity.class, new Intent().putExtra("object", "GisPortStation-1"))
				.setup().get();
		final ListView lv = (ListView) a.findViewById(R.id.lv_plans);
		waitFor(() -> lv.getAdapter().getCount() > 0);
		// Two stops, ordered by distance: about 80 米 before about 120 米.
		assertEquals(2, lv.getAdapter().getCount());
		View near = lv.getAdapter().getView(0, null, lv), next = lv.getAdapter().getView(1, null, lv);
		assertEquals("广州汽车客运站（约80米）", text(near, R.id.tv_station));
		assertEquals("B1路（广州汽车客运站—天河公园）", text(near, R.id.tv_courses));
		assertEquals("广州火车站（约120米）", text(next, R.id.tv_station));
		// The lines passing one stop are joined into one text with "、".
		assertEquals("地铁5号线（广州火车站—科韵路）、10路（芳村客运站—广州火车站）", text(next, R.id.tv_courses));
		assertEquals(View.GONE, a.findViewById(R.id.tv_nodata).getVisibility());
	}

	@Test
	public void stationWithoutStopsAndUnknownStation() throws Exception {
		final CoursesActivity a = Robolectric.buildActivity(CoursesActivity.class, new Intent().putExtra("object", "GisPortStation-6"))
				.setup().get();
		final ListView lv = (ListView) a.findViewById(R.id.lv_plans);
		// The load counts as done when the list is disabled, or when a dialog has been shown and
		// is no longer showing.
		waitFor(() -> !a.findViewById(R.id.lv_plans).isEnabled() || org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
				&& !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, lv.getAdapter().getCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv_nodata).getVisibility());

		// Only the toast is checked, so the built activity is not kept.
		Robolectric.buildActivity(CoursesActivity.class, new Intent().putExtra("object", "GisPortStation-99")).setup();
		waitFor(() -> "没有这个车站".equals(LoginActivityTest.toastText()));
	}
}
