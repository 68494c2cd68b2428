/*
 * Covers the group search screen in one long run. It waits for three hot keywords from the server,
 * types a keyword to get two suggestions and opens one group, then searches a number. After a
 * pause and resume the number shows in the history. It finishes with a hot keyword search and the
 * all-groups entry.
 */
package com.norsato.chezhang.ui;

import static com.norsato.chezhang.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.sns.RouteGroup;
import com.norsato.ui.app.ClearEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * 搜索线圈：服务端的热门搜索，输入时联想的线圈（点开线圈），搜索关键字或线圈号（记入历史），活跃线圈。
 */
@RunWith(RobolectricTestRunner.class)
public class SearchXianquanActivityTest extends GroupScreens {

	/**
	 * Reads the name of each suggested group in adapter order; each item must be a `RouteGroup`,
	 * or the cast throws.
	 */
	static List<String> names(ListView lv) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			names.add(((RouteGroup) lv.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	@Test
	public void hotKeywordsSuggestionsAndSearch() throws Exception {
		ActivityController<SearchXianquanActivity> c = Robolectric.buildActivity(SearchXianquanActivity.class).setup();
		SearchXianquanActivity a = c.get();
		final ViewGroup hot = (ViewGroup) a.findViewById(R.id.v_hot_search);
		// Hot keywords arrive from the server, so the test waits until exactly three keyword views
		// have been added.
		waitFor(() -> hot.getChildCount() == 3);
		List<String> keywords = new ArrayList<String>();
		for (int i = 0; i < hot.getChildCount(); i++) {
			keywords.add(((TextView) hot.getChildAt(i)).getText().toString());
		}
		assertEquals(Arrays.asList("深圳", "广州", "珠海"), keywords);

		ClearEditText keyword = (ClearEditText) a.findViewById(R.id.et_dest);
		keyword.setText("深圳");
		final ListView think = (ListView) a.findViewById(R.id.lv_thinkxianquan);
		// Suggestions load while text is typed; both groups with the keyword in their name are
		// expected.
		waitFor(() -> think.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList("广州-深圳", "深圳-广州"), names(think));
		// Position 1 is the second suggestion, which is expected to be group g2.
		think.performItemClick(null, 1, 1);
		Intent group = started(a);
		assertEquals(XianquanActivity.class.getName(), className(group));
		assertEquals("g2@RouteGroup@g2", group.getStringExtra("object"));

		// An all-digit keyword is sent as a group number, which is why the flag below is true.
		keyword.setText("10003");
		a.findViewById(R.id.btn_finish).performClick();
		Intent search = started(a);
		assertEquals(GroupSearch.class.getName(), className(search));
		assertEquals("10003", search.getStringExtra("object"));
		assertTrue(search.getBooleanExtra("isXQNum", false));
		// Pausing and resuming reloads the history, so the search just made appears first.
		c.pause().resume();
		ListView history = (ListView) a.findViewById(R.id.lv_historys);
		assertEquals("10003", history.getAdapter().getItem(0));

		hot.getChildAt(0).performClick();
		search = started(a);
		assertEquals("深圳", search.getStringExtra("object"));
		// A hot keyword is searched as text, so the number flag is false.
		assertFalse(search.getBooleanExtra("isXQNum", true));
		a.findViewById(R.id.tv_allgroups).performClick();
		assertEquals("all", started(a).getStringExtra("grouptype"));
		// The activity runs through its full shutdown so nothing it started keeps running into the
		// next test.
		c.pause().stop().destroy();
	}
}
