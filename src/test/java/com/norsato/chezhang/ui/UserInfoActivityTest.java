/*
 * Tests the profile screen of another user, using the shared group fixtures of GroupScreens. A
 * user is first taken from a group's fans ranking and stamped so it exists locally, then the
 * profile is opened with that user's persistence id. The tests check the header texts, the list of
 * joined groups and the intent a row click starts. They then cover a user whose fan entry was
 * removed and an id with no local user.
 */
package com.norsato.chezhang.ui;

import static com.norsato.chezhang.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.sns.RouteGroup;
import com.norsato.chezhang.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 别的用户的资料：昵称、简介和他加入的线圈（服务端的线粉表），点线圈打开它；没有加入线圈的、本地没有的用户。
 */
@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest extends GroupScreens {

	/** @return 线粉榜上的用户（如从线粉榜点开时那样留在本地） */
	User fanOf(String group, int rank) {
		// Rank is a zero-based index into page 0 of the ranking; markTimestamp is what keeps the
		// user locally, as opening it from the ranking would.
		User u = sns().loadXqfansFank(group, 0).get(rank).getUser();
		u.markTimestamp();
		return u;
	}

	static Intent profile(User u) {
		return intent(UserInfoActivity.class).putExtra("object", u.getPersistenceId().getId());
	}

	@Test
	public void anotherUsersGroups() throws Exception {
		final UserInfoActivity a = open(UserInfoActivity.class, profile(fanOf("g1", 1)));
		assertEquals("大刘的信息", text(a, R.id.tvHeaderTitle));
		assertEquals("每周往返广深", text(a, R.id.tv_intro));
		assertEquals("TA加入的线圈", text(a, R.id.tv_care));
		final ListView lv = (ListView) a.findViewById(R.id.lv_route);
		final HeaderViewListAdapter rows = (HeaderViewListAdapter) lv.getAdapter();
		// The joined groups load asynchronously into the wrapped adapter, and two are expected.
		waitFor(() -> rows.getWrappedAdapter().getCount() == 2);
		View row = rows.getWrappedAdapter().getView(0, null, lv);
		assertEquals("广州-深圳", ((TextView) row.findViewById(R.id.tv_attention_title)).getText().toString());
		assertEquals("128关注  |  560 贡献总值", ((TextView) row.findViewById(R.id.tv_attention_content)).getText().toString());
		// The position passed includes header rows, so headersCount + 1 selects the second group,
		// the one whose id is checked below.
		lv.performItemClick(row, rows.getHeadersCount() + 1, 1);
		Intent group = started(a);
		assertEquals(XianquanActivity.class.getName(), className(group));
		assertEquals("g2@RouteGroup@g2", group.getStringExtra("object"));
		// The click also leaves the group stored locally as a RouteGroup.
		assertTrue(m_DataSource.getObject("g2@RouteGroup@g2") instanceof RouteGroup);
	}

	@Test
	public void userWithoutGroupsAndUnknownUser() throws Exception {
		User u = fanOf("g1", 0);
		// The user is taken from the ranking first and the first fans row is removed afterwards,
		// so the profile is expected to find no joined group.
		m_Store.table("fans").remove(0);
		final UserInfoActivity a = open(UserInfoActivity.class, profile(u));
		ListView lv = (ListView) a.findViewById(R.id.lv_route);
		// The message sits in the list's first row; the view is fetched once and then watched
		// while its text changes.
		final TextView msg = (TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_msg);
		waitFor(() -> "TA还没有加入任何线圈哦！".equals(msg.getText().toString()));

		// An id with no local user makes the screen show a toast and finish.
		UserInfoActivity none = open(UserInfoActivity.class, intent(UserInfoActivity.class).putExtra("object", "u99@User@u99"));
		assertEquals("该用户不存在", Screens.toast());
		assertTrue(none.isFinishing());
	}
}
