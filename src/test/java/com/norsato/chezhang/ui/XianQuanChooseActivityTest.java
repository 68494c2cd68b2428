/*
 * Tests the chooser that lists the groups whose ids arrive in the xianquan_ids extra. With a
 * server started and the host prepared, the activity loads both groups. A row click starts the
 * group screen with ask_att set, and the result that screen returns is passed back unchanged as
 * the chooser's own result before the chooser finishes.
 */
package com.norsato.chezhang.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.norsato.chezhang.R;
import com.norsato.server.Server;
import com.norsato.server.StartApp;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 从所给的线圈中选一个去成为线粉：列出服务端的线圈，选中的打开线圈页，结果原样带回。
 */
@RunWith(RobolectricTestRunner.class)
public class XianQuanChooseActivityTest {
	Server m_Server;

	@Before
	public void setUp() throws Exception {
		m_Server = Server.start();
		StartApp.prepareHost();
	}

	@After
	public void tearDown() {
		m_Server.close();
	}

	@Test
	public void chooseAGroup() throws Exception {
		// The ids are in the composed form remote@RouteGroup@remote; row 1 turns out to be g2, as
		// the click below confirms.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), XianQuanChooseActivity.class).putStringArrayListExtra(
				"xianquan_ids", new ArrayList<String>(Arrays.asList("g1@RouteGroup@g1", "g2@RouteGroup@g2")));
		XianQuanChooseActivity a = Robolectric.buildActivity(XianQuanChooseActivity.class, i).setup().get();
		ListView lv = (ListView) a.findViewById(R.id.lv_groups);
		Screens.waitFor(() -> lv.getAdapter().getCount() == 2);
		assertEquals(View.GONE, a.findViewById(R.id.tv_nodata).getVisibility());
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals("深圳-广州", CoachActivityTest.text(row, R.id.tv_attention_title));
		// This row text joins the fan count, label and total contribution with tab characters,
		// unlike the spaced text on the profile screen's rows.
		assertEquals("96\t线粉\t|\t310\t贡献总值", CoachActivityTest.text(row, R.id.tv_attention_content));

		lv.performItemClick(row, 1, 1);
		Intent group = shadowOf(a).getNextStartedActivity();
		assertEquals(XianquanActivity.class.getName(), group.getComponent().getClassName());
		assertEquals("g2@RouteGroup@g2", group.getStringExtra("object"));
		assertTrue(group.getBooleanExtra("ask_att", false));
		// Feeding back RESULT_OK stands for the group screen finishing; the chooser copies the
		// caredid extra into its own result and finishes.
		shadowOf(a).receiveResult(group, Activity.RESULT_OK, new Intent().putExtra("caredid", "g2@RouteGroup@g2"));
		assertTrue(a.isFinishing());
		assertEquals("g2@RouteGroup@g2", shadowOf(a).getResultIntent().getStringExtra("caredid"));
	}
}
