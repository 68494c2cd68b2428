/*
 * Opens the station pictures screen for the start station of route r1. The station is found the
 * way the route detail screen leaves it: persisted locally, with its id passed as the "object"
 * extra. The screen's pages are separate grids, one per kind of picture, plus an all page at index
 * 3. The test reads each page's adapter, then follows the upload button and a click on a picture
 * into the detail screen. A station id that is not stored closes the screen with a toast.
 */
package com.norsato.chezhang.ui;

import static com.norsato.chezhang.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.R;
import com.norsato.chezhang.sns.ImageInfo;
import com.norsato.chezhang.traffic.Route;
import com.norsato.chezhang.traffic.StationInRoute;
import com.norsato.chezhang.ui.background.StationImagesUploadService;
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
import org.robolectric.RuntimeEnvironment;

/**
 * 站点照片：线路详情打开的车站（广州汽车客运站）按类别的图片，翻页换类别，点一张看大图；没有车站时关闭。
 */
@RunWith(RobolectricTestRunner.class)
public class StationImagesActivityTest {
	/**
	 * Started before and closed after each test, so every test reads the server's seed pictures.
	 */
	Server m_Server;

	@Before
	public void setUp() throws Exception {
		m_Server = Server.start();
	}

	@After
	public void tearDown() {
		m_Server.close();
	}

	/** @return 如线路详情打开图片前留在本地的起点站的标识 */
	static String startStationOf(String route) {
		// Loads the route through the persister, using the id that
		// `RouteDetailActivityTest.routeOfCoachGroup` derives for that route.
		Route r = ((BuyApplication) RuntimeEnvironment.getApplication()).getDataSource()
				.getPersister(Route.class).get(RouteDetailActivityTest.routeOfCoachGroup(route, null, null));
		StationInRoute st = r.getStStation();
		// The station gets a timestamp and is flushed, so it is stored locally and the screen can
		// load it by id.
		st.markTimestamp();
		st.flush();
		return st.getPersistenceId().getId();
	}

	/** @return 第page页的格子 */
	static GridView grid(StationImagesActivity a, int page) {
		// Reads the screen's `pages` list directly, so the index is the page's position in that
		// list.
		return (GridView) a.pages.get(page).findViewById(R.id.gv_images);
	}

	static List<String> names(ListAdapter images) {
		List<String> ls = new ArrayList<String>();
		for (int i = 0; i < images.getCount(); i++) {
			ls.add(((ImageInfo) images.getItem(i)).getResourceName());
		}
		return ls;
	}

	@Test
	public void picturesByKindAndOneInFull() throws Exception {
		Intent i = new Intent().putExtra("object", startStationOf("r1@Route@r1"));
		final StationImagesActivity a = Robolectric.buildActivity(StationImagesActivity.class, i).setup().get();
		// Pictures load in the background, so each page is read only once its grid has items.
		waitFor(() -> grid(a, 0).getAdapter().getCount() > 0);
		assertEquals(Arrays.asList("售票大厅", "候车室"), names(grid(a, 0).getAdapter()));
		final View cell = grid(a, 0).getAdapter().getView(0, null, grid(a, 0));
		// The cell's image view must become visible, and the loading text is then expected to be
		// hidden.
		waitFor(() -> cell.findViewById(R.id.image).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, cell.findViewById(R.id.tv_loading).getVisibility());

		// The around tab moves to page 2, which holds only the square in front of the station.
		a.findViewById(R.id.tv_around).performClick();
		waitFor(() -> grid(a, 2).getAdapter().getCount() > 0);
		assertEquals(Arrays.asList("站前广场"), names(grid(a, 2).getAdapter()));
		a.findViewById(R.id.tv_all).performClick();
		waitFor(() -> grid(a, 3).getAdapter().getCount() > 0);
		// The all page lists the pictures of every kind together, in this order.
		assertEquals(Arrays.asList("售票大厅", "候车室", "发车区", "站前广场"), names(grid(a, 3).getAdapter()));

		// 上传的类别随所在的页：全部页没有类别
		a.findViewById(R.id.btn_upload_image).performClick();
		Intent upload = shadowOf(a).getNextStartedActivity();
		assertEquals(ImageUploadActivity.class.getName(), upload.getComponent().getClassName());
		assertEquals(StationImagesUploadService.class.getName(), upload.getStringExtra("background_service"));
		// Because the all page has no kind, the upload screen gets -1 as its image type.
		assertEquals(-1, upload.getIntExtra("image_type", 0));

		GridView all = grid(a, 3);
		// Position 2 on the all page is the departure area, whose title and description the detail
		// screen shows.
		all.performItemClick(all.getAdapter().getView(2, null, all), 2, 2);
		Intent full = shadowOf(a).getNextStartedActivity();
		assertEquals(ImageDetialActivity.class.getName(), full.getComponent().getClassName());
		final ImageDetialActivity detail = Robolectric.buildActivity(ImageDetialActivity.class, full).setup().get();
		assertEquals("发车区", ((TextView) detail.findViewById(R.id.tv_image_title)).getText().toString());
		assertEquals("省际班车在3号发车区", ((TextView) detail.findViewById(R.id.tv_image_descri)).getText().toString());
		// The full image arrives in the background, so the test waits for a drawable and then
		// checks it holds a bitmap.
		waitFor(() -> ((ImageView) detail.findViewById(R.id.dmImageView)).getDrawable() != null);
		assertNotNull(((BitmapDrawable) ((ImageView) detail.findViewById(R.id.dmImageView)).getDrawable()).getBitmap());
		detail.findViewById(R.id.btn_share).performClick();
		assertEquals("未安装微信，或微信版本不支持分享到朋友圈", LoginActivityTest.toastText());
	}

	@Test
	public void missingStationClosesThePage() {
		// This id names a station that is not stored locally, so the screen shows the missing-data
		// toast and finishes during setup.
		StationImagesActivity a = Robolectric.buildActivity(StationImagesActivity.class,
				new Intent().putExtra("object", "GisPortStation-8@StationInRoute@GisPortStation-8")).setup().get();
		assertEquals("站点数据丢失", LoginActivityTest.toastText());
		assertTrue(a.isFinishing());
	}
}
