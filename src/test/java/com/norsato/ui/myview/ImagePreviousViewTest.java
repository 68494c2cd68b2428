/*
 * Checks under Robolectric that an ImagePreviousView made in code passes its later-set id and the
 * clicked image's index to its click listener.
 */
package com.norsato.ui.myview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImagePreviousViewTest {

	/** 在代码里建的预览控件：之后设的id随点图片报回 */
	@Test
	public void madeInCodeReportsItsId() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ImagePreviousView v = new ImagePreviousView(a);
		v.setId(7);
		// The starting values 0 and -1 differ from the expected 7 and 0, so the test fails if the
		// listener never fires.
		int[] clicked = { 0, -1 };
		v.setOnImageClickListener((pid, position) -> {
			clicked[0] = pid;
			clicked[1] = position;
		});
		v.addImage(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		((ViewGroup) v.getChildAt(0)).getChildAt(0).performClick();
		assertEquals(7, clicked[0]);
		assertEquals(0, clicked[1]);
	}
}
