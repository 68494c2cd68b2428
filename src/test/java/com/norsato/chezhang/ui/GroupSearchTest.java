/*
 * Checks the group search screen against the seeded server. With a location set, a keyword search
 * lists the matching groups; rows show fans, contribution and labels; and a click opens the group
 * screen. A keyword with no match shows the empty view instead, whose links start route creation
 * and feedback. search passes the keyword in the "object" extra, and groups and text read the rows
 * back through the list's adapter.
 */
package com.norsato.chezhang.ui;

import static com.norsato.chezhang.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 按关键字找线圈：在所在城市出发的在前，显示线粉、贡献值和标签，点开线圈；没有找到时提示反馈或推荐线路。
 */
@RunWith(RobolectricTestRunner.class)
public class GroupSearchTest extends GroupScreens {

	static GroupSearch search(String keyword) {
		return open(GroupSearch.class, intent(GroupSearch.class).putExtra("object", keyword));
	}

	static ListAdapter groups(GroupSearch a) {
		return ((ListView) a.findViewById(R.id.lv_group)).getAdapter();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void groupsNearFirstOpenOne() throws Exception {
		// 在深圳
		Screens.locateAt(114.05, 22.54);
		final GroupSearch a = search("深圳");
		// The results load asynchronously, so the test polls until the adapter holds three entries
		// rather than asserting at once.
		waitFor(() -> groups(a).getCount() == 3);
		ListView lv = (ListView) a.findViewById(R.id.lv_group);
		// The adapter count includes one leading entry ahead of the two group rows, so the first
		// group row sits at count minus 2. For example, with 3 entries header is 1 and the rows
		// are at positions 1 and 2.
		int header = groups(a).getCount() - 2;
		View row = groups(a).getView(header, null, lv);
		assertEquals("深圳-广州", text(row, R.id.tv_route_subject));
		assertEquals("96\t线粉\t|\t310\t贡献值", text(row, R.id.tv_attend_msg));
		assertEquals(View.GONE, row.findViewById(R.id.tv_comm_label).getVisibility());
		row = groups(a).getView(header + 1, null, lv);
		assertEquals("广州-深圳", text(row, R.id.tv_route_subject));
		assertEquals("准点", text(row, R.id.tv_comm_label));
		assertEquals("商务", text(row, R.id.tv_usual_label));
		// Position and id are both passed as header + 1 so the click lands on the second group
		// row, the one checked just above.
		lv.performItemClick(row, header + 1, header + 1);
		Intent group = started(a);
		assertEquals(XianquanActivity.class.getName(), className(group));
		assertEquals("g1@RouteGroup@g1", group.getStringExtra("object"));
	}

	@Test
	public void noMatchOffersFeedbackAndANewRoute() throws Exception {
		Screens.locateAt(113.26, 23.13);
		final GroupSearch a = search("拉萨");
		// The empty view appears only after the search returns, so the test waits for its
		// visibility before reading the message.
		waitFor(() -> a.findViewById(R.id.lv_no_result).getVisibility() == View.VISIBLE);
		assertEquals("没有找到“拉萨”相关的线圈哦!", text(a, R.id.tv_no_result));
		a.findViewById(R.id.tv_create).performClick();
		assertEquals(RouteCreateActivity.class.getName(), className(started(a)));
		a.findViewById(R.id.btn_feedback).performClick();
		assertEquals(FeedbackActivity.class.getName(), className(started(a)));
	}
}
