/*
 * Ticket-search form shown as a tab inside a parent tab activity: the user picks a start, a
 * destination and dates, and the search button opens the result screen. Each place is held twice,
 * as a display string (m_StrPosi, m_EndPosi) used for validation and as a StationModel whose
 * search text is sent on; intent extras, picker results and the long-press swap set both together.
 * Pickers are launched through the parent, and their results come back via dispatchActivityResult
 * into onActivityResult. The start defaults to the current-location label and the departure date
 * to tomorrow.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.traffic.RouteSearchParams;
import com.norsato.chezhang.traffic.StationModel;
import com.norsato.chezhang.traffic.TrafficService;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.MyTabActivity;
import com.norsato.ui.app.PageHelp;

import java.util.Calendar;
import java.util.Date;

/**
 * 车票界面,作为MainActivity的一个tab界面
 * 
 */
public class RouteActivity extends MyTabActivity implements MyTabActivity.SubActivity, View.OnClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener {

	/**
	 * Request codes that tell the date, start and destination picker results apart in
	 * onActivityResult.
	 */
	private final int REQUEST_DATE = 1;
	private final int REQUEST_STPOI = 2;
	private final int REQUEST_EDPOI = 3;

	private ImageButton m_ivScaner;
	private TextView m_TvStartpoi;
	private TextView m_TvDetspoi;
	private TextView m_TvDeptDate;
	private TextView m_TvBackDate;
	private Button m_BtnSearch;
	private Date m_DeptDate, m_BackDate;
	private TrafficService m_TrafficeService;
	private String m_StrPosi, m_EndPosi; // 解析出来的字符串地点
	private StationModel m_StartModel, m_DestModel; // 保持原来的模型数据
	private RouteSearchParams m_Rsp;
	private boolean m_HasTwo;

