/*
 * Checks the home screen's adverts against the seeded server. The top pager shows one advert per
 * page and names the current one. A click on a group advert fetches that group and opens its
 * screen, while an advert whose group cannot be found only shows a toast. The second test sets a
 * location and checks both the bottom advert and the point the screen keeps.
 */
package com.norsato.chezhang.ui;

import static com.norsato.chezhang.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.norsato.chezhang.R;
import com.norsato.gis.EarthPoint;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * 首页：顶部广告翻页显示广告名，线圈广告按线圈号从服务端取来线圈并打开；线圈号不存在时提示。
 */
@RunWith(RobolectricTestRunner.class)
public class IndexActivityTest extends GroupScreens {

	@Test
	public void aGroupAdvertOpensItsGroup() throws Exception {
		// Adds a third top advert that the server cannot resolve to a group, so a click on it
		// takes the "没有这个线圈" path.
		m_Store.table("adverts").add(new JSONObject().put("id", "ad-9").put("name", "已下线的线圈").put("url", "101-99999")
				.put("position", 301).put("picture", "adverts/ad-1.png"));
		final IndexActivity a = open(IndexActivity.class, intent(IndexActivity.class));
		final ViewPager pager = (ViewPager) a.findViewById(R.id.pg_topad);
		waitFor(() -> pager.getAdapter().getCount() == 3);
		assertEquals("线圈上线，同路人一起出发", text(a, R.id.tv_toptitle));

		// 点广告图打开的是当前一页的广告
		pager.setCurrentItem(1);
		assertEquals("广深城际大巴 线粉立减", text(a, R.id.tv_toptitle));
		// The pager creates its page views after layout, so the test waits for a child before
		// clicking.
		waitFor(() -> pager.getChildCount() > 0);
		pager.getChildAt(0).performClick();
		final Intent[] next = new Intent[1];
		// The group is fetched before the screen starts, so the test polls. The intent is stored
		// in a one-element array because the lambda can only capture effectively final locals.
		waitFor(() -> (next[0] = started(a)) != null);
		assertEquals(XianquanActivity.class.getName(), className(next[0]));
		assertEquals("g1@RouteGroup@g1", next[0].getStringExtra("object"));

		pager.setCurrentItem(2);
		pager.getChildAt(0).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null && "没有这个线圈".equals(Screens.toast()));
	}

	/**
	 * 底部是离设备最近的车站所在城市（广州）的广告；定位到的点（设备的点）留给以后的界面。
	 */
	@Test
	public void advertsOfTheNearestCity() throws Exception {
		Screens.locateAt(113.26, 23.15);
		final IndexActivity a = open(IndexActivity.class, intent(IndexActivity.class));
		final ViewGroup bottom = (ViewGroup) a.findViewById(R.id.v_btad);
		// The bottom advert row is filled asynchronously; one child is expected for the city found
		// from the location.
		waitFor(() -> bottom.getChildCount() == 1);
		// 应用用的是设备的点（WGS-84，差几米之内）
		EarthPoint kept = EarthPoint.valueOf(a.getLocation());
		assertEquals(113.26, kept.lon, 0.00005);
		assertEquals(23.15, kept.lat, 0.00005);
	}
}
