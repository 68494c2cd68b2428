/*
 * Tests the logged-in group tab inside MainActivity. After the seed user follows g1 and a location
 * is set, the tab lists the return group and the groups the user may like. A click on a listed
 * group or on a group advert opens that group's screen with its id in the "object" extra. The tab
 * is reached through MainActivity's local activity manager, and its shadow is given main as parent
 * so it runs as a child activity.
 */
package com.norsato.chezhang.ui;

import static com.norsato.chezhang.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.ui.app.MyTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * 线圈标签（已登录）：关注了广州-深圳的用户看到回程的深圳-广州和可能喜欢的线圈，点推荐的线圈打开它；
 * 线圈广告按线圈号打开线圈。
 */
@RunWith(RobolectricTestRunner.class)
public class JoinXianquanActivityTest extends GroupScreens {

	static String name(ViewGroup list, int i) {
		return ((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString();
	}

	@Test
	public void recommendationsForAFanOpenTheirGroups() throws Exception {
		login();
		// Following g1 before the tab opens is what gives it a return group and recommendations to
		// show.
		sns().attendXianQuan("g1");
		Screens.locateAt(113.26, 23.13);
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				intent(MainActivity.class).putExtra(MyTabActivity.EXTRA_TAB_INDEX, 0)).setup().get();
		JoinXianquanActivity tab = (JoinXianquanActivity) main.getLocalActivityManager().getCurrentActivity();
		// Sets the shadow's parent to main so the tab behaves as a child activity of it during the
		// test.
		shadowOf(tab).setParent(main);

		final ViewGroup backs = (ViewGroup) tab.findViewById(R.id.v_backs);
		// The lists load asynchronously; once the return row appears the likes list is read at
		// once, so it is assumed to be filled by then too.
		waitFor(() -> backs.getChildCount() == 1);
		assertEquals("深圳-广州", name(backs, 0));
		ViewGroup likes = (ViewGroup) tab.findViewById(R.id.v_likes);
		assertEquals(2, likes.getChildCount());
		assertEquals("深圳-广州", name(likes, 0));
		assertEquals("广州-珠海", name(likes, 1));

		backs.getChildAt(0).performClick();
		Intent group = started(tab);
		assertEquals(XianquanActivity.class.getName(), className(group));
		assertEquals("g2@RouteGroup@g2", group.getStringExtra("object"));

		// 第二个广告是线圈10001的
		final ViewGroup ads = (ViewGroup) tab.findViewById(R.id.v_ads);
		waitFor(() -> ads.getChildCount() == 2);
		ads.getChildAt(1).performClick();
		final Intent[] next = new Intent[1];
		// The advert's group is fetched before the screen starts, so the test polls for the
		// started intent.
		waitFor(() -> (next[0] = started(tab)) != null);
		assertEquals("g1@RouteGroup@g1", next[0].getStringExtra("object"));
		assertEquals(View.VISIBLE, tab.findViewById(R.id.v_you_like).getVisibility());
	}
}
