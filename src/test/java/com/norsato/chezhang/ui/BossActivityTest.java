/*
 * Drives the join-group page under Robolectric and inspects the intent each click starts. The
 * device is placed at one location first; the test then checks the title and the nearby-group
 * count, tries search with an empty, a numeric and a place query, and opens the local-groups and
 * rules pages. Everything runs on one activity instance, and started(a) is read right after each
 * click, so each assertion sees the intent from that click.
 */
package com.norsato.chezhang.ui;

import static com.norsato.chezhang.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.norsato.chezhang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 另一版本的加入线圈页：按所在城市数附近可加入的线圈；目的地或线圈号搜线圈，全部线圈、同城线圈、规则各去各的页。
 */
@RunWith(RobolectricTestRunner.class)
public class BossActivityTest extends GroupScreens {

	@Test
	public void nearbyCountAndWaysToJoin() throws Exception {
		// The location is set before the activity is opened, so it is already in place when the
		// page loads its nearby count.
		Screens.locateAt(113.26, 23.13);
		BossActivity a = open(BossActivity.class, intent(BossActivity.class));
		assertEquals("加入线圈", OrderActivityTest.title(a));
		waitFor(() -> "你附近有2个线圈可加入".equals(text(a, R.id.tv_nearbygroup_num)));

		a.findViewById(R.id.btn_search).performClick();
		// With the destination field still empty, the search click starts nothing.
		assertNull(started(a));
		((TextView) a.findViewById(R.id.ed_dest)).setText("10003");
		a.findViewById(R.id.btn_search).performClick();
		Intent search = started(a);
		assertEquals(GroupSearch.class.getName(), className(search));
		assertEquals("10003", search.getStringExtra("object"));
		// The numeric query 10003 is flagged as a group number; the place name below is sent with
		// the flag false.
		assertTrue(search.getBooleanExtra("isXQNum", false));
		((TextView) a.findViewById(R.id.ed_dest)).setText("深圳");
		a.findViewById(R.id.btn_search).performClick();
		// The default of true makes this assertion fail if the page leaves the extra out, rather
		// than passing by default.
		assertFalse(started(a).getBooleanExtra("isXQNum", true));

		a.findViewById(R.id.v_localgroup).performClick();
		Intent local = started(a);
		assertEquals(ActiveGroupActivity.class.getName(), className(local));
		assertEquals("local", local.getStringExtra("grouptype"));
		a.findViewById(R.id.btn_showrules).performClick();
		assertEquals(ActivityRulesActivity.class.getName(), className(started(a)));
	}
}
