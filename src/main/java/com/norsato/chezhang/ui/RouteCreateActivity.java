/*
 * Builds the form for recommending a route: a start, a destination, a price and a growable list of
 * intermediate station rows, each inflated from a layout and animated in or out by a small
 * AsyncTask that changes its height by 3 px every 10 ms. Submitting validates the start, then
 * every station row (collecting the non-empty names into m_Stations), then the destination, that
 * it differs from the start, and the price. It then fills one RouteTemplate and sends it through
 * SnsService in a background task. m_Stations is cleared at the start of each submit, so it holds
 * only the latest pass. Login is requested on creation.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.sns.SnsService;
import com.norsato.chezhang.sns.params.RouteTemplate;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.ClearEditText;
import com.norsato.ui.app.PageHelp;

import java.util.ArrayList;
import java.util.List;

/******************************************************************************
 * 推荐线路界面。<br>
 * 
 ******************************************************************************/
public class RouteCreateActivity extends FragmentBaseActivity implements View.OnClickListener {


	private ClearEditText m_EdStart, m_EdDest;
	private ClearEditText m_EdPrice;
	private ImageView m_BtnSubmit;
	private ViewGroup m_VStations;
	private LayoutInflater m_Inflater;
	private List<String> m_Stations;
	private SnsService m_SnsService;

