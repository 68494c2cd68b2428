/*
 * Walks RouteCommontActivity through the server's checks, using the GroupScreens store and
 * helpers. The test joins group g1 and opens the comment screen for route r1. It tries to submit
 * before signing, signs at both stations (once from the wrong place), writes text that is too
 * short and then long enough, and rates the three aspects. After the screen finishes, the store's
 * comments, groups and fans tables show the stored comment, the group's comment count and the
 * user's contribution. The success screen it started must then open the image pages of both
 * stations.
 */
package com.norsato.chezhang.ui;

import static com.norsato.chezhang.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.norsato.chezhang.R;
import com.norsato.chezhang.traffic.Route;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * 坐车点评：在出发站和终点站签到（不在车站时服务端拒绝），写够30字、评了分才能提交；服务端存下点评，
 * 线圈的点评数加一、线粉得贡献值；点评成功页打开两个车站的图片页。
 */
@RunWith(RobolectricTestRunner.class)
public class RouteCommontActivityTest extends GroupScreens {
	/** 广州汽车客运站、罗湖汽车站 */
	static final double[] START = { 113.2590, 23.1500 }, DEST = { 114.1170, 22.5330 };

	/** 在point处点签到 */
	static void sign(RouteCommontActivity a, int id, double[] point) {
		// The location is set both before the click and again after it, so a position read at
		// click time or after it sees the same point.
		Screens.locateAt(point[0], point[1]);
		a.findViewById(id).performClick();
		Screens.locateAt(point[0], point[1]);
	}

	static void rate(RouteCommontActivity a, int id, int score) {
		((ViewGroup) a.findViewById(id).findViewById(R.id.v_rateting)).getChildAt(score - 1).performClick();
	}

	/** @return 登录用户在线圈的贡献值 */
	int contribute(String group) {
		synchronized (m_Store) {
			// Finds the fans row for the logged-in mobile in this group; when there is none, -1 is
			// returned.
			for (JSONObject f : m_Store.table("fans")) {
				if (f.optString("account").equals(LoginActivityTest.MOBILE) && f.optString("group").equals(group)) {
					return f.optInt("contribute");
				}
			}
		}
		return -1;
	}

	@Test
	public void signWriteRateAndRelease() throws Exception {
		login();
		// Joining g1 first gives the user a fans row, so the contribution can be read afterwards.
		assertTrue(sns().attendXianQuan("g1"));
		for (Route r : group("g1@RouteGroup@g1").listRoutes()) {
			r.markTimestamp();
		}
		final RouteCommontActivity a = open(RouteCommontActivity.class, intent(RouteCommontActivity.class).putExtra("object", "r1@Route@r1")
				.putExtra("unite_id", "g1"));
		a.findViewById(R.id.v_headRight).performClick();
		assertEquals("需要完成出发签到和抵达签到才能提交点评！", LoginActivityTest.toastText());

		sign(a, R.id.v_startSign, START);
		waitFor(() -> "出发已签到".equals(text(a, R.id.tv_startSign)));
		// 还在广州就点抵达签到
		sign(a, R.id.v_arrivedSign, START);
		waitFor(() -> "请到罗湖汽车站再进行抵达签到".equals(LoginActivityTest.toastText()));
		assertEquals("抵达签到", text(a, R.id.tv_arrivedSign));
		sign(a, R.id.v_arrivedSign, DEST);
		waitFor(() -> "抵达已签到".equals(text(a, R.id.tv_arrivedSign)));

		EditText content = (EditText) a.findViewById(R.id.ed_content);
		content.setText("车很准时，司机开得稳。");
		// The text has 11 characters and 30 are needed, so the counter asks for 19 more.
		assertEquals("还需要19字", text(a, R.id.tv_neednum));
		a.findViewById(R.id.v_headRight).performClick();
		assertEquals("内容有点少，再写点吧！优质的点评可以获得更多的奖励哦~", LoginActivityTest.toastText());
		String said = "车很准时，司机开得稳，一路走高速两个半小时就到了罗湖，车上干净有空调，下次还坐这班。";
		content.setText(said);
		a.findViewById(R.id.v_headRight).performClick();
		// Once the length is enough, missing ratings still block the submit.
		assertEquals("评个分吧！", LoginActivityTest.toastText());
		rate(a, R.id.rv_station, 4);
		rate(a, R.id.rv_bus, 5);
		rate(a, R.id.rv_serve, 5);
		a.findViewById(R.id.v_headRight).performClick();
		// The screen finishes only after the server accepts the comment.
		waitFor(a::isFinishing);

		// The new comment is the fifth row of the comments table.
		JSONObject c = m_Store.table("comments").get(4);
		assertEquals(said, c.getString("content"));
		assertEquals("r1", c.getString("route"));
		assertEquals(4 + "," + 5 + "," + 5, c.getInt("station") + "," + c.getInt("bus") + "," + c.getInt("serve"));
		assertEquals(4, m_Store.table("groups").get(0).getInt("comment_num"));
		assertEquals(30, contribute("g1"));

		Intent done = shadowOf(a).getNextStartedActivity();
		CommentSucesssActivity ok = Robolectric.buildActivity(CommentSucesssActivity.class, done).setup().get();
		ok.findViewById(R.id.btn_startphoto).performClick();
		assertEquals("GisPortStation-1", shadowOf(ok).getNextStartedActivity().getStringExtra("object"));
		ok.findViewById(R.id.btn_destphoto).performClick();
		assertEquals("GisPortStation-4", shadowOf(ok).getNextStartedActivity().getStringExtra("object"));
	}
}
