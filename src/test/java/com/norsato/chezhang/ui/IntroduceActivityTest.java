/*
 * Tests the feature intro pager. Opening it clears the "firststart" preference. Only the last of
 * its five pages shows the go button, and clicking that button either starts MainActivity and
 * finishes, or, when the "object" extra is true, just finishes. goButtonAt turns to a page, finds
 * the page view actually on screen, and returns its button only when that button's container is
 * visible.
 */
package com.norsato.chezhang.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.norsato.chezhang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * 功能介绍页（另一版本的介绍页，由 intent 打开）：五页图片，只有最后一页有"立即体验"；
 * 打开即清除首次启动标志；进入后打开主页面，带 "object"=true 时回到来处。
 */
@RunWith(RobolectricTestRunner.class)
public class IntroduceActivityTest {

	static IntroduceActivity open(boolean backToCaller) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), IntroduceActivity.class).putExtra("object", backToCaller);
		return Robolectric.buildActivity(IntroduceActivity.class, i).setup().get();
	}

	/** @return 翻到 position 页后，该页上可见的"立即体验"，没有时为null */
	static View goButtonAt(ViewPager pager, int position) {
		// Jumps without smooth scrolling, and idling the main looper then runs layout, so the
		// scroll offset is final before the children are examined.
		pager.setCurrentItem(position, false);
		ShadowLooper.idleMainLooper();
		View page = pager.getChildAt(0);
		for (int c = 0; c < pager.getChildCount(); c++) {
			View v = pager.getChildAt(c);
			// ViewPager keeps neighbouring pages as children in no fixed order. The child whose
			// left edge equals the scroll offset is the one on screen; child 0 is only the
			// fallback.
			if (v.getLeft() == pager.getScrollX()) {
				page = v;
			}
		}
		// The visibility of v_go decides the result, so pages whose button is hidden return null.
		return page.findViewById(R.id.v_go).getVisibility() == View.VISIBLE ? page.findViewById(R.id.btn_go) : null;
	}

	@Test
	public void pagesThenMain() {
		IntroduceActivity a = open(false);
		// The default passed is true, so this assertion passes only if opening the screen actually
		// stored false.
		assertFalse(a.getSharedPreferences("share_value", Context.MODE_PRIVATE).getBoolean("firststart", true));
		ViewPager pager = (ViewPager) a.findViewById(R.id.pg_app);
		assertEquals(5, pager.getAdapter().getCount());
		for (int p = 0; p < 4; p++) {
			assertNull("第" + (p + 1) + "页", goButtonAt(pager, p));
		}
		goButtonAt(pager, 4).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void backToCaller() {
		IntroduceActivity a = open(true);
		goButtonAt((ViewPager) a.findViewById(R.id.pg_app), 4).performClick();
		// With "object" true no new screen is started; the activity only finishes, which returns
		// to the caller.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(a.isFinishing());
	}
}
