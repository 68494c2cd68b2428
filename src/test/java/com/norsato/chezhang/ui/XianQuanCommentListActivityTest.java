/*
 * Tests the group comments screen, which lists the route comments of the group identified by
 * unite_id. It reuses the comment-row helpers of RouteCommentListActivityTest, so rows are read
 * the same way as on a single route's list. The group must be loaded with group() first. The
 * detail flow follows a click into the comment detail screen, likes the comment as a logged-in
 * user and copies its text through the long-press popup.
 */
package com.norsato.chezhang.ui;

import static com.norsato.chezhang.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.norsato.chezhang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 线圈的点评：各条线路的点评，新的在前，带点评的线路；没有点评的线圈显示提示。
 */
@RunWith(RobolectricTestRunner.class)
public class XianQuanCommentListActivityTest extends GroupScreens {

	/**
	 * Only unite_id is passed and no route id, so the screen works from the group alone.
	 */
	static XianQuanCommentListActivity open(String group) {
		return open(XianQuanCommentListActivity.class, intent(XianQuanCommentListActivity.class).putExtra("unite_id", group));
	}

	@Test
	public void commentsOfTheGroup() throws Exception {
		group("g1@RouteGroup@g1");
		final XianQuanCommentListActivity a = open("g1@RouteGroup@g1");
		// Three comments are expected across the group's routes; row 0 is the newest, and rows 0
		// and 2 come from different routes.
		waitFor(() -> RouteCommentListActivityTest.comments(a).getCount() == 3);
		assertEquals("阿芳", RouteCommentListActivityTest.cell(a, 0, R.id.tv_routecom_username));
		assertEquals("点评线路 天河—深圳福田", RouteCommentListActivityTest.cell(a, 0, R.id.tv_route_ref));
		assertEquals("点评线路 广州—深圳罗湖", RouteCommentListActivityTest.cell(a, 2, R.id.tv_route_ref));
		assertEquals(View.GONE, a.findViewById(R.id.tv_tip).getVisibility());

		group("g3@RouteGroup@g3");
		final XianQuanCommentListActivity none = open("g3@RouteGroup@g3");
		// A group with no comments shows the tip and hides the list.
		waitFor(() -> none.findViewById(R.id.tv_tip).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, none.findViewById(R.id.lv_routecomment).getVisibility());
	}

	/**
	 * 点一条点评，打开清单里有的详情页：点评的内容，赞它，长按内容复制。
	 */
	@Test
	public void commentDetail() throws Exception {
		login();
		group("g1@RouteGroup@g1");
		final XianQuanCommentListActivity a = open("g1@RouteGroup@g1");
		waitFor(() -> RouteCommentListActivityTest.comments(a).getCount() == 3);
		ListView lv = (ListView) a.findViewById(R.id.lv_routecomment);
		lv.performItemClick(RouteCommentListActivityTest.row(a, 0), 0, 0);
		Intent next = shadowOf(a).getNextStartedActivityForResult().intent;
		// getActivityInfo throws if the started component is not declared in the package, so this
		// line checks that the detail screen is registered.
		a.getPackageManager().getActivityInfo(next.getComponent(), 0);
		RouteCommentDetailActivity d = open(RouteCommentDetailActivity.class, next);
		String content = "天河站上车很方便，地铁直达，车子有点旧但座位干净，中途在长安停了一下，比预计晚到二十分钟。";
		assertEquals(content, text(d, R.id.tv_cmt_content));
		// The like relies on the login at the start of the test; success shows a toast and sets
		// the like count to 1.
		d.findViewById(R.id.btn_supprotcmt).performClick();
		waitFor(() -> "点赞成功~".equals(LoginActivityTest.toastText()));
		assertEquals("1", text(d, R.id.tv_cmt_num));

		// The long press opens a popup whose first child is the copy item; after clicking it, the
		// clipboard's first item holds the full content.
		d.findViewById(R.id.tv_cmt_content).performLongClick();
		ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		menu.getChildAt(0).performClick();
		ClipboardManager cb = (ClipboardManager) d.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(content, cb.getPrimaryClip().getItemAt(0).getText().toString());
	}
}
