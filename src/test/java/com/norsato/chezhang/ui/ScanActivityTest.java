/*
 * Tests the scan screen with CameraManager showing a generated QR image as the camera picture.
 * scan sets the image, opens the screen and calls surfaceCreated by hand to start decoding. A
 * recognised code leads to a started activity or a route dialog, checked through started and next.
 * sounds lets the media player play the scan beep. noCamera clears the image after each test, so
 * no camera picture carries over.
 */
package com.norsato.chezhang.ui;

import static com.norsato.chezhang.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.SurfaceView;
import android.widget.ListView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.ticket.CoachSearchParams;
import com.norsato.ui.app.Erweima;
import com.zxing.camera.CameraManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * 扫一扫：摄像头（替身）看到的二维码交给服务端认，线圈的码打开并加入线圈，线路的码列出它的线路去买票，
 * 网址打开网页，认不出的码提示；没有摄像头时提示并关闭。
 */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest extends GroupScreens {

	/** 设备的播放器放得了扫描的提示音 */
	@Before
	public void sounds() {
		// Giving every source empty media info lets ShadowMediaPlayer prepare the beep instead of
		// failing on an unknown source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
	}

	@After
	public void noCamera() {
		CameraManager.setPreviewImage(null);
	}

	/** @return 摄像头对着text的二维码时的扫描界面 */
	static ScanActivity scan(String text) {
		CameraManager.setPreviewImage(Erweima.createQRImage(text, 300, 300));
		ScanActivity a = open(ScanActivity.class, intent(ScanActivity.class));
		// Robolectric creates no real surface, so the surface callback that starts scanning is
		// called directly.
		a.surfaceCreated(((SurfaceView) a.findViewById(R.id.preview_view)).getHolder());
		return a;
	}

	static Intent next(ScanActivity a) throws Exception {
		final Intent[] next = new Intent[1];
		// Decoding and the Server's answer are asynchronous, so the test polls. The one-element
		// array keeps the intent found inside the lambda.
		waitFor(() -> (next[0] = started(a)) != null);
		return next[0];
	}

	@Test
	public void aGroupsCodeOpensAndJoinsTheGroup() throws Exception {
		login();
		Intent group = next(scan("http://xq.example/g1.xq"));
		assertEquals(XianquanActivity.class.getName(), className(group));
		assertEquals("g1@RouteGroup@g1", group.getStringExtra("object"));
		// Scanning the group code also makes the user a fan of g1.
		assertTrue(fan("g1"));

		// 应用自己的线圈链接直接打开线圈，问是否加入
		Intent own = next(scan("http://xq.transit.example/g2.xq"));
		assertEquals("g2", own.getStringExtra("object"));
		// ask_att makes the group screen ask whether to join.
		assertTrue(own.getBooleanExtra("ask_att", false));
	}

	@Test
	public void aRouteCodeListsItsRoutesToBuy() throws Exception {
		ScanActivity a = scan("http://qrc.transit.example/gz-sz.gp");
		// 选线路的对话框（此前是加载中的对话框）
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.lv_list) != null);
		ListView routes = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_list);
		assertEquals(2, routes.getAdapter().getCount());
		// Choosing the second route opens order fill with route r2 and its carrier.
		routes.performItemClick(routes.getAdapter().getView(1, null, routes), 1, 1);
		Intent buy = started(a);
		assertEquals(OrderFillActivity.class.getName(), className(buy));
		CoachSearchParams params = (CoachSearchParams) buy.getSerializableExtra(OrderFillActivity.GO_COACH_SERACH_PARAM);
		assertEquals("r2", params.getRoute());
		assertEquals("粤运", params.getCarrier());

		// 回到扫描界面再扫另一个线路的码，列出的是它的线路
		synchronized (m_Store) {
			m_Store.table("qrcodes").add(new JSONObject().put("key", "gz-all").put("routes", new JSONArray().put("r1").put("r2").put("r5")));
		}
		// Pausing and resuming restarts the camera, so the new image is read and the dialog lists
		// the three routes of the new code.
		a.onPause();
		CameraManager.setPreviewImage(Erweima.createQRImage("http://qrc.transit.example/gz-all.gp", 300, 300));
		a.onResume();
		waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.lv_list) != null
				&& ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_list)).getAdapter().getCount() == 3);
	}

	@Test
	public void aLinkOpensTheWebAndAnUnknownCodeSaysSo() throws Exception {
		Intent web = next(scan("http://127.0.0.1/news/1.html"));
		assertEquals(WebViewActivity.class.getName(), className(web));
		assertEquals("http://127.0.0.1/news/1.html", web.getStringExtra("url"));

		// Text that is not a known code gets a toast, and no screen opens.
		scan("车票A12");
		waitFor(() -> ShadowToast.getLatestToast() != null && "无法识别的二维码".equals(Screens.toast()));

		CameraManager.setPreviewImage(null);
		ScanActivity none = open(ScanActivity.class, intent(ScanActivity.class));
		none.surfaceCreated(((SurfaceView) none.findViewById(R.id.preview_view)).getHolder());
		// With no preview image the camera counts as unavailable: a toast asks for permission and
		// the screen closes.
		assertEquals("请允许获取摄像头权限", Screens.toast());
		assertTrue(none.isFinishing());
	}
}
