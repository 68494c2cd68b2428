/*
 * Tests the vehicle photo page against a fake server started and closed around each test.
 * firstVehicleOf resolves a route to its stored Route, loads the first vehicle and flushes it, so
 * the page can find it by the returned id. The tests wait for each tab's grid to fill, check which
 * picture kinds it shows, open one picture full size and start an upload for the selected kind. An
 * id with no stored vehicle makes the page finish during setup.
 */
package com.norsato.chezhang.ui;

import static com.norsato.chezhang.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.R;
import com.norsato.chezhang.traffic.CommunityVehicle;
import com.norsato.chezhang.traffic.Route;
import com.norsato.chezhang.ui.background.VehicleImagesUploadService;
import com.norsato.server.Server;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 车辆照片：线路详情打开的车辆（r1的宇通）按类别的图片，点一张看大图，按所在的类别上传；没有车辆时关闭。
 */
@RunWith(RobolectricTestRunner.class)
public class BusImagesActivityTest {
	Server m_Server;

	@Before
	public void setUp() throws Exception {
		m_Server = Server.start();
	}

	@After
	public void tearDown() {
		m_Server.close();
	}

	/** @return 如线路详情打开图片前留在本地的线路的第一辆车的标识 */
	static String firstVehicleOf(String route) {
		// The route id comes from RouteDetailActivityTest.routeOfCoachGroup, so the stored route
		// is the one the route detail page would have left behind.
		Route r = ((BuyApplication) RuntimeEnvironment.getApplication()).getDataSource()
				.getPersister(Route.class).get(RouteDetailActivityTest.routeOfCoachGroup(route, null, null));
		// loadVehicle(false) must return at least one vehicle; on an empty list get(0) throws
		// here.
		CommunityVehicle v = r.loadVehicle(false).get(0);
		// The vehicle is timestamped and flushed so it is persisted before the activity looks it
		// up by this id.
		v.markTimestamp();
		v.flush();
		return v.getPersistenceId().getId();
	}

	static GridView grid(BusImagesActivity a, int page) {
		// pages is indexed by tab. The test uses 0 for body pictures, 1 for interior and 3 for
		// all; index 2 is not used here.
		return (GridView) ((View) a.pages.get(page)).findViewById(R.id.gv_images);
	}

	@Test
	public void picturesByKindOpenAndUpload() throws Exception {
		final BusImagesActivity a = Robolectric.buildActivity(BusImagesActivity.class,
				new Intent().putExtra("object", firstVehicleOf("r1@Route@r1"))).setup().get();
		// Each grid is awaited separately after its tab is selected, since its contents arrive
		// asynchronously.
		waitFor(() -> grid(a, 0).getAdapter().getCount() > 0);
		assertEquals(Arrays.asList("车身"), StationImagesActivityTest.names(grid(a, 0).getAdapter()));
		a.findViewById(R.id.tv_inside).performClick();
		waitFor(() -> grid(a, 1).getAdapter().getCount() > 0);
		assertEquals(Arrays.asList("车厢"), StationImagesActivityTest.names(grid(a, 1).getAdapter()));
		a.findViewById(R.id.tv_all).performClick();
		waitFor(() -> grid(a, 3).getAdapter().getCount() > 0);
		// The all tab holds both kinds, body first, then interior.
		assertEquals(Arrays.asList("车身", "车厢"), StationImagesActivityTest.names(grid(a, 3).getAdapter()));

		GridView all = grid(a, 3);
		// Position 1 in the all grid is the interior picture, pic-v1-2. Its id is recovered by
		// parsing the object extra of the started intent with ImageInfo.valueOf.
		all.performItemClick(all.getAdapter().getView(1, null, all), 1, 1);
		Intent full = shadowOf(a).getNextStartedActivity();
		assertEquals(ImageDetialActivity.class.getName(), full.getComponent().getClassName());
		assertEquals("pic-v1-2", com.norsato.chezhang.sns.ImageInfo.valueOf(full.getStringExtra("object")).getImageId());

		// The interior tab is selected again so the upload carries that tab's kind, which arrives
		// as image_type 2.
		a.findViewById(R.id.tv_inside).performClick();
		a.findViewById(R.id.btn_upload_image).performClick();
		Intent upload = shadowOf(a).getNextStartedActivity();
		// The upload goes through an intent that names VehicleImagesUploadService in its
		// background_service extra and carries the vehicle id as its object.
		assertEquals(VehicleImagesUploadService.class.getName(), upload.getStringExtra("background_service"));
		assertEquals("v1@CommunityVehicle@v1", upload.getStringExtra("object"));
		assertEquals(2, upload.getIntExtra("image_type", 0));
	}

	@Test
	public void missingVehicleClosesThePage() {
		BusImagesActivity a = Robolectric.buildActivity(BusImagesActivity.class,
				new Intent().putExtra("object", "v4@CommunityVehicle@v4")).setup().get();
		// No vehicle is stored for v4, so setup alone ends with the activity finishing.
		assertTrue(a.isFinishing());
	}
}
