/*
 * Shows the group-joining screen: a search box, a rules button and four entries that each open
 * another screen, plus a label for nearby groups. onCreate wires every clickable view to the
 * single onClick and then asks for a location fix when a network is available. The LocationFinder
 * result arrives in onfind, which turns it into a point string. When that string is non-empty,
 * processNearBy starts a NearbyCountTask on a new thread with this activity and the point.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.sns.SnsService;
import com.norsato.gis.EarthPointExt;
import com.norsato.location.MyLocation;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.ClearEditText;
import com.norsato.ui.app.LocationFinder;
import com.norsato.ui.app.MyTabActivity;

public class BossActivity extends MyTabActivity implements View.OnClickListener, MyTabActivity.SubActivity,
		LocationFinder.Listener {

	private TextView rulesButton;
	TextView nearbyGroupNum;
	private View searchButton;
	private ClearEditText destEdit;
	private EarthPointExt geoPoint;
	SnsService snsService;
	int unusedCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.boss);

		rulesButton = (TextView) findViewById(R.id.btn_showrules);
		nearbyGroupNum = (TextView) findViewById(R.id.tv_nearbygroup_num);
		nearbyGroupNum.setText("看看当前城市有哪些线圈");

		searchButton = findViewById(R.id.btn_search);
		destEdit = (ClearEditText) findViewById(R.id.ed_dest);

		searchButton.setOnClickListener(this);
		rulesButton.setOnClickListener(this);
		findViewById(R.id.v_allgroup).setOnClickListener(this);
		findViewById(R.id.v_friendgroup).setOnClickListener(this);
		findViewById(R.id.v_localgroup).setOnClickListener(this);
		findViewById(R.id.v_scangroup).setOnClickListener(this);
		snsService = m_DataSource.getService(SnsService.class);

		initHeader("加入线圈", true);
		m_Res = this.getResources();
		initbacktoindex();
		getpoi();

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The two views held in fields are matched by identity. The four entries found only by
		// layout id are matched by view id.
		if (rulesButton == v) {
			showRules();
			onEventLog("EXAMINE_RULE", null);
		} else if (searchButton == v) {
			search();
		} else if (R.id.v_allgroup == id) {
			Intent intent = new Intent(this, ActiveGroupActivity.class);
			intent.putExtra("grouptype", "all");
			startActivity(intent);
			onEventLog("ALL_XIANQUAN", null);
		} else if (R.id.v_localgroup == id) {
			Intent intent = new Intent(this, ActiveGroupActivity.class);
			intent.putExtra("grouptype", "local");
			startActivity(intent);
			onEventLog("CITY_XIANQUAN", null);
		} else if (R.id.v_friendgroup == id) {
			startActivity(new Intent(this, AddressBookFriendsActivity.class));
		} else if (R.id.v_scangroup == id) {
			startActivity(new Intent(this, ScanActivity.class));
		}

	}

	private void getpoi() {
		// With no network, no LocationFinder is started, so onfind never runs and the label keeps
		// the text set in onCreate.
		if (!hasNoNet()) {
			LocationFinder locationFinder = new LocationFinder(this);
			locationFinder.setListener(this);
			locationFinder.start();
		}

	}

	private void search() {
		String key = Misc.toString(destEdit.getText());
		if (Misc.isEmpty(key)) {
			destEdit.shake("请输入有效的目的地或线圈号");
		} else {
			Intent intent = new Intent(this, GroupSearch.class);
			// The flag is true only when every character is a digit. For example, "12345" gives
			// true, while "12a" or "A12" gives false and is sent as a destination. Empty input
			// never gets here because it is rejected above.
			boolean isGroup = key.matches("[0-9]+");
			intent.putExtra("object", key);
			intent.putExtra("isXQNum", isGroup);
			startActivity(intent);
		}

	}

	private void showRules() {
		startActivity(new Intent(this, ActivityRulesActivity.class));
	}

	@Override
	public void dispatchNewIntent(Intent intent) {
	}

	@Override
	public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void disPatchOnBackPressed() {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// Back moves the hosting parent's task to the background instead of finishing this tab.
		// disPatchOnBackPressed routes here as well.
		getParent().moveTaskToBack(true);
	}

	@Override
	public void oncanceled() {
	}

	@Override
	public void onfind(MyLocation location) {
		// A null location or a failed conversion leaves loc null, and processNearBy then does
		// nothing.
		String loc = null;
		if (null != location) {
			geoPoint = EarthPointExt.valueOf(location.lon, location.lat, (int) location.accuracy);
			if (null != geoPoint) {
				loc = geoPoint.toString();
			}
		}
		processNearBy(loc);
	}

	private void processNearBy(String point) {
		if (!Misc.isEmpty(point)) {
			// The count runs off the UI thread. No handle to the thread is kept, so it cannot be
			// cancelled from here.
			new Thread(new NearbyCountTask(this, point)).start();
		}
	}

}
