/*
 * Uploads images through the app's background services against a test server, with the seed user
 * logged in by setUp. The station test walks the whole path: route detail, then station images,
 * then the upload screen, where a generated photo is fed back as the gallery result. It then runs
 * the captured upload service by hand and checks the server record, the stored pixels, and the
 * refreshed route detail. The vehicle test starts its service directly, first with image_type -1
 * and then with 1. uploaded and notice read the results back from the server store and the
 * notification manager.
 */
package com.norsato.chezhang.ui;

import static com.norsato.chezhang.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.R;
import com.norsato.chezhang.system.SystemService;
import com.norsato.chezhang.ui.background.StationImagesUploadService;
import com.norsato.chezhang.ui.background.VehicleImagesUploadService;
import com.norsato.server.Server;
import com.norsato.server.Store;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * 上传图片：登录的用户在线路详情打开的车站图片页从相册选一张照片（相册由测试代替），提交后由后台服务上传，
 * 服务端存下并列出它；
 * 车辆图片的服务同样上传，没有类别的图片被服务端拒绝。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUploadActivityTest {
	Server m_Server;
	Store m_Store;

	@Before
	public void setUp() throws Exception {
		m_Server = Server.start();
		m_Store = m_Server.getStore();
		// No reset to the system user is done here; the login alone sets the user the uploads are
		// made for.
		assertTrue(((BuyApplication) RuntimeEnvironment.getApplication()).getDataSource().getService(SystemService.class)
				.login(LoginActivityTest.MOBILE, "pass1234", "1", null));
	}

	@After
	public void tearDown() {
		m_Server.close();
	}

	/** @return 服务端存的owner的图片 */
	JSONObject uploaded(String owner) {
		synchronized (m_Store) {
			for (JSONObject p : m_Store.table("pictures")) {
				// Only records whose id starts with "pic-up-" count, so pictures already seeded
				// for the same owner are ignored; the first match is returned, or null if there is
				// none.
				if (owner.equals(p.optString("owner")) && p.optString("id").startsWith("pic-up-")) {
					return p;
				}
			}
		}
		return null;
	}

	static String notice(int id) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(id);
		// Returns null when no notification with that id has been posted yet, which lets waitFor
		// poll on it.
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	@Test
	public void stationPhotoIsUploadedAndListed() throws Exception {
		// 线路详情 -> 起点站的图片 -> 上传
		Intent i = new Intent().putExtra("object", RouteDetailActivityTest.routeOfCoachGroup("r1@Route@r1", null, null));
		RouteDetailActivity detail = Robolectric.buildActivity(RouteDetailActivity.class, i).setup().get();
		final ViewGroup stations = (ViewGroup) detail.findViewById(R.id.content);
		// Station rows are filled in asynchronously, so the test waits for both of them before
		// clicking the first.
		waitFor(() -> stations.getChildCount() == 2);
		stations.getChildAt(0).findViewById(R.id.v_imgparent).performClick();
		StationImagesActivity pictures = Robolectric.buildActivity(StationImagesActivity.class, shadowOf(detail).getNextStartedActivity())
				.setup().get();
		pictures.findViewById(R.id.btn_upload_image).performClick();
		ImageUploadActivity a = Robolectric.buildActivity(ImageUploadActivity.class, shadowOf(pictures).getNextStartedActivity())
				.setup().get();
		a.findViewById(R.id.v_headRight).performClick();
		// Submitting before any image is chosen only shows a toast and starts no service.
		assertEquals("请先选择上传的图片", LoginActivityTest.toastText());

		a.findViewById(R.id.btn_addimg).performClick();
		// Answers the chooser with its first entry; the next lines show that this entry sends a
		// GET_CONTENT intent.
		RouteDetailActivityTest.choose(0);
		Intent gallery = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		File picked = File.createTempFile("picked", ".jpg");
		MineEditUserinfoActivityTest.save(MineEditUserinfoActivityTest.photo(400), picked);
		// Hands the temp file's Uri back as the gallery result, so the upload screen takes that
		// file as its image.
		shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		a.findViewById(R.id.v_headRight).performClick();
		Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(StationImagesUploadService.class.getName(), upload.getComponent().getClassName());

		// Robolectric does not run started services, so the test builds the service from the
		// captured intent and delivers the start command itself.
		Robolectric.buildService(StationImagesUploadService.class, upload).create().startCommand(0, 1);
		waitFor(() -> "上传完毕,请等候小编审核".equals(notice(10001)));
		JSONObject p = uploaded("GisPortStation-1");
		assertEquals("广州汽车客运站·站内", p.getString("name"));
		assertEquals("老陈上传", p.getString("descr"));
		byte[] stored = m_Store.getFile(p.getString("id"), null);
		// The stored bytes are decoded and a pixel is compared within a tolerance of 8. This shows
		// the image content itself reached the server, not just a record of it.
		Bitmap photo = BitmapFactory.decodeByteArray(stored, 0, stored.length);
		assertEquals(250, Color.red(photo.getPixel(200, 200)), 8);

		// 上传完毕的广播让线路详情重新读车站：多了一张，再打开时列出它
		waitFor(() -> "5".equals(((TextView) stations.getChildAt(0).findViewById(R.id.tv_intro_imgnum)).getText().toString()));
		stations.getChildAt(0).findViewById(R.id.v_imgparent).performClick();
		final StationImagesActivity again = Robolectric.buildActivity(StationImagesActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup().get();
		waitFor(() -> StationImagesActivityTest.grid(again, 0).getAdapter().getCount() == 3);
		assertEquals(Arrays.asList("售票大厅", "候车室", "广州汽车客运站·站内"),
				StationImagesActivityTest.names(StationImagesActivityTest.grid(again, 0).getAdapter()));
	}

	@Test
	public void vehiclePhotoNeedsAKind() throws Exception {
		// The photo is written into the app's cache directory and passed by path in the "object"
		// list, as the upload screen would pass it.
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "xianquan-bus.jpg");
		MineEditUserinfoActivityTest.save(MineEditUserinfoActivityTest.photo(400), photo);
		String vehicle = BusImagesActivityTest.firstVehicleOf("r1@Route@r1");
		// 如图片上传页交给服务的：全部页上传的没有类别
		Intent upload = new Intent(RuntimeEnvironment.getApplication(), VehicleImagesUploadService.class).putExtra("object_id", vehicle)
				.putExtra("image_type", -1).putStringArrayListExtra("object", new ArrayList<String>(Arrays.asList(photo.getPath())));
		Robolectric.buildService(VehicleImagesUploadService.class, upload).create().startCommand(0, 1);
		waitFor(() -> notice(10002) != null && notice(10002).startsWith("上传完毕"));
		// With image_type -1 the service reports partial failure, and the server stores nothing
		// for the vehicle.
		assertEquals("上传完毕部分图片上传失败,已上传图片需等候小编审核", notice(10002));
		assertEquals(null, uploaded("v1"));

		// putExtra replaces the earlier image_type on the same intent, so this run is identical
		// except that it sends type 1.
		Robolectric.buildService(VehicleImagesUploadService.class, upload.putExtra("image_type", 1)).create().startCommand(0, 1);
		waitFor(() -> uploaded("v1") != null);
		assertEquals("宇通ZK6122HQ·外观", uploaded("v1").getString("name"));
		final BusImagesActivity bus = Robolectric.buildActivity(BusImagesActivity.class, new Intent().putExtra("object", vehicle))
				.setup().get();
		waitFor(() -> BusImagesActivityTest.grid(bus, 0).getAdapter().getCount() == 2);
		assertEquals(Arrays.asList("车身", "宇通ZK6122HQ·外观"), StationImagesActivityTest.names(BusImagesActivityTest.grid(bus, 0).getAdapter()));
	}
}
