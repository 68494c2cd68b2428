/*
 * Covers the fans ranking screen of a group. Intents carry both the remote group id and the
 * composed id remote@RouteGroup@remote, and the group must be loaded locally with group() before
 * opening, otherwise the screen reports lost data. The adapter holds one row more than there are
 * fans, so rows() stops one short and reads the name and contribution from each row. The tests
 * cover a ranked group, joining a group whose fans were removed, and a group not stored locally.
 */
package com.norsato.chezhang.ui;

import static com.norsato.chezhang.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.sns.Fans;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 线粉榜：服务端按贡献值排的线粉（前三名有奖牌）、线圈的二维码，点线粉看他的资料；
 * 没有线粉的线圈可以加入；线圈不在本地时提示。
 */
@RunWith(RobolectricTestRunner.class)
public class XQFansListActivityTest extends GroupScreens {

	/**
	 * For g1 this gives object_id g1 and unite_id g1@RouteGroup@g1.
	 */
	static Intent fansOf(String remote) {
		return intent(XQFansListActivity.class).putExtra("object_id", remote).putExtra("unite_id",
				remote + "@RouteGroup@" + remote);
	}

	static ListAdapter fans(XQFansListActivity a) {
		return ((ListView) a.findViewById(R.id.lv_fans)).getAdapter();
	}

	static List<String> rows(XQFansListActivity a) {
		ListView lv = (ListView) a.findViewById(R.id.lv_fans);
		List<String> rows = new ArrayList<String>();
		// The last adapter row is not a fan, so the loop stops at count - 1; a count of 4 yields
		// three fans.
		for (int i = 0; i < fans(a).getCount() - 1; i++) {
			View row = fans(a).getView(i, null, lv);
			rows.add(((TextView) row.findViewById(R.id.tv_name)).getText() + " "
					+ ((TextView) row.findViewById(R.id.tv_contribute)).getText());
		}
		return rows;
	}

	@Test
	public void fansByContributionOpenTheirProfiles() throws Exception {
		group("g1");
		final XQFansListActivity a = open(XQFansListActivity.class, fansOf("g1"));
		// Four adapter rows means three fans plus the trailing row.
		waitFor(() -> fans(a).getCount() == 4);
		// Fans are ordered by contribution, highest first: 260, 180, 40.
		assertEquals(Arrays.asList("小李 260 贡献值", "大刘 180 贡献值", "阿芳 40 贡献值"), rows(a));
		assertEquals("线圈号  10001", text(a, R.id.tv_xqnum));
		assertEquals("线粉  128", text(a, R.id.tv_xqfans));
		assertEquals("贡献总值  560", text(a, R.id.tv_xqamount));
		// The QR code is expected to be drawn as a bitmap drawable.
		assertTrue(((ImageView) a.findViewById(R.id.iv_code_image)).getDrawable() instanceof BitmapDrawable);

		ListView lv = (ListView) a.findViewById(R.id.lv_fans);
		// Clicking the top fan starts that user's profile and leaves the user stored locally under
		// the same id.
		lv.performItemClick(fans(a).getView(0, null, lv), 0, 0);
		Intent profile = started(a);
		assertEquals(UserInfoActivity.class.getName(), className(profile));
		assertEquals("u13@User@u13", profile.getStringExtra("object"));
		assertNotNull(m_DataSource.getObject("u13@User@u13"));
	}

	@Test
	public void joinAGroupWithoutFans() throws Exception {
		// Every fans entry of g3 is removed under the store's lock, so the group opens with no
		// fans.
		synchronized (m_Store) {
			for (Iterator<JSONObject> it = m_Store.table("fans").iterator(); it.hasNext();) {
				if (it.next().optString("group").equals("g3")) {
					it.remove();
				}
			}
		}
		// Login comes first because the join below adds the current user as a fan.
		login();
		group("g3");
		final XQFansListActivity a = open(XQFansListActivity.class, fansOf("g3"));
		waitFor(() -> a.findViewById(R.id.lo_no_fans).getVisibility() == View.VISIBLE);
		// With no fans the empty layout shows the join button; after joining, the list holds one
		// fan plus the trailing row, the fan count reads 41 and the main page layout becomes
		// visible.
		a.findViewById(R.id.btn_attend).performClick();
		waitFor(() -> fans(a).getCount() == 2);
		// The new fan starts with a contribution of 0.
		assertEquals(Arrays.asList("老陈 0 贡献值"), rows(a));
		assertEquals("线粉  41", text(a, R.id.tv_xqfans));
		assertTrue(fan("g3"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.lo_main_page).getVisibility());
	}

	@Test
	public void groupMissingLocally() throws Exception {
		// g2 was never loaded with group(), so the screen only shows a toast.
		open(XQFansListActivity.class, fansOf("g2"));
		assertEquals("数据信息丢失~", Screens.toast());
	}
}