	/**
	 * Label strings that also act as markers for "current location"; comparisons against them
	 * decide history recording, validation and swapping.
	 */
	public static String MY_LOCATE_START = "从当前位置出发";
	public static String MY_LOCATE_ARRIVED = "到达当前位置";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route);
		m_VtitleRight = m_ivScaner = (ImageButton) getVTitleRight();
		m_ivScaner.setOnClickListener(this);
		m_ivScaner.setImageResource(R.drawable.style_btn_sweep);
		initHeader(R.string.buyticket, false);
		m_TrafficeService = m_DataSource.getService(TrafficService.class);
		m_TvDeptDate = (TextView) findViewById(R.id.tv_deptdate);
		m_TvBackDate = (TextView) findViewById(R.id.tv_backdate);
		m_TvStartpoi = (TextView) findViewById(R.id.tv_startpoi);
		m_TvDetspoi = (TextView) findViewById(R.id.tv_detspoi);
		m_BtnSearch = (Button) findViewById(R.id.btn_search);
		m_TvDeptDate.setOnClickListener(this);
		m_TvBackDate.setOnClickListener(this);
		m_TvStartpoi.setOnClickListener(this);
		m_TvStartpoi.setOnLongClickListener(this);
		m_TvDetspoi.setOnClickListener(this);
		m_TvDetspoi.setOnLongClickListener(this);
		m_BtnSearch.setOnClickListener(this);

		// Departure defaults to tomorrow via DAY_OF_MONTH plus one, which rolls over month and
		// year ends; only the hint shows it until a date is picked.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		m_Rsp = new RouteSearchParams();

		m_DeptDate = calendar.getTime();
		m_TvDeptDate.setHint(PageHelp.getDateText(m_DeptDate, false));

		m_StrPosi = MY_LOCATE_START;
		m_StartModel = new StationModel();
		m_StartModel.setName(m_StrPosi);
		m_StartModel.setSearch(m_StrPosi);
		m_TvStartpoi.setText(m_StrPosi);
		// 如果Intent中有start数据
		initStartPoi();
		initDestPoi();
		initbacktoindex();

	}

	/**
	 * Overrides the start only when the intent carries a non-empty "start" extra; otherwise the
	 * current start is kept.
	 */
	private void initStartPoi() {
		// 如果Intent中有start数据
		String poistat = Misc.toString(getIntent().getStringExtra("start"));
		if (!Misc.isEmpty(poistat)) {
			m_TvStartpoi.setText(poistat);
			m_StrPosi = poistat;
			m_StartModel = new StationModel();
			m_StartModel.setName(m_StrPosi);
			m_StartModel.setSearch(m_StrPosi);
		}
	}

	/**
	 * Same as initStartPoi for the "dest" extra; with no extra the destination stays unset.
	 */
	private void initDestPoi() {
		// 如果Intent中有dest数据
		String poistat = Misc.toString(getIntent().getStringExtra("dest"));
		if (!Misc.isEmpty(poistat)) {
			m_TvDetspoi.setText(poistat);
			m_EndPosi = poistat;
			m_DestModel = new StationModel();
			m_DestModel.setName(m_EndPosi);
			m_DestModel.setSearch(m_EndPosi);
		}

	}

	@Override
	public void onClick(View v) {

		// The date picker receives both dates and whether the departure or the return date is
		// being edited.
		if (m_TvDeptDate == v || m_TvBackDate == v) {
			// 时间选择
			boolean isGo = m_TvDeptDate == v ? true : false;
			Intent intent = new Intent(this, DatePickActivity.class);
			intent.putExtra("fromclass", RouteActivity.class.getName());
			intent.putExtra("deptDate", m_DeptDate);
			intent.putExtra("hasTwo", m_HasTwo);
			intent.putExtra("backDate", m_BackDate);
			intent.putExtra("isgo", isGo);
			startActivtyFromParentForResult(intent, REQUEST_DATE);
		} else if (m_TvStartpoi == v) {
			// 出发地
			String sp = Misc.toString(m_TvStartpoi.getText());
			// The current-location label is cleared so the editor opens empty instead of showing
			// the label as input.
			if (MY_LOCATE_START.equals(sp)) {
				sp = "";
			}
			Intent intent = new Intent(this, PoiEditPageActivity.class);
			intent.putExtra("poi", Misc.toString(sp));
			intent.putExtra("is_start", true);
			startActivtyFromParentForResult(intent, REQUEST_STPOI);
		} else if (m_TvDetspoi == v) {
			String sp = Misc.toString(m_TvDetspoi.getText());
			if (MY_LOCATE_ARRIVED.equals(sp)) {
			}
			Intent intent = new Intent(this, PoiEditPageActivity.class);
			intent.putExtra("poi", Misc.toString(m_TvDetspoi.getText()));
			startActivtyFromParentForResult(intent, REQUEST_EDPOI);
		} else if (m_BtnSearch == v) {
			// 进入车票查询页面
			if (Misc.isEmpty(m_StrPosi)) {
				showmsg("给个出发地吧？");
			} else if (Misc.isEmpty(m_EndPosi)) {
				showmsg("给个目的地吧？");
			}
			else if (m_StrPosi.equals(m_EndPosi) || (m_StrPosi.equals(MY_LOCATE_START) && m_EndPosi.equals(MY_LOCATE_ARRIVED))) {
				showmsg("出发地、目的地相同");
			}
			else {
				// The models' search text is sent, not the displayed names; backDate stays null
				// for a one-way search.
				Intent intent = new Intent(this, RouteResultActivity.class);
				intent.putExtra("start", m_StartModel.getSearch());
				intent.putExtra("dest", m_DestModel.getSearch());
				intent.putExtra("goDate", m_DeptDate);
				intent.putExtra("backDate", m_BackDate);
				startActivity(intent);
			}

		} else if (m_ivScaner == v) {
			Intent it = new Intent(this, ScanActivity.class);
			startActivity(it);
		}

	}

	@Override
	public void dispatchNewIntent(Intent intent) {
		onNewIntent(intent);
	}

	/**
	 * Re-reading the extras lets a caller preset start and destination on a tab that already
	 * exists; the dates are left unchanged.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		initStartPoi();
		initDestPoi();
	}

	@Override
	public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
		onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Back moves the whole task to the background through the parent instead of finishing this
		// tab.
		getParent().moveTaskToBack(true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A null intent means the picker returned nothing, so every field keeps its value.
		if (data != null) {
			if (REQUEST_DATE == requestCode) {
				m_DeptDate = (Date) data.getSerializableExtra("deptDate");
				m_BackDate = (Date) data.getSerializableExtra("backDate");
				boolean istwocoach = false;
				// A null back date means one-way, so the return-date view is hidden; e.g. a result
				// with only deptDate shows a single date.
				if (null == m_BackDate) {
					istwocoach = false;
				} else {
					istwocoach = true;
				}
				m_TvBackDate.setVisibility(istwocoach ? View.VISIBLE : View.GONE);
				m_TvDeptDate.setText(PageHelp.getDateText(m_DeptDate, false));
				if (istwocoach) {
					m_TvBackDate.setText(PageHelp.getDateText(m_BackDate, false));
				}
			} else if (REQUEST_STPOI == requestCode) {
				String sSearching = (String) data.getSerializableExtra("posi");
				m_StartModel = new StationModel(sSearching);
				m_StrPosi = m_StartModel.getName();
				// Current-location choices are not added to the input history.
				if (!MY_LOCATE_START.equals(m_StartModel.getName())) {
					// 添加到历史记录中
					m_SystemService.addStartInputHistory(m_StartModel.getName());
				}
				m_TvStartpoi.setText(m_StrPosi);
			} else if (REQUEST_EDPOI == requestCode) {
				String dSearching = (String) data.getSerializableExtra("posi");
				m_DestModel = new StationModel(dSearching);
				if (!MY_LOCATE_ARRIVED.equals(m_DestModel.getName())) {
					m_SystemService.addDestInputHistory(m_DestModel.getName());
				}
				m_EndPosi = m_DestModel.getName();
				m_TvDetspoi.setText(m_EndPosi);
			}
		}
	}

	@Override
	public void disPatchOnBackPressed() {
		onBackPressed();
	}

	/**
	 * Swaps start and destination, mapping each current-location label to its counterpart: a start
	 * of MY_LOCATE_START becomes a destination of MY_LOCATE_ARRIVED and vice versa. The strings
	 * are re-read from the views, while the two models are exchanged as they are.
	 */
	private void exchangeStation() {
		final String temstation = Misc.toString(m_TvStartpoi.getText());
		String dest = Misc.toString(m_TvDetspoi.getText());
		m_TvStartpoi.setText(dest.equals(MY_LOCATE_ARRIVED) ? MY_LOCATE_START : dest);
		m_TvDetspoi.setText(temstation.equals(MY_LOCATE_START) ? MY_LOCATE_ARRIVED : temstation);
		m_StrPosi = Misc.toString(m_TvStartpoi.getText());
		m_EndPosi = Misc.toString(m_TvDetspoi.getText());

		StationModel sm = m_StartModel;
		m_StartModel = m_DestModel;
		m_DestModel = sm;

	}

	@Override
	public boolean onLongClick(View v) {
		// A long press on either place field swaps them and consumes the event, so no click
		// follows.
		if (m_TvStartpoi == v || m_TvDetspoi == v) {
			exchangeStation();
			return true;
		}
		return false;
	}

}
