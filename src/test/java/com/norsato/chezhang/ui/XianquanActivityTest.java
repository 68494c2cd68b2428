/*
 * Tests the group screen end to end against the server store of GroupScreens. open builds the
 * activity with the group id and loadNeeded, so the screen fetches the group itself, and a filled
 * route list is the sign that loading finished. The head-right view joins or leaves depending on
 * the current state, and the fan count and the fans table are checked after each step. A second
 * test prepares a joined user and an unread chat message before opening, then follows every entry
 * point to the screen it starts. A third covers being logged out, an unknown id and a group the
 * server refuses to let the user join.
 */
package com.norsato.chezhang.ui;

import static com.norsato.chezhang.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.sns.SnsService;
import com.norsato.chezhang.sns.message.ChatRecord;
import com.norsato.chezhang.ticket.CoachSearchParams;
import com.norsato.chezhang.user.User;
import com.norsato.tern.Mapped;
import com.norsato.tern.Metadata;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.RawMapped;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * 一个线圈：名称、线粉、线路和线粉优惠；加入和退出（服务端记下线粉），加入后分享；
 * 线粉从线路买票、进群聊、问答、点评和线粉榜，群聊的未读消息数；未登录、没有的线圈和没上线的线圈。
 */
@RunWith(RobolectricTestRunner.class)
public class XianquanActivityTest extends GroupScreens {
	/** 打开线圈（按标识先从服务端取来） */
	static ActivityController<XianquanActivity> open(String id) {
		// loadNeeded makes the screen fetch the group rather than expect it locally, so callers
		// need no group() step; the tests pass both composed and bare ids.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), XianquanActivity.class).putExtra("object", id)
				.putExtra("loadNeeded", true);
		return Robolectric.buildActivity(XianquanActivity.class, i).setup();
	}

	static ListAdapter routes(Activity a) {
		return ((ListView) a.findViewById(R.id.lv_route)).getAdapter();
	}

	@Test
	public void joinShareAndLeave() throws Exception {
		login();
		final XianquanActivity a = open("g1@RouteGroup@g1").get();
		// Two route rows means the group has loaded.
		waitFor(() -> routes(a).getCount() == 2);
		assertEquals("广州-深圳", text(a, R.id.tv_name));
		assertEquals("线圈号  10001", text(a, R.id.tv_group_no));
		assertEquals("线粉  128", text(a, R.id.tv_fansnum));
		assertEquals("未加入线圈", text(a, R.id.tv_usecontri));
		View row = routes(a).getView(0, null, (ListView) a.findViewById(R.id.lv_route));
		assertEquals("广州—深圳罗湖", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("购买车票", ((TextView) row.findViewById(R.id.tv_reserve)).getText().toString());
		TextView voucher = (TextView) row.findViewById(R.id.tv_voucher);
		// The fan discount text is filled in later than the row itself, so it is awaited
		// separately.
		waitFor(() -> "线粉立减5元".equals(voucher.getText().toString()));

		// Joining raises the fan count from 128 to 129, records the user as a fan, adds one share
		// row on the server and updates the chat label to the new count.
		a.findViewById(R.id.v_headRight).performClick();
		waitFor(() -> "线粉  129".equals(text(a, R.id.tv_fansnum)));
		assertTrue(fan("g1"));
		assertEquals(1, m_Store.table("shares").size());
		assertEquals("129人群聊", text(a, R.id.tv_chat));
		// 分享到朋友圈：没有微信
		Screens.confirmDialog();
		assertEquals("未安装微信，或微信版本不支持分享到朋友圈", Screens.toast());

		// The same view now leaves the group; it asks for confirmation, after which the count
		// returns to 128 both on screen and in the server's groups table.
		a.findViewById(R.id.v_headRight).performClick();
		Screens.confirmDialog();
		waitFor(() -> "线粉  128".equals(text(a, R.id.tv_fansnum)));
		assertEquals("未加入线圈", text(a, R.id.tv_usecontri));
		assertTrue(!fan("g1"));
		assertEquals(128, m_Store.table("groups").get(0).getInt("fans_amount"));
	}

	@Test
	public void fansBuyChatAndOpenTheGroupPages() throws Exception {
		login();
		SnsService sns = sns();
		// Joining through the service before the screen opens makes it show the user's
		// contribution instead of the not-joined text.
		assertTrue(sns.attendXianQuan("g1"));
		// 别的线粉在群里说的一句话，还没有读
		User other = m_DataSource.getMappers().getMapper(User.class).fromMapped(userRecord("u13", "小李"));
		ChatRecord chat = sns.addChatMessage();
		chat.setRouteGroup("g1");
		chat.setContent("明早七点的车还有票");
		chat.setCreateTime(new Date());
		// Readed 0 keeps the message unread, so the screen's unread badge is expected to read 1.
		chat.setReaded(0);
		chat.setAuthor(other);
		chat.markTimestamp();
		// flush stores the record before the screen is opened.
		chat.flush();

		ActivityController<XianquanActivity> c = open("g1");
		final XianquanActivity a = c.get();
		waitFor(() -> routes(a).getCount() == 2);
		assertEquals("0 贡献值", text(a, R.id.tv_usecontri));
		// The test pauses and resumes the activity before reading the unread badge.
		c.pause().resume();
		assertEquals("1", text(a, R.id.tv_msgnum));
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv_msgnum).getVisibility());

