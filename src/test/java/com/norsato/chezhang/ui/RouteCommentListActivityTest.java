/*
 * Tests RouteCommentListActivity and RouteCommentDetailActivity against the store that
 * GroupScreens provides, through its login, group, open, intent and text helpers. The test logs in
 * and marks the timestamp on every route of group g1. It opens the comment list for route r1 and
 * waits for its two rows, then checks names, descriptions, praise counts and lit stars. It opens
 * the first row's detail from the captured intent and praises it twice. The first praise raises
 * the count and writes a push row; the second is refused.
 */
package com.norsato.chezhang.ui;

import static com.norsato.chezhang.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.traffic.Route;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * 线路的点评（新的在前，星数是总分）；打开一条点评看详情，赞它：服务端记下并告诉点评的人，同一人不能再赞。
 */
@RunWith(RobolectricTestRunner.class)
public class RouteCommentListActivityTest extends GroupScreens {

	/**
	 * Unwraps the header adapter so indices 0 and 1 are the two comments.
	 */
	static ListAdapter comments(Activity a) {
		return ((HeaderViewListAdapter) ((ListView) a.findViewById(R.id.lv_routecomment)).getAdapter()).getWrappedAdapter();
	}

	/**
	 * Passes a null convertView, so every call inflates and binds a fresh row for the position.
	 */
	static View row(Activity a, int i) {
		return comments(a).getView(i, null, (ListView) a.findViewById(R.id.lv_routecomment));
	}

	static String cell(Activity a, int i, int id) {
		return ((TextView) row(a, i).findViewById(id)).getText().toString();
	}

	/** @return 行中亮着的星数 */
	static int stars(View row) {
		// Counts the ImageViews in ll_ch_marks whose drawable came from star_all; any other image
		// counts zero. For example, four star_all children out of five give 4.
		ViewGroup marks = (ViewGroup) row.findViewById(R.id.ll_ch_marks);
		int n = 0;
		for (int i = 0; i < marks.getChildCount(); i++) {
			n += Shadows.shadowOf(((ImageView) marks.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.star_all ? 1 : 0;
		}
		return n;
	}

	@Test
	public void commentsOfTheRouteAndPraising() throws Exception {
		login();
		for (Route r : group("g1@RouteGroup@g1").listRoutes()) {
			r.markTimestamp();
		}
		final RouteCommentListActivity a = open(RouteCommentListActivity.class, intent(RouteCommentListActivity.class).putExtra("unite_id",
				"r1@Route@r1"));
		// Comments load asynchronously; the list is ready once both rows for r1 are there.
		waitFor(() -> comments(a).getCount() == 2);
		assertEquals("小李", cell(a, 0, R.id.tv_routecom_username));
		assertEquals("03-06 07:00出发，09:40抵达", cell(a, 0, R.id.tv_routecom_desc));
		assertEquals("0", cell(a, 0, R.id.tv_routecom_num));
		assertEquals(4, stars(row(a, 0)));
		assertEquals("大刘", cell(a, 1, R.id.tv_routecom_username));
		assertEquals("1", cell(a, 1, R.id.tv_routecom_num));
		assertEquals(5, stars(row(a, 1)));

		ListView lv = (ListView) a.findViewById(R.id.lv_routecomment);
		lv.performItemClick(row(a, 0), 0, 0);
		Intent next = shadowOf(a).getNextStartedActivityForResult().intent;
		// getActivityInfo throws NameNotFoundException when the detail activity is not declared in
		// the manifest, so this line checks that it can actually be launched.
		a.getPackageManager().getActivityInfo(next.getComponent(), 0);
		final RouteCommentDetailActivity d = Robolectric.buildActivity(RouteCommentDetailActivity.class, next).setup().get();
		assertEquals("广州站检票有点慢，排了十几分钟队，好在车上有空调，一路高速没怎么堵，总体还可以。", text(d, R.id.tv_cmt_content));
		assertEquals("点评线路 广州—深圳罗湖", text(d, R.id.tv_route_ref));
		assertEquals(1, ((GridView) d.findViewById(R.id.gv_tags)).getAdapter().getCount());
		d.findViewById(R.id.btn_supprotcmt).performClick();
		// Praising goes through the server, so the test waits for the success toast before it
		// reads the count.
		waitFor(() -> "点赞成功~".equals(LoginActivityTest.toastText()));
		assertEquals("1", text(d, R.id.tv_cmt_num));
		// The first push row goes to the praised comment's author and references the comment's id.
		JSONObject push = m_Store.table("pushes").get(0);
		assertEquals("u13 commentpraise 老陈赞了你的点评 cm2@Comment@cm2",
				push.getString("to") + " " + push.getString("subject") + " " + push.getString("content") + " " + push.getString("reference"));

		// A second praise by the same user is refused, and the count stays at 1.
		d.findViewById(R.id.btn_supprotcmt).performClick();
		waitFor(() -> "你已经赞过这条点评了".equals(LoginActivityTest.toastText()));
		assertEquals("1", text(d, R.id.tv_cmt_num));
	}
}
