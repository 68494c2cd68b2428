/*
 * Exercises the ride-helper settings page against a fake media provider. The hour radio buttons
 * store a reminder offset through SystemService. The reminder toggle hides and shows the ring
 * chooser. A ring picked in ChooseRingActivity shows on the settings page once that page pauses
 * and resumes. PageHelp's static preference field is cleared first, because the saved ring is
 * written through whatever preferences that field already holds.
 */
package com.norsato.chezhang.ui;

import static com.norsato.chezhang.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.system.SystemService;
import com.norsato.ui.app.PageHelp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * 乘车助手的设置：出发提醒的开关（关掉时不选铃声）、提前几小时提醒；选一个设备上的铃声，回来后显示它。
 */
@RunWith(RobolectricTestRunner.class)
public class BusHelperActivityTest extends GroupScreens {

	/** 设备的媒体库：两个铃声 */
	public static class Ringtones extends ReadOnlyProvider {
		/**
		 * Ignores the uri, projection, selection and order. Every query gets the same two rows of
		 * title and file path, so the ring list has fixed content.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA });
			c.addRow(new Object[] { "清晨", "/sdcard/Ringtones/morning.ogg" });
			c.addRow(new Object[] { "汽笛", "/sdcard/Ringtones/horn.ogg" });
			return c;
		}

	}

	@Test
	public void remindersAndTheirRing() throws Exception {
		// PageHelp保存铃声时用它记住的设置（进程里只有一个应用）；这个沙箱里先前的测试留下的是别的应用的
		ReflectionHelpers.setStaticField(PageHelp.class, "m_Sp", null);
		// The provider is registered under the media store authority before the activity is built,
		// so the page's first query already reaches these rows.
		Robolectric.setupContentProvider(Ringtones.class, MediaStore.AUTHORITY);
		ActivityController<BusHelperActivity> c = Robolectric.buildActivity(BusHelperActivity.class).setup();
		final BusHelperActivity a = c.get();
		ViewGroup hours = (ViewGroup) a.findViewById(R.id.radiogroup_helper);
		// Five hour options; the third is labelled 3 hours.
		assertEquals(5, hours.getChildCount());
		assertEquals("提前3小时", ((TextView) hours.getChildAt(2)).getText().toString());
		// Clicking the button at index 2, labelled 3 hours, stores 2 and not 3.
		hours.getChildAt(2).performClick();
		assertEquals(2, m_DataSource.getService(SystemService.class).getAssistantTime());
		// With no ring chosen yet, the first provider row is shown as the current ring.
		assertEquals("清晨", text(a, R.id.tv_defualtring));

		// Toggling off clears the awake flag and hides the ring row; toggling again shows it, so
		// the second click leaves the reminder on for the ring choice below.
		a.findViewById(R.id.tb_remaind).performClick();
		assertFalse(PageHelp.getToggleAwoke(a));
		assertEquals(View.GONE, a.findViewById(R.id.v_chooseRing).getVisibility());
		a.findViewById(R.id.tb_remaind).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.v_chooseRing).getVisibility());

		a.findViewById(R.id.v_chooseRing).performClick();
		final ChooseRingActivity rings = Robolectric.buildActivity(ChooseRingActivity.class, shadowOf(a).getNextStartedActivity()).setup()
				.get();
		final ListView lv = (ListView) rings.findViewById(R.id.lv_ring);
		// The list holds three entries although the provider yields two rows. Position 2 is
		// therefore the second provider row, as the final assertion confirms.
		waitFor(() -> lv.getAdapter().getCount() == 3);
		lv.performItemClick(null, 2, 2);
		// The right header button confirms the choice and finishes the chooser.
		rings.findViewById(R.id.v_headRight).performClick();
		assertEquals(true, rings.isFinishing());
		// The settings page shows the new ring only after a pause and resume cycle, so the
		// controller drives one before the text is checked.
		c.pause().resume();
		assertEquals("汽笛", text(a, R.id.tv_defualtring));
	}
}
