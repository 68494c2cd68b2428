/*
 * Robolectric tests of RewardActivity backed by an in-process Server whose Store holds the reward
 * rows. setUp starts the server, keeps its store, prepares the host and logs in the test mobile,
 * so every request the screen makes is for owner u11; tearDown closes the server. Each test
 * changes the "rewards" table first and only then opens the screen. It then waits for the list or
 * the empty view to fill, because loading is asynchronous. logs unwraps the list's header adapter,
 * so counts and indices cover reward rows only.
 */
package com.norsato.chezhang.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.R;
import com.norsato.chezhang.system.SystemService;
import com.norsato.chezhang.user.RewardLog;
import com.norsato.server.Server;
import com.norsato.server.StartApp;
import com.norsato.server.Store;
import com.norsato.ui.app.MyTabActivity;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 线圈奖励：服务端的奖励日志（种子seed-promo.json中u11的三条），新的在前，每页15条。
 */
@RunWith(RobolectricTestRunner.class)
public class RewardActivityTest {
	Server m_Server;
	/**
	 * The server's live store; the tests change its tables only inside synchronized(m_Store).
	 */
	Store m_Store;

	@Before
	public void setUp() throws Exception {
		m_Server = Server.start();
		m_Store = m_Server.getStore();
		StartApp.prepareHost();
		// Login must succeed before any screen opens; the assertTrue makes a failed login fail
		// here instead of in a later assertion.
		assertTrue(((BuyApplication) RuntimeEnvironment.getApplication()).getDataSource().getService(SystemService.class)
				.login(LoginActivityTest.MOBILE, "pass1234", "1", null));
	}

	@After
	public void tearDown() {
		m_Server.close();
	}

	/**
	 * 17条奖励：先取第一页15条，拉到底取来其余2条；点购票的奖励打开它的订单。
	 */
	@Test
	public void pagesAndOpensTheOrder() throws Exception {
		synchronized (m_Store) {
			// i runs from 10 to 23, which adds 14 rows whose reward_time strings grow with i, so
			// rx23 is the newest; with the three seeded rows that makes 17.
			for (int i = 10; i < 24; i++) {
				m_Store.table("rewards").add(new JSONObject().put("id", "rx" + i).put("owner", "u11").put("type", 2)
						.put("operation", "分享线圈").put("route_group", "广州-深圳").put("rewards", new JSONArray().put("贡献值+2"))
						.put("reward_time", "202404" + i + "080000000"));
			}
		}
		RewardActivity rewards = MyCouponActivityTest.open(RewardActivity.class, null);
		ListView list = (ListView) rewards.findViewById(R.id.lv_reward);
		// Only the first page of 15 out of 17 rows is loaded at first.
		Screens.waitFor(() -> logs(list).getCount() == 15);
		assertEquals("rx23", ((RewardLog) logs(list).getItem(0)).getPersistenceId().getOrdinal());

		// Calling onLoadMore directly fetches the second page without scrolling the list.
		rewards.onLoadMore(list);
		Screens.waitFor(() -> logs(list).getCount() == 17);
		// Index 16 is the last and oldest row, one of the seeded rows and a purchase reward.
		RewardLog oldest = (RewardLog) logs(list).getItem(16);
		assertEquals("购票", oldest.getOperation());
		View row = logs(list).getView(16, null, list);
		assertEquals("贡献值+10\n代金券+2元", MyCouponActivityTest.text(row, R.id.tv_log));

		// The list position is 17 while the wrapped index is 16; the two differ by one because the
		// list holds a row ahead of the rewards.
		list.performItemClick(row, 17, 16);
		Intent order = shadowOf(rewards).getNextStartedActivity();
		assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
		assertEquals("o1@Order@o1", order.getStringExtra("object"));
	}

	/**
	 * 没有奖励时显示去加入线圈，点它回到主界面的线圈标签。
	 */
	@Test
	public void noRewardsLeadsToTheGroups() throws Exception {
		synchronized (m_Store) {
			// Removing through the iterator deletes only u11's rows while walking the table, with
			// no concurrent-modification failure.
			for (Iterator<JSONObject> it = m_Store.table("rewards").iterator(); it.hasNext();) {
				if ("u11".equals(it.next().optString("owner"))) {
					it.remove();
				}
			}
		}
		RewardActivity rewards = MyCouponActivityTest.open(RewardActivity.class, null);
		View none = rewards.findViewById(R.id.v_noreward);
		Screens.waitFor(() -> none.getVisibility() == View.VISIBLE);
		rewards.findViewById(R.id.tv_joingroup).performClick();
		Intent main = shadowOf(rewards).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(JoinXianquanActivity.class.getSimpleName(), main.getStringExtra(MyTabActivity.EXTRA_TAB_NAME));
		// After it sends the user to the main screen, the reward screen finishes itself.
		assertTrue(rewards.isFinishing());
	}

	/** @return 列表中的奖励（去掉列表的头和尾） */
	static ListAdapter logs(ListView list) {
		// The list's adapter is a HeaderViewListAdapter, so it has to be unwrapped to reach the
		// reward items themselves.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}
}
