/*
 * Checks that SideBar reports a letter only when a touch moves into a new row and shows the
 * matching hint while touched. The bar is laid out 40 by 400 with four entries, so the y position
 * of each synthetic touch picks the row; the "附近" row shows the image button instead of the text
 * hint, and lifting the finger hides both.
 */
package com.norsato.ui.myview.sortlist;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SideBarTest {

	/**
	 * Builds a one-off MotionEvent at x 10 and the given y, sends it through dispatchTouchEvent
	 * and recycles it.
	 */
	private static void touch(SideBar bar, int action, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, 10, y, 0);
		bar.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void slidingReportsEachNewLetterAndShowsItsHint() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SideBar bar = new SideBar(activity);
		TextView hint = new TextView(activity);
		ImageButton icon = new ImageButton(activity);
		bar.setTextView(hint);
		bar.setImageDialog(icon);
		bar.setBarDatas(new String[] { "附近", "B", "S", "#" });
		bar.layout(0, 0, 40, 400);
		final List<String> letters = new ArrayList<String>();
		bar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				letters.add(s);
			}
		});

		// Rows are 100px each: 附近, B, S, #.
		touch(bar, MotionEvent.ACTION_DOWN, 50);
		// Touching the "附近" row shows the image button and keeps the text hint hidden.
		assertEquals(View.VISIBLE, icon.getVisibility());
		assertEquals(View.GONE, hint.getVisibility());
		touch(bar, MotionEvent.ACTION_MOVE, 150);
		// 150 and 180 both fall in the B row, so the second move reports nothing new.
		touch(bar, MotionEvent.ACTION_MOVE, 180);
		// 350 falls in the "#" row; no touch landed between 200 and 300, so S is never reported.
		touch(bar, MotionEvent.ACTION_MOVE, 350);
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertEquals("#", hint.getText().toString());
		touch(bar, MotionEvent.ACTION_UP, 350);

		// Only rows entered are reported, each once per change.
		assertEquals("[附近, B, #]", letters.toString());
		assertEquals(View.GONE, hint.getVisibility());
		assertEquals(View.GONE, icon.getVisibility());
	}
}
