/*
 * Opens the active-groups screen in its all and local modes, which the grouptype extra selects. It
 * compares the listed group names, in order, with the groups the server fixture provides.
 */
package com.norsato.chezhang.ui;

import static com.norsato.chezhang.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.sns.RouteGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 活跃线圈：全国的按贡献值排，同城的是从所在城市出发的；定位不到时提示。
 */
@RunWith(RobolectricTestRunner.class)
public class ActiveGroupActivityTest extends GroupScreens {

	static ActiveGroupActivity active(String type) {
		return open(ActiveGroupActivity.class, intent(ActiveGroupActivity.class).putExtra("grouptype", type));
	}

	static ListAdapter groups(ActiveGroupActivity a) {
		// The list has a header view, so its adapter is a HeaderViewListAdapter. Unwrapping it
		// gives the group adapter, whose count and positions leave the header out.
		return ((HeaderViewListAdapter) ((ListView) a.findViewById(R.id.lv_activegroup)).getAdapter()).getWrappedAdapter();
	}

	static List<String> names(ActiveGroupActivity a) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < groups(a).getCount(); i++) {
			names.add(((RouteGroup) groups(a).getItem(i)).getName());
		}
		return names;
	}

	@Test
	public void allAndLocalGroups() throws Exception {
		final ActiveGroupActivity all = active("all");
		assertEquals("活跃线圈", text(all, R.id.tvHeaderTitle));
		// The list fills asynchronously, so the test waits for the expected count before reading
		// names; all three groups appear in the server's ranking order.
		waitFor(() -> groups(all).getCount() == 3);
		assertEquals(Arrays.asList("广州-深圳", "深圳-广州", "广州-珠海"), names(all));

		// The location is set before the local screen opens, so it can find a city. Only the two
		// groups that start from that city remain.
		Screens.locateAt(113.26, 23.13);
		final ActiveGroupActivity local = active("local");
		assertEquals("同城线圈", text(local, R.id.tvHeaderTitle));
		waitFor(() -> groups(local).getCount() == 2);
		assertEquals(Arrays.asList("广州-深圳", "广州-珠海"), names(local));
	}
}
