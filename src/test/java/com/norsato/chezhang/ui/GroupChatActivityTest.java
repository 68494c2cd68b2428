/*
 * Tests the group-chat screen for route group g1 with a logged-in user against the server's store.
 * Incoming messages are simulated by broadcasting new_chat_item with a chat id. Sent messages are
 * checked through the chat pushes the server queues for other members and through local chat
 * records. Helpers read drawn rows by message index and collect pushes under the store lock. Tests
 * cover text, empty and picture sends, copy by long press, opening from a push notice, mentions,
 * another group's notice and a send by a non-member.
 */
package com.norsato.chezhang.ui;

import static com.norsato.chezhang.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.sns.message.ChatRecord;
import com.norsato.chezhang.system.SystemService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * 群聊：别的线粉说的话推来后从服务端取来显示；发文字和图片，服务端存下并推给其他线粉；空的不发；
 * 不是线粉时发送失败并提示；长按消息复制。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupChatActivityTest extends GroupScreens {

	/**
	 * The object id goes in unite_id, while the broadcasts below carry the bare id g1.
	 */
	GroupChatActivity open() {
		group("g1@RouteGroup@g1");
		return open(GroupChatActivity.class, intent(GroupChatActivity.class).putExtra("unite_id", "g1@RouteGroup@g1"));
	}

	static ListView chat(Activity a) {
		return (ListView) a.findViewById(R.id.lv_chat);
	}

	/** @return 第i条消息（列表画出的行）；还没有时为null */
	static View row(Activity a, int i) {
		// Children exist only for visible rows, so the index is offset by the first visible
		// position; a row without v_my counts as not there yet.
		View v = chat(a).getChildAt(i - chat(a).getFirstVisiblePosition());
		return v == null || v.findViewById(R.id.v_my) == null ? null : v;
	}

	/** @return 服务端排给各用户的群聊推送：用户id -> 内容 */
	List<String> chatPushes() {
		List<String> ls = new ArrayList<String>();
		synchronized (m_Store) {
			for (JSONObject p : m_Store.table("pushes")) {
				if ("chat".equals(p.optString("subject"))) {
					// Each entry reads to:content|reference|from, e.g. u13:text|g1|u11, in the
					// order the store lists them.
					ls.add(p.optString("to") + ":" + p.optString("content") + "|" + p.optString("reference") + "|" + p.optString("from"));
				}
			}
		}
		return ls;
	}

	void type(Activity a, String text) {
		((EditText) a.findViewById(R.id.ed_msg)).setText(text);
	}

	@Test
	public void messagesArriveAndTextIsSent() throws Exception {
		login();
		// Joining first makes the user a member so sends go through; notAFanCannotSend leaves this
		// out.
		assertTrue(sns().attendXianQuan("g1"));
		final GroupChatActivity a = open();
		assertEquals("广州-深圳", text(a, R.id.tv_groupname));
		// 推送服务收到小李的消息c1（本地还没有）
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("new_chat_item").putExtra("object_id", "c1").putExtra("unite_id", "g1"));
		// On the broadcast the screen fetches c1 from the server and shows it as another member's
		// message.
		waitFor(() -> row(a, 0) != null && row(a, 0).findViewById(R.id.v_their).getVisibility() == View.VISIBLE);
		assertEquals("小李", ((TextView) row(a, 0).findViewById(R.id.tv_their_name)).getText().toString());
		assertEquals("明早七点广州站的车还有票吗？", ((TextView) row(a, 0).findViewById(R.id.tv_theirmsg)).getText().toString());

		// 空的不发
		type(a, "");
		a.findViewById(R.id.btn_send).performClick();
		// The adapter count minus one extra item stays 1, so the empty text added nothing.
		assertEquals(1, chat(a).getAdapter().getCount() - 1);

		type(a, "我也坐七点那班");
		a.findViewById(R.id.btn_send).performClick();
		// The input clears right after the click, before the server answers.
		assertEquals("", ((EditText) a.findViewById(R.id.ed_msg)).getText().toString());
		// Three pushes, one for each other member; the sender u11 gets none.
		waitFor(() -> chatPushes().size() == 3);
		assertEquals("[u13:我也坐七点那班|g1|u11, u14:我也坐七点那班|g1|u11, u15:我也坐七点那班|g1|u11]", chatPushes().toString());
		// The loading mark going away shows the send has finished.
		waitFor(() -> row(a, 1) != null && row(a, 1).findViewById(R.id.iv_loading).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.v_my).getVisibility());
		assertEquals("我也坐七点那班", ((TextView) row(a, 1).findViewById(R.id.tv_mymsg)).getText().toString());
		List<ChatRecord> stored = sns().listChatMessage("g1");
		// The last stored record is the new message, marked as sent.
		assertEquals(ChatRecord.NATIVE_CHAT_SUCCESS.id, stored.get(stored.size() - 1).getSendState());

		// 长按消息，点“复制”
		row(a, 0).findViewById(R.id.tv_theirmsg).performLongClick();
		// A long press opens a popup menu whose first item copies the message text.
		ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("复制", ((TextView) menu.getChildAt(0)).getText().toString());
		menu.getChildAt(0).performClick();
		ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("明早七点广州站的车还有票吗？", cb.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void pictureIsSent() throws Exception {
		login();
		assertTrue(sns().attendXianQuan("g1"));
		final GroupChatActivity a = open();
		a.findViewById(R.id.btn_seleteimg).performClick();
		// The first choice leads to a GET_CONTENT request for a picture.
		RouteDetailActivityTest.choose(0);
		Intent gallery = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		File picked = new File(a.getCacheDir(), "xianquan-chat.jpg");
		// A generated photo is written to the cache and its file URI is returned as the gallery
		// result.
		MineEditUserinfoActivityTest.save(MineEditUserinfoActivityTest.photo(400), picked);
		shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		waitFor(() -> chatPushes().size() == 3);
		// Splitting "to:content|reference|from" on ':' or '|' puts the content, here the uploaded
		// image id, at index 1.
		String image = chatPushes().get(0).split("[:|]")[1];
		assertTrue(image, image.endsWith("@ImageInfo@img1"));
		assertTrue(m_Store.getFile(image, null).length > 0);
		waitFor(() -> row(a, 0) != null && row(a, 0).findViewById(R.id.iv_loading).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.iv_myimg).getVisibility());
		assertEquals(image, sns().listChatMessage("g1").get(0).getImage());
		// 本地的缩略图是100×100的小图
		assertEquals(100, m_DataSource.getImageFactory().load("thumbnail" + image).getWidth());
	}

	/**
	 * 推送通知打开群聊：线圈取来后显示名称。
	 */
	@Test
	public void openedFromAPushNotice() throws Exception {
		login();
		// Only the group id comes with the notice, so the name appears once the group is fetched.
		final GroupChatActivity a = open(GroupChatActivity.class, intent(GroupChatActivity.class)
				.putExtra("mark_push_notice", true).putExtra("unite_id", "g1@RouteGroup@g1"));
		waitFor(() -> "广州-深圳".equals(text(a, R.id.tv_groupname)));
	}

	/**
	 * 推来的消息@了自己：作者已不在时也在顶上提示；别的线圈的消息发通知，正文是推送的内容。
	 */
	@Test
	public void mentionAndAnotherGroupsMessage() throws Exception {
		login();
		assertTrue(sns().attendXianQuan("g1"));
		final GroupChatActivity a = open();
		// The mention is added straight to the store under a user id that no member has, then
		// announced by broadcast.
		synchronized (m_Store) {
			m_Store.table("chats").add(new JSONObject().put("id", "c9").put("group", "g1").put("user", "u99")
					.put("content", "回复 @" + m_DataSource.getService(SystemService.class).getCurrentUser().getDisplayName() + " 明早见").put("time", "20240309130000000"));
		}
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("new_chat_item").putExtra("object_id", "c9").putExtra("unite_id", "g1"));
		// The mention banner shows even though its author cannot be found.
		waitFor(() -> a.findViewById(R.id.v_aiteme).getVisibility() == View.VISIBLE);

		// A message for g2 while g1 is open posts a notification, id 10001, whose text is the push
		// content.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("new_chat_item").putExtra("unite_id", "g2")
				.putExtra("push_subject", "g2").putExtra("push_notice_title", "您有新的消息")
				.putExtra("push_notice_content", "新消息在等你，快看看哦~"));
		waitFor(() -> "新消息在等你，快看看哦~".equals(ImageUploadActivityTest.notice(10001)));
	}

	@Test
	public void notAFanCannotSend() throws Exception {
		login();
		// No attendXianQuan here, so the user is not a member.
		final GroupChatActivity a = open();
		type(a, "有人吗");
		a.findViewById(R.id.btn_send).performClick();
		waitFor(() -> "加入线圈才能和线粉们聊天".equals(LoginActivityTest.toastText()));
		List<ChatRecord> stored = sns().listChatMessage("g1");
		// The record is stored locally first and marked failed once the server refuses, and no
		// push is queued.
		waitFor(() -> sns().listChatMessage("g1").get(0).getSendState() == ChatRecord.NAVITE_CHAT_FAILE.id);
		assertEquals(0, chatPushes().size());
		assertEquals(1, stored.size());
	}
}
