/*
 * Drives the profile-edit and avatar screens for the logged-in account against a local server.
 * Results are checked both in the server's stored user record and in the app's current User
 * object. setUp keeps that User right after login, so assertions see the same instance the screens
 * update. The avatar test plays the gallery and crop apps itself: it writes JPEG files and feeds
 * results back through Robolectric shadows. NATIVE graphics mode makes compress and decode produce
 * real pixels.
 */
package com.norsato.chezhang.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.R;
import com.norsato.chezhang.system.SystemService;
import com.norsato.chezhang.user.User;
import com.norsato.server.Server;
import com.norsato.server.StartApp;
import com.norsato.server.Store;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * 修改资料和头像：登录的用户（种子的13912340001）改昵称、简介，用相册中选的照片换头像。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MineEditUserinfoActivityTest {
	Server m_Server;
	/**
	 * The server's in-memory data, which assertions read directly instead of going through the
	 * app.
	 */
	Store m_Store;
	/**
	 * The instance captured at login, not a reloaded copy.
	 */
	User m_User;

	@Before
	public void setUp() throws Exception {
		m_Server = Server.start();
		m_Store = m_Server.getStore();
		StartApp.prepareHost();
		SystemService ss = ((BuyApplication) RuntimeEnvironment.getApplication()).getDataSource().getService(SystemService.class);
		assertTrue(ss.login(LoginActivityTest.MOBILE, "pass1234", "1", null));
		m_User = ss.getCurrentUser();
	}

	@After
	public void tearDown() {
		m_Server.close();
	}

	/**
	 * 空的昵称不保存；新的昵称和简介存到服务端和本地的用户。
	 */
	@Test
	public void editInfo() throws Exception {
		MineEditUserinfoActivity edit = LoginActivityTest.open(MineEditUserinfoActivity.class, null);
		assertEquals("老陈", LoginActivityTest.text(edit, R.id.et_username));
		// With an empty nickname, save only shows the prompt toast and the screen stays open.
		LoginActivityTest.type(edit, R.id.et_username, "");
		edit.findViewById(R.id.v_headRight).performClick();
		assertEquals("请输入昵称", LoginActivityTest.toastText());

		LoginActivityTest.type(edit, R.id.et_username, "陈师傅");
		LoginActivityTest.type(edit, R.id.et_intro, "周末回家");
		edit.findViewById(R.id.v_headRight).performClick();
		// Saving is asynchronous, so the store is read only after the screen finishes with
		// RESULT_OK.
		Screens.waitFor(edit::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		JSONObject u = LoginActivityTest.user(m_Store, LoginActivityTest.MOBILE);
		assertEquals("陈师傅", u.getString("nick_name"));
		assertEquals("周末回家", u.getString("info"));
		assertEquals("陈师傅", m_User.getNickName());
	}

	/**
	 * 换头像：从相册选照片、裁剪（两者由测试代替）后上传，服务端把图片存为用户的头像。
	 */
	@Test
	public void uploadIcon() throws Exception {
		MineEditUsericonActivity icon = LoginActivityTest.open(MineEditUsericonActivity.class, null);
		// Saving before any image has been chosen is refused with a toast.
		icon.findViewById(R.id.v_headRight).performClick();
		assertEquals("请选择一个头像", LoginActivityTest.toastText());

		icon.findViewById(R.id.v_fromphoto).performClick();
		// The gallery request is read from the shadow and is never really started; its result is
		// delivered by hand below.
		Intent gallery = shadowOf(icon).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// A 400-pixel JPEG in a temp file is returned as the gallery result through a file URI.
		File picked = File.createTempFile("picked", ".jpg");
		save(photo(400), picked);
		shadowOf(icon).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The screen then starts a chooser that wraps the crop request. The crop intent is taken
		// from EXTRA_INTENT and must ask for 300-pixel output.
		Intent chooser = shadowOf(icon).getNextStartedActivity();
		Intent crop = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(300, crop.getIntExtra("outputX", 0));
		// Acting as the crop app, the test writes a 300-pixel image to the file named by the
		// "output" extra.
		save(photo(300), new File(((Uri) crop.getParcelableExtra("output")).getPath()));
		// The result intent carries no data because the screen reads the cropped image from that
		// output file.
		shadowOf(icon).receiveResult(chooser, Activity.RESULT_OK, new Intent());

		icon.findViewById(R.id.v_headRight).performClick();
		Screens.waitFor(icon::isFinishing);
		assertEquals("头像更新成功", LoginActivityTest.toastText());
		JSONObject u = LoginActivityTest.user(m_Store, LoginActivityTest.MOBILE);
		// The server records the icon under the user's id, u11, and keeps the bytes as a file of
		// the same name.
		assertEquals("u11", u.getString("icon"));
		byte[] stored = m_Store.getFile("u11", null);
		Bitmap uploaded = BitmapFactory.decodeByteArray(stored, 0, stored.length);
		assertEquals(300, uploaded.getWidth());
		// JPEG is lossy, so the red channel may differ from 250 by up to 8. Pixel (200,200) lies
		// inside the 300-pixel image.
		assertEquals(250, Color.red(uploaded.getPixel(200, 200)), 8);
		assertNotNull(m_User.getImgModify());
	}

	/**
	 * Fills the whole square with one colour, so any pixel can be sampled after scaling or
	 * cropping.
	 */
	static Bitmap photo(int size) {
		Bitmap photo = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(250, 102, 72));
		return photo;
	}

	/**
	 * Writes the bitmap as a quality-90 JPEG, replacing whatever the file held.
	 */
	static void save(Bitmap bitmap, File file) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}
}
