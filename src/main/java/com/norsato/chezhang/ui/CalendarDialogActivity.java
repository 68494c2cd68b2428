/*
 * Opens a screen holding a calendar view and, on the main thread after a background pause of about
 * 50 ms, shows it for the current date using this activity's support fragment manager.
 */
package com.norsato.chezhang.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.norsato.chezhang.R;
import com.norsato.ui.app.CalendarView;

import java.util.Date;

public class CalendarDialogActivity extends FragmentBaseActivity {
	private CalendarView m_Cv;
	FragmentManager m_Fm;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_calendar);
		m_Cv=(CalendarView)findViewById(R.id.calendarP);
        // Kept in a field so the task's main-thread callback can pass it to the calendar.
        m_Fm = getSupportFragmentManager();
        new DelayLoadView().execute();
	}
	// Shows the calendar after a short delay
	private class DelayLoadView extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... params) {
			 try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}
		/**
		 * Runs on the main thread once the pause ends, so the view call is made from the UI
		 * thread.
		 */
		protected void onPostExecute(Void res){
			 m_Cv.show(m_Fm, new Date());
		}
	}
}
