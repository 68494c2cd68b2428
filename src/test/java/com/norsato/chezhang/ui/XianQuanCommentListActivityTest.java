package com.norsato.chezhang.ui;

import static com.norsato.chezhang.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.norsato.chezhang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 线圈的点评：各条线路的点评，新的在前，带点评的线路；没有点评的线圈显示提示。
 */
@RunWith(RobolectricTestRunner.class)
public class XianQuanCommentListActivityTest extends GroupScreens {

	static XianQuanCommentListActivity open(String group) {
		return open(XianQuanCommentListActivity.class, intent(XianQuanCommentListActivity.class).putExtra("unite_id", group));
	}

	@Test
	public void commentsOfTheGroup() throws Exception {
		group("g1@RouteGroup@g1");
		final XianQuanCommentListActivity a = open("g1@RouteGroup@g1");
		waitFor(() -> RouteCommentListActivityTest.comments(a).getCount() == 3);
		assertEquals("阿芳", RouteCommentListActivityTest.cell(a, 0, R.id.tv_routecom_username));
		assertEquals("点评线路 天河—深圳福田", RouteCommentListActivityTest.cell(a, 0, R.id.tv_route_ref));
		assertEquals("点评线路 广州—深圳罗湖", RouteCommentListActivityTest.cell(a, 2, R.id.tv_route_ref));
		assertEquals(View.GONE, a.findViewById(R.id.tv_tip).getVisibility());

		group("g3@RouteGroup@g3");
		final XianQuanCommentListActivity none = open("g3@RouteGroup@g3");
		waitFor(() -> none.findViewById(R.id.tv_tip).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, none.findViewById(R.id.lv_routecomment).getVisibility());
	}
}
