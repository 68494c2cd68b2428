/*
 * Shows the logged-in user's saved passengers as a list of names and lets the user add or edit
 * them. Loading runs in a background task that reads the passengers from the login user and, on
 * the UI side, rebuilds the map-backed rows of a SimpleAdapter. Tapping a row opens the edit
 * screen with the passenger's persistence id, and the add button opens the add screen. When either
 * returns, the list is reloaded. Without a login the login screen is shown first; if that login
 * does not succeed, the activity closes.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.user.UsualPassenger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

 public class CommonPassengerActivity extends FragmentBaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener {

	private final int REQUEST_ADD_PASSENGER = 1;
	private final int REQUEST_EDIT_PASSENGER = 2;
	private ListView m_LvComPassenger;

	private TextView m_Tip;

	/**
	 * Backing rows for the SimpleAdapter; each map holds a "name" key bound to tv_compg_username.
	 * The same list instance is given to the adapter, so it is refilled in place and never
	 * replaced.
	 */
	private ArrayList<HashMap<String, Object>> listitems = new ArrayList<HashMap<String, Object>>();

	/**
	 * Filled by the background task. onItemClick uses a row position directly as an index into it.
	 */
	private List<UsualPassenger> upglist;
	private SimpleAdapter passengeradapter;

	private android.view.View m_BtnAddPassenger;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commonpassenger);
		initHeader(R.string.com_passenger, true);
		m_Tip = (TextView)findViewById(R.id.tv_tip);
		m_BtnAddPassenger = findViewById(R.id.btn_addpassenger);
		m_LvComPassenger = (ListView) findViewById(R.id.lv_compassenger);
		passengeradapter = new SimpleAdapter(this, listitems,
				R.layout.commonpassenger_item, new String[] { "name" },
				new int[] { R.id.tv_compg_username });
		m_LvComPassenger.setAdapter(passengeradapter);
		m_LvComPassenger.setOnItemClickListener(this);
		m_BtnAddPassenger.setOnClickListener(this);
		// The load waits for login; the outcome of the login request is handled in
		// onActivityResult.
		if (hasLogin()){
			loaddata();
		} else {
			goToLogin(REQUEST_LOGIN);
		}
	}

	private void loaddata() {
		new ProcessPassegerList().execute();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		UsualPassenger up = upglist.get(position);
		Intent intent = new Intent(CommonPassengerActivity.this, EditPassengerActivity.class);
		intent.putExtra("upid", up.getPersistenceId().getId());
		startActivityForResult(intent, REQUEST_EDIT_PASSENGER);
	}
	
	public void onClick(View v) {
		if (m_BtnAddPassenger == v) {
			Intent intent = new Intent(CommonPassengerActivity.this,AddPassengerActivity.class);
			intent.putExtra("type", "add");
			startActivityForResult(intent, REQUEST_ADD_PASSENGER);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful login refreshes the cached user before loading. Any other result closes the
		// screen.
		if (requestCode == REQUEST_LOGIN){
			if (resultCode == Activity.RESULT_OK){
				updateLoginUser();
				loaddata();
			} else {
				finish();
			}
		}
		// An add reloads only on RESULT_OK, while a return from editing reloads whatever the
		// result code.
		if (REQUEST_ADD_PASSENGER == requestCode && Activity.RESULT_OK == resultCode){
			loaddata();
		}else if(REQUEST_EDIT_PASSENGER == requestCode){
			loaddata();
		}
	}

	protected class ProcessPassegerList extends
			AbstractAsyncTask<String, Boolean> {

		public ProcessPassegerList(Activity activity, String msg,
				boolean showloading, boolean cancelable) {
			super(activity, msg, showloading, cancelable);
		}

		public ProcessPassegerList() {
			this(CommonPassengerActivity.this, "请稍候", true, true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Runs off the UI thread and writes the shared upglist field. The result is true only
			// for a non-null, non-empty list.
			upglist = m_LoginUser.getUsualPassengers();
			return (upglist != null && upglist.size() > 0);
		}

		protected void onSuccess() {
			m_Tip.setVisibility(View.GONE);
			m_LvComPassenger.setVisibility(View.VISIBLE);
			// Clearing first keeps repeated reloads from duplicating rows. Null passengers are
			// skipped below.
			if (listitems != null && listitems.size() > 0) {
				listitems.clear();
			}
			for (int i = 0; i < upglist.size(); i++) {
				HashMap<String, Object> item = new HashMap<String, Object>();
				UsualPassenger up = upglist.get(i);
				if (up != null) {
					item.put("name", up.getName());
					listitems.add(item);
				}
			}
			// Needed because listitems was changed in place rather than handed to a new adapter.
			passengeradapter.notifyDataSetChanged();
		}

		protected void onFailure() {
			m_Tip.setVisibility(View.VISIBLE);
			m_LvComPassenger.setVisibility(View.GONE);
		}
	}
}