		ShadowActivity sa = shadowOf(a);
		ListView lv = (ListView) a.findViewById(R.id.lv_route);
		View row = routes(a).getView(0, null, lv);
		// 点线路滑出它的操作，点买票
		lv.performItemClick(row, 0, 0);
		// The buy intent carries CoachSearchParams holding the bare remote ids, route r1 and group
		// g1, not composed ids.
		row.findViewById(R.id.tv_reserve).performClick();
		Intent buy = sa.getNextStartedActivity();
		assertEquals(OrderFillActivity.class.getName(), buy.getComponent().getClassName());
		CoachSearchParams params = (CoachSearchParams) buy.getSerializableExtra(OrderFillActivity.GO_COACH_SERACH_PARAM);
		assertEquals("r1", params.getRoute());
		assertEquals("g1", params.getXianquan());

		a.findViewById(R.id.v_chat).performClick();
		assertEquals(GroupChatActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.v_question).performClick();
		// Questions and fans are started for a result while chat and comments are started plainly,
		// hence the two different shadow lookups.
		assertEquals(QuestionAnswerActivity.class.getName(), sa.getNextStartedActivityForResult().intent.getComponent()
				.getClassName());
		a.findViewById(R.id.v_comment).performClick();
		assertEquals(XianQuanCommentListActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.tv_fansnum).performClick();
		Intent fans = sa.getNextStartedActivityForResult().intent;
		assertEquals(XQFansListActivity.class.getName(), fans.getComponent().getClassName());
		assertEquals("g1", fans.getStringExtra("object_id"));
	}

	@Test
	public void notLoggedInUnknownAndOfflineGroups() throws Exception {
		final XianquanActivity a = open("g2").get();
		waitFor(() -> routes(a).getCount() == 1);
		// Without a login the join view only starts the login screen for a result.
		a.findViewById(R.id.v_headRight).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent()
				.getClassName());

		final XianquanActivity none = open("g9").get();
		// An unknown id makes the screen finish after a load-failure toast.
		waitFor(none::isFinishing);
		assertEquals("线圈数据加载失败！", Screens.toast());

		login();
		// The group opened by 10004 is the one checked as g4 below; it loads, but the join is
		// refused and no fan entry appears.
		final XianquanActivity offline = open("10004").get();
		waitFor(() -> "东莞-惠州".equals(text(offline, R.id.tv_name)));
		offline.findViewById(R.id.v_headRight).performClick();
		waitFor(() -> "加入线圈失败".equals(Screens.toast()));
		assertTrue(!fan("g4"));
	}

	/** @return 服务端发来的用户记录 */
	static Mapped userRecord(String id, String nickName) {
		// Builds a record like one the server sends, with the id in the composed form id@User@id
		// and a nick_name, which is all the User mapper is given here.
		RawMapped m = new RawMapped(Metadata.valueOf("User"));
		m.put("id", Variant.valueOf(id + "@User@" + id));
		m.put("nick_name", Variant.valueOf(nickName));
		return m;
	}
}
