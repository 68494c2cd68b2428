/*
 * Tests the detail screen of a question in group g1: its answers, posting an answer with a photo,
 * accepting an answer, and the join prompt for non-fans. pushTo reads the pushes the Server
 * queued, so the notice after each action is checked per recipient. The Store tables are read
 * directly for stored answers and acceptance. replies unwraps the list adapter, so counts and
 * positions ignore the load-more footer.
 */
package com.norsato.chezhang.ui;

import static com.norsato.chezhang.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.sns.AppealMessage;
import com.norsato.chezhang.sns.params.AppealParams;
import com.norsato.chezhang.ui.background.ReplyImgUploadService;
import com.norsato.tern.Persister;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * 问题详情：问题和它的回答；线粉回答（空的不发），带的图片由后台服务上传，提问的人收到推送；
 * 提问的人采纳一个回答，回答的人收到推送；不是线粉时先请他加入线圈。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuestionDetailActivityTest extends GroupScreens {

	static QuestionDetailActivity open(String appeal, boolean fan) {
		return open(QuestionDetailActivity.class, intent(QuestionDetailActivity.class).putExtra("object", "g1@RouteGroup@g1")
				.putExtra("unite_id", appeal).putExtra("hasAttend", fan));
	}

	/** @return 回答（不含“加载更多”） */
	static ListAdapter replies(Activity a) {
		// The ListView's adapter wraps the answers in a HeaderViewListAdapter. Unwrapping it drops
		// the load-more footer from counts and positions.
		return ((HeaderViewListAdapter) ((ListView) a.findViewById(R.id.lv_qt_replys)).getAdapter()).getWrappedAdapter();
	}

	static View reply(Activity a, int i) {
		return replies(a).getView(i, null, (ListView) a.findViewById(R.id.lv_qt_replys));
	}

	static String cell(Activity a, int i, int id) {
		return ((TextView) reply(a, i).findViewById(id)).getText().toString();
	}

	/** @return 服务端排给用户to的推送"subject:内容|引用" */
	String pushTo(String to) {
		// Reads under the Store's lock. It returns the first push queued for that user, or null
		// when there is none.
		synchronized (m_Store) {
			for (JSONObject p : m_Store.table("pushes")) {
				if (p.optString("to").equals(to)) {
					return p.optString("subject") + ":" + p.optString("content") + "|" + p.optString("reference");
				}
			}
		}
		return null;
	}

	/** 从问答列表打开问题a1（如用户点它） */
	QuestionDetailActivity openFromList(boolean fan) throws Exception {
		group("g1@RouteGroup@g1");
		final QuestionAnswerActivity list = QuestionAnswerActivityTest.open(fan);
		// Four rows are three questions plus load-more. Row 2 is question a1, opened by a list
		// click so the intent carries what the list supplies.
		waitFor(() -> QuestionAnswerActivityTest.questions(list).getCount() == 4);
		ListView lv = (ListView) list.findViewById(R.id.lv_question_answer);
		lv.performItemClick(lv.getAdapter().getView(2, null, lv), 2, 2);
		return Robolectric.buildActivity(QuestionDetailActivity.class, shadowOf(list).getNextStartedActivityForResult().intent).setup()
				.get();
	}

	@Test
	public void repliesAndReplying() throws Exception {
		login();
		assertTrue(sns().attendXianQuan("g1"));
		final QuestionDetailActivity a = openFromList(true);
		assertEquals("早上七点广州汽车客运站的车，要提前多久到站？", text(a, R.id.tv_ask_content));
		assertEquals("小李", text(a, R.id.tv_ask_username));
		assertEquals("2", text(a, R.id.tv_ask_num));
		waitFor(() -> replies(a).getCount() == 2);
		assertEquals("大刘", cell(a, 0, R.id.tv_answer_username));
		assertEquals("提前半小时到就够了，检票口在三楼", cell(a, 0, R.id.tv_answer_content));
		// The accept button is hidden because the logged-in user did not ask this question.
		assertEquals(View.GONE, reply(a, 0).findViewById(R.id.btn_answer_accept).getVisibility());

		a.findViewById(R.id.btn_send_answer).performClick();
		assertEquals("内容不能为空", LoginActivityTest.toastText());

		a.findViewById(R.id.btn_selectpic).performClick();
		// Choice 0 of the picture dialog leads to the gallery, whose result carries the photo's
		// Uri.
		RouteDetailActivityTest.choose(0);
		Intent gallery = shadowOf(a).getNextStartedActivityForResult().intent;
		Uri photo = QuestionAnswerActivityTest.picked();
		shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));
		((EditText) a.findViewById(R.id.et_answer_content)).setText("我一般提前四十分钟到");
		a.findViewById(R.id.btn_send_answer).performClick();
		// The answer is added as the third row and the answer count rises from 2 to 3.
		waitFor(() -> replies(a).getCount() == 3);
		assertEquals("我一般提前四十分钟到", cell(a, 2, R.id.tv_answer_content));
		assertEquals("3", text(a, R.id.tv_ask_num));
		// 存到本地的问题从数据库读回来（缓存已不在时），回答数还是3
		Persister<AppealMessage> stored = m_DataSource.getPersister(AppealMessage.class);
		String id = a.getIntent().getStringExtra("unite_id");
		// The cached question is flushed to storage and the cache is cleaned up, so the next get
		// reads the database. That proves the total of 3 was persisted.
		stored.get(id).flush();
		stored.cleanup();
		assertEquals(3, stored.get(id).getReplyTotal());
		// The asker, u13, gets a push that quotes the answer and refers to question a1.
		assertEquals("appealrelpy:老陈回答了你的问题：我一般提前四十分钟到|a1@AppealMessage@a1", pushTo("u13"));

		Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ReplyImgUploadService.class.getName(), upload.getComponent().getClassName());
		// 发出的Intent带着图片的列表（系统传递Intent时复制它；这里的Intent没有经过传递，界面随后清空了列表）
		upload.putStringArrayListExtra("object", new ArrayList<String>(Arrays.asList(photo.toString())));
		Robolectric.buildService(ReplyImgUploadService.class, upload).create().startCommand(0, 1);
		// Index 3 of appeal_replies is the new answer. The wait ends when the service has attached
		// its one image.
		final JSONArray images = m_Store.table("appeal_replies").get(3).getJSONArray("images");
		waitFor(() -> images.length() == 1);

		// 再打开这个问题，回答的图片载入后显示
		final QuestionDetailActivity again = openFromList(true);
		waitFor(() -> replies(again).getCount() == 3);
		// The image must reach the screen's cache before the answer's image group is counted.
		waitFor(() -> again.getCache(images.getString(0)) != null);
		assertEquals(1, ((ViewGroup) reply(again, 2).findViewById(R.id.iv_replyimg)).getChildCount());
	}

	@Test
	public void askerAdoptsAReply() throws Exception {
		login();
		assertTrue(sns().attendXianQuan("g1"));
		AppealParams ap = new AppealParams();
		ap.setContent("深圳福田站附近有吃早餐的地方吗？");
		AppealMessage mine = group("g1@RouteGroup@g1").createAppeal(ap);
		// The question belongs to the logged-in user, so on its detail screen that user is the
		// asker.
		mine.markTimestamp();
		// 大刘回答了它
		synchronized (m_Store) {
			m_Store.table("appeal_replies").add(new JSONObject().put("id", "ar9").put("appeal", "a5").put("user", "u14")
					.put("content", "出站左手边有家肠粉店").put("time", "20240310000000000").put("state", 1).put("images", new JSONArray()));
		}
		final QuestionDetailActivity a = open(mine.getPersistenceId().getId(), true);
		waitFor(() -> replies(a).getCount() == 1);
		// The asker sees the accept button on another user's answer.
		assertEquals(View.VISIBLE, reply(a, 0).findViewById(R.id.btn_answer_accept).getVisibility());
		reply(a, 0).findViewById(R.id.btn_answer_accept).performClick();
		waitFor(() -> "采纳成功~".equals(LoginActivityTest.toastText()));
		// The question row stores the accepted answer's full id.
		assertEquals("ar9@AppealReply@ar9", m_Store.table("appeals").get(4).getString("accept"));
		assertEquals("relpyaccept:老陈采纳了你的回答：出站左手边有家肠粉店|a5@AppealMessage@a5", pushTo("u14"));
		// After acceptance the accepted mark appears and the button is hidden.
		waitFor(() -> reply(a, 0).findViewById(R.id.iv_answer_accept).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, reply(a, 0).findViewById(R.id.btn_answer_accept).getVisibility());
	}

	@Test
	public void notAFanIsAskedToJoin() throws Exception {
		login();
		QuestionDetailActivity a = openFromList(false);
		((EditText) a.findViewById(R.id.et_answer_content)).setText("提前一小时吧");
		a.findViewById(R.id.btn_send_answer).performClick();
		// Sending as a non-fan brings a join prompt, and confirming it makes the user a fan of g1.
		Screens.confirmDialog();
		waitFor(() -> fan("g1"));
		// The answer itself is not posted: appeal_replies keeps its 3 rows.
		assertEquals(3, m_Store.table("appeal_replies").size());
	}
}
