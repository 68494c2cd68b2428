/*
 * Checks that MyProgressDialog.create builds a dialog whose processtextid text view shows the
 * given message, and that the static setMsg later changes that text on the shown dialog without
 * being handed the dialog.
 */
package com.norsato.ui.myview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.norsato.chezhang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyProgressDialogTest {

	@Test
	public void showsTheMessageAndLaterUpdatesIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Dialog dialog = MyProgressDialog.create(activity, "加载中", false, true);
		dialog.show();
		TextView tip = (TextView) dialog.findViewById(R.id.processtextid);
		assertEquals("加载中", tip.getText().toString());
		// setMsg is given no dialog, yet it must reach the one shown above.
		MyProgressDialog.setMsg("完成");
		assertEquals("完成", tip.getText().toString());
	}
}
