/*
 * Checks the question list of group g1 and asking a new question. It uses the GroupScreens helpers
 * for login, loading the group and opening screens. A fan posts text with a gallery photo. The
 * Server stores the question at once and the list shows it first. A separately started upload
 * service then attaches the image to the stored question, and the question's detail screen shows
 * it. Without login, asking leads to LoginActivity instead.
 */
package com.norsato.chezhang.ui;

import static com.norsato.chezhang.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.ui.background.QuestionImgUploadService;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

/**
 * 问答：线圈的问题（新的在前，带回答数）；线粉提问，空的不发，带的图片由后台服务上传；没登录时先登录。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuestionAnswerActivityTest extends GroupScreens {

	static QuestionAnswerActivity open(boolean fan) {
		// hasAttend tells the screen whether the user is a fan; object names group g1.
		return open(QuestionAnswerActivity.class, intent(QuestionAnswerActivity.class).putExtra("object", "g1@RouteGroup@g1")
				.putExtra("hasAttend", fan));
	}

	static ListAdapter questions(Activity a) {
		return ((ListView) a.findViewById(R.id.lv_question_answer)).getAdapter();
	}

	/** @return 第i个问题的行中id的文字 */
	static String cell(Activity a, int i, int id) {
		ListView lv = (ListView) a.findViewById(R.id.lv_question_answer);
		// The row view is built fresh from the adapter, so the row need not be laid out on screen.
		return ((TextView) questions(a).getView(i, null, lv).findViewById(id)).getText().toString();
	}

	/** @return 一张相册里的照片 */
	static Uri picked() throws Exception {
		// A generated photo is written to a temp file, so the screen and the upload service read a
		// real image file through a file Uri.
		File picked = File.createTempFile("picked", ".jpg");
		MineEditUserinfoActivityTest.save(MineEditUserinfoActivityTest.photo(400), picked);
		return Uri.fromFile(picked);
	}

	@Test
	public void questionsOfTheGroupAndAsking() throws Exception {
		login();
		assertTrue(sns().attendXianQuan("g1"));
		group("g1@RouteGroup@g1");
		final QuestionAnswerActivity a = open(true);
		// 列表的行数含“加载更多”
		waitFor(() -> questions(a).getCount() == 3 + 1);
		assertEquals("天河客运站有没有寄存行李的地方？", cell(a, 0, R.id.tv_qtan_content));
		assertEquals("大刘", cell(a, 0, R.id.tv_qtan_username));
		assertEquals("0", cell(a, 0, R.id.tv_qtan_num));
		// The third question has two answers; the first, newest one has none.
		assertEquals("2", cell(a, 2, R.id.tv_qtan_num));

		a.findViewById(R.id.btn_has_question).performClick();
		Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
		AskQuestionActivity q = Robolectric.buildActivity(AskQuestionActivity.class, ask).setup().get();
		q.findViewById(R.id.v_headRight).performClick();
		// Empty content is refused with a toast and the screen stays open.
		assertEquals("内容不能为空", LoginActivityTest.toastText());

		((EditText) q.findViewById(R.id.et_ask_content)).setText("周末去深圳的车要提前几天买票？");
		q.findViewById(R.id.btn_askquestion_addpic).performClick();
		// Choice 0 of the picture dialog leads to the gallery, whose result is handed back with
		// the photo's Uri.
		RouteDetailActivityTest.choose(0);
		Intent gallery = shadowOf(q).getNextStartedActivityForResult().intent;
		shadowOf(q).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked()));
		q.findViewById(R.id.v_headRight).performClick();
		waitFor(q::isFinishing);
		assertEquals("图片后台上传中", LoginActivityTest.toastText());
		// The new question is the fifth row of appeals. It is stored with its text before any
		// image exists.
		JSONObject asked = m_Store.table("appeals").get(4);
		assertEquals("u11", asked.getString("user"));
		assertEquals("周末去深圳的车要提前几天买票？", asked.getString("content"));
		// The group's question count rises to 4.
		assertEquals(4, m_Store.table("groups").get(0).getInt("appeal_num"));

		// 回到问答：新问题在最前，图片交给后台服务上传，传完后列表再刷新
		shadowOf(a).receiveResult(ask, Activity.RESULT_OK, shadowOf(q).getResultIntent());
		waitFor(() -> questions(a).getCount() == 4 + 1);
		assertEquals("周末去深圳的车要提前几天买票？", cell(a, 0, R.id.tv_qtan_content));
		// The upload service is only recorded as started, so the test builds and starts it by hand
		// below.
		Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(QuestionImgUploadService.class.getName(), upload.getComponent().getClassName());
		ServiceController<QuestionImgUploadService> service;
		// 上传中再次启动，服务不停，上传照常完成（锁住服务端的数据，上传在此期间完成不了）
		synchronized (m_Store) {
			service = Robolectric.buildService(QuestionImgUploadService.class, upload).create().startCommand(0, 1);
			service.startCommand(0, 2);
			// The second start must not stop the service while the first upload is still blocked
			// on the Store's lock.
			assertFalse(shadowOf(service.get()).isStoppedBySelf());
		}
		// Once the lock is released the upload finishes, and the stored question gets one image
		// whose file the Store keeps.
		waitFor(() -> asked.getJSONArray("images").length() == 1);
		String image = asked.getJSONArray("images").getString(0);
		assertTrue(m_Store.getFile(image, null).length > 0);

		// 再打开这个问题，显示它的图片
		final QuestionAnswerActivity again = open(true);
		waitFor(() -> questions(again).getCount() == 4 + 1);
		ListView lv = (ListView) again.findViewById(R.id.lv_question_answer);
		// Row 0 is the new question, and clicking it starts its detail screen for a result.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		final QuestionDetailActivity d = Robolectric.buildActivity(QuestionDetailActivity.class,
				shadowOf(again).getNextStartedActivityForResult().intent).setup().get();
		waitFor(() -> ((ViewGroup) d.findViewById(R.id.v_questionimg)).getChildCount() == 1);
	}

	@Test
	public void askingNeedsLogin() throws Exception {
		group("g1@RouteGroup@g1");
		final QuestionAnswerActivity a = open(false);
		// Without login the list still loads in full.
		waitFor(() -> questions(a).getCount() == 3 + 1);
		a.findViewById(R.id.btn_has_question).performClick();
		assertEquals("请先登录线圈客户端", LoginActivityTest.toastText());
		assertEquals(LoginActivity.class.getName(), className(shadowOf(a).getNextStartedActivityForResult().intent));
		// The tip stays hidden while the user is sent to log in.
		assertEquals(View.GONE, a.findViewById(R.id.tv_tip).getVisibility());
	}
}