	/**
	 * These strings are set as tags on each row's add and remove buttons, so one shared listener
	 * can tell which was clicked.
	 */
	private String TAG_ADD = "tag_add";
	private String TAG_REDUCE = "tag_reduce";
	/**
	 * Reused across submits; its fields are overwritten just before the upload task reads it.
	 */
	RouteTemplate m_Tem;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route_create);
		m_SnsService = m_DataSource.getService(SnsService.class);
		m_Tem = new RouteTemplate();

		m_VtitleRight  =m_BtnSubmit = (ImageView) findViewById(R.id.v_headRight);
		m_BtnSubmit.setImageDrawable(getResources().getDrawable(R.drawable.style_btn_commit));
		initHeader(R.string.recommedRoute, true);
		m_EdStart = (ClearEditText) findViewById(R.id.ed_start);
		m_EdDest = (ClearEditText) findViewById(R.id.ed_dest);
		m_EdPrice = (ClearEditText) findViewById(R.id.ed_price);
		m_VStations = (ViewGroup) findViewById(R.id.ll_stations);
		m_Inflater = getLayoutInflater();
		m_Stations = new ArrayList<String>();
		m_BtnSubmit.setOnClickListener(this);
		// Starts with one empty station row; a null anchor makes getIndex return -1, so the row is
		// appended.
		this.addStation(null);
		if (!hasLogin()) {
			goToLogin(REQUEST_LOGIN);
		}
	}

	@Override
	public void onClick(View v) {
		if (m_BtnSubmit == v) {
			submit();
		}
	}


	private void submit() {
		String start = Misc.toString(m_EdStart.getText()).trim();
		String dest = Misc.toString(m_EdDest.getText()).trim();
		m_Stations.clear();
		// A price that comes out as 0 or below is rejected further down.
		double price =Misc.toDouble(Misc.toString(m_EdPrice.getText()).trim(), 0);
		if (Misc.isEmpty(start)) {
			m_EdStart.shake("请输入出发站点名");
		} else if (Misc.filterScpecialChar(start).length() != start.length()) {
			m_EdStart.shake("出发地站点名不能包含特殊符号");
		} else if (checkStation()) {
			if (Misc.isEmpty(dest)) {
				m_EdDest.shake("请输入终点站点名");
			} else if (Misc.filterScpecialChar(dest).length() != dest.length()) {
				m_EdDest.shake("目的地站点名不能包含特殊符号");
			} else  if (start.equals(dest)) {
					m_EdDest.shake("目的地站点名和出发地站点名不能相同");
			}else if(price <= 0){
					m_EdPrice.shake("请输入单程成人票价");
				}else{
				m_Tem.setStStation(start);
				m_Tem.setEndStation(dest);
				m_Tem.setPrice(price);
				// Passes the list field itself, which the next submit clears and refills.
				m_Tem.setStayStations(m_Stations);
				new ProcessrecommendRoute().execute();
			}
		}
	}

	/**
	 * Walks the rows in order and stops at the first bad one. An empty row is an error only when
	 * there is more than one row, so a single row may stay blank and is skipped. Duplicates are
	 * checked against names collected earlier in this pass, e.g. rows "A", "B", "A" fail on the
	 * third row.
	 */
	private boolean checkStation() {
		for (int i = 0, j = m_VStations.getChildCount(); i < j; i++) {
			ClearEditText cleartEditText = getEditeText(m_VStations
					.getChildAt(i));
			String station = PageHelp.trim(cleartEditText.getText());
			if (j > 1 && Misc.isEmpty(station)) {
				cleartEditText.shake("请输入途经站");
				return false;
			}
			if (Misc.filterScpecialChar(station).length() != station.length()) {
				cleartEditText.shake("途经站点名不能包含特殊符号");
				return false;
			}
			if (hasSame(station)) {
				cleartEditText.shake("亲，存在相同的途经站点了~");
				return false;
			}
			if (!Misc.isEmpty(station)) {
				m_Stations.add(station);
			}
		}
		return true;
	}

	private ClearEditText getEditeText(View view) {
		return (ClearEditText) view.findViewById(R.id.ed_station);
	}

	/**
	 * Inflates a row, wires its add and remove buttons to one listener, and inserts it below the
	 * row given. A null or unknown anchor gives index -1, which sets the append flag. Example:
	 * clicking add on row 0 of 2 gives index 0, and the new row lands at position 1.
	 */
	private void addStation(final View view) {

		final View v = m_Inflater.inflate(R.layout.route_create_station, null);
		final ImageView btn_reduce = (ImageView) v.findViewById(R.id.btn_reduce);
		btn_reduce.setTag(TAG_REDUCE);
		final ImageView btn_add = (ImageView) v.findViewById(R.id.btn_add);
		btn_add.setTag(TAG_ADD);
		View.OnClickListener onclick = new View.OnClickListener() {

			@Override
			public void onClick(View clicked) {
				String tag = Misc.toString(clicked.getTag());
				if (TAG_ADD.equals(tag)) {
					addStation(v);
				} else if (TAG_REDUCE.equals(tag)) {
					// Refuses the removal when only one row is left at click time.
					if (m_VStations.getChildCount() == 1) {
						showmsg("至少需要保留一项");
					} else {
						new AnimationRemove(v).execute();
					}
				}
			}
		};

		btn_reduce.setOnClickListener(onclick);
		btn_add.setOnClickListener(onclick);
		int index = getIndex(view);
		boolean flag = false;
		int size = m_VStations.getChildCount();
		if ((index < 0) || (index > size)) {
			flag = true;
		}

		new AnimationAdd(v, flag, index).execute();

	}

	/**
	 * Renumbers every row title from 1 by its current position after an add or remove.
	 */
	private void updatetitle() {
		for (int i = 0; i < m_VStations.getChildCount(); i++) {
			TextView tv = (TextView) m_VStations.getChildAt(i).findViewById(R.id.tv_title);
			tv.setText("途经站" + (i + 1) + ":");
		}
	}

	/**
	 * Finds the child by identity, not equality; returns -1 for null or a view not in the
	 * container.
	 */
	private int getIndex(View view) {
		int index = -1;
		if (view == null) {
			return index;
		}
		for (int i = 0; i < m_VStations.getChildCount(); i++) {
			View v = m_VStations.getChildAt(i);
			if (v == view) {
				index = i;
				break;
			}
		}
		return index;
	}

	private synchronized boolean hasSame(String name) {
		return m_Stations.contains(name);
	}

	/**
	 * Shows a cancelable loading message while SnsService uploads the template; on success it
	 * reports and closes the page with the exit animation.
	 */
	private class ProcessrecommendRoute extends AbstractAsyncTask<Void, Integer> {
		public ProcessrecommendRoute(Activity activity, String msg, boolean showloading, boolean cancelable) {
			super(activity, msg, showloading, cancelable);
		}

		public ProcessrecommendRoute() {
			this(RouteCreateActivity.this, "数据提交中", true, true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return m_SnsService.createRecommRoute(m_Tem);
		}

		@Override
		protected void onSuccess() {
			showmsg("线路推荐成功");
			finish();
			showAnimationOut();
		}
	}


	/**
	 * Takes the row's current height when created, then in the background lowers it by 3 px every
	 * 10 ms, publishing each step to the UI thread. When done it removes the row and renumbers.
	 * Example: a 45 px row shrinks in 15 steps, about 150 ms.
	 */
	private class AnimationRemove extends AsyncTask<View, Integer, Void> {
		private View view;
		private LinearLayout.LayoutParams lp;
		private int height;

		public AnimationRemove(View view) {
			this.view = view;
			height = view.getHeight();
			lp = (LinearLayout.LayoutParams) view.getLayoutParams();
		}

		@Override
		protected Void doInBackground(View... params) {
			while (true) {
				height -= 3;
				publishProgress(height);
				if (height <= 0) {
					break;
				}
				SystemClock.sleep(10);
			}
			return null;
		}

		protected void onProgressUpdate(Integer... values) {
			// The last step can go below zero (e.g. 2 becomes -1), so it is clamped to 0.
			lp.height = values[0] > 0 ? values[0] : 0;
			view.setLayoutParams(lp);
		}

		protected void onPostExecute(Void result) {
			lp.height = 0;
			m_VStations.removeView(view);
			updatetitle();
		};
	}

	/**
	 * The constructor runs on the UI thread: it inserts the row, collapses it to height 0 and sets
	 * the target to 45 dp in pixels. The background loop then raises the height by 3 px every 10
	 * ms, and the post step sets the exact target, renumbers and focuses the new field.
	 */
	private class AnimationAdd extends AsyncTask<View, Integer, Void> {
		private View view;
		private LinearLayout.LayoutParams lp;
		private int height;

		public AnimationAdd(View view, boolean addtolast, int position) {
			this.view = view;
			if (addtolast) {
				m_VStations.addView(view);
			} else {
				// position + 1 places the new row directly below the row whose add button was
				// pressed.
				m_VStations.addView(view, (position + 1));
			}

			lp = (LinearLayout.LayoutParams) view.getLayoutParams();
			height = PageHelp.dip2px(getMetrics(), 45);
			lp.height = 0;
			this.view.setLayoutParams(lp);

		}

		@Override
		protected Void doInBackground(View... params) {
			int h = 0;
			while (true) {
				h += 3;
				publishProgress(h);
				if (h >= height) {
					break;
				}
				SystemClock.sleep(10);
			}
			return null;
		}

		protected void onProgressUpdate(Integer... values) {
			// The last step can overshoot the target, so it is clamped to height.
			lp.height = values[0] < height ? values[0] : height;
			view.setLayoutParams(lp);
		}

		protected void onPostExecute(Void result) {
			lp.height = height;
			view.setLayoutParams(lp);
			updatetitle();
			getEditeText(view).getFocus();
		};

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent Data) {
		if (requestCode == REQUEST_LOGIN) {
			// A cancelled login closes this page, which needs a logged-in user.
			if (resultCode == RESULT_CANCELED) {
				finish();
			} else {
				updateLoginUser();
			}
		}
	}
}
