/*
 * Lets the user choose a start or destination place, either by typing or by picking from an
 * indexed list. Each edit hands the text to one long-running ProcessMatch task, which queries
 * station matches in the background and shows the latest result in the expandable match list. The
 * indexed list combines nearby entries, input history, hot cities and cities ordered by pinyin,
 * with a side bar for jumping between sections. On creation a location lookup runs; once a
 * location is found, a worker thread fetches nearby stations, and m_Handler swaps the loading
 * placeholder row for the first station found. Every choice ends in finishEdit, which packs a
 * StationModel into an Intent for setResults, while hot cities are cached in shared preferences
 * with a timestamp.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.R;
import com.norsato.chezhang.traffic.MatchGroup;
import com.norsato.chezhang.traffic.PortStation;
import com.norsato.chezhang.traffic.StationModel;
import com.norsato.chezhang.traffic.TrafficService;
import com.norsato.gis.EarthPointExt;
import com.norsato.gis.GisMap;
import com.norsato.location.MyLocation;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.ClearEditText;
import com.norsato.ui.app.FindLocation;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.myview.sortlist.CharacterParser;
import com.norsato.ui.myview.sortlist.PinyinComparator;
import com.norsato.ui.myview.sortlist.SideBar;
import com.norsato.ui.myview.sortlist.SortAdapter;
import com.norsato.ui.myview.sortlist.SortModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 输入出发地或目的地信息的页面
 * 
 */
public class PoiEditPageActivity extends FragmentBaseActivity implements
				View.OnClickListener, ClearEditText.onFocusChangeListener,
				ClearEditText.ClearDealingListener, FindLocation.LocationListener,
				ExpandableListView.OnChildClickListener, AdapterView.OnItemClickListener {
	/**
	 * Overlay shown while editing; onFocusChange and onClick show it, hidePositionModal hides it,
	 * and m_IsModalShowing records that state for back handling.
	 */
	private View m_PositionModal;
	private TrafficService m_TrafficService;
	private ClearEditText m_EdStation;
	private LayoutInflater m_Inflater;
	private ExpandableListView m_Matchlist;
	private ProcessMatch m_ProcessMatch;
	private MatchAdapter m_MatchAdpater;
	/**
	 * Latest text of the edit field; onProgressUpdate applies a result only when its key equals
	 * this value, so replies to older keywords are dropped.
	 */
	private String m_CurrSearching;
	private ListView m_LvCity;
	@SuppressWarnings("unused")
	private TextView m_Dialog;
	@SuppressWarnings("unused")
	private ImageButton m_ImageDialog;
	/**
	 * Preference keys for the cached hot-city JSON text and the time it was stored, in
	 * milliseconds.
	 */
	public static final String HOT_CITY_JSON = "hot_city_json";
	public static final String LOAD_HOT_CITY_TIME = "load_hot_city_time";
	private SortAdapter m_Adapter;
	private SideBar m_SideBar;
	private List<SortModel> m_SourceList;
	private CharacterParser m_CharacterParser;
	private PinyinComparator m_PinyinComparator;
	private ImageButton m_BtnFinish;
	/**
	 * Written by the worker thread in StartThread and read on the main thread in m_Handler after
	 * message 1 arrives; only its first element is used.
	 */
	private List<PortStation> m_LocateStations;
	/**
	 * Section markers serve both as sort letters of rows and as side-bar entries, so
	 * sortItemSelected and ProcessLoadHotCity compare against these exact strings.
	 */
	private String STRING_MARK_NEAR = "附近";
	private String STRING_MARK_HIS = "历史";
	private String STRING_MARK_HIT = "热门";
	/**
	 * Labels of the three nearby rows; rows are recognised by comparing their names with these
	 * labels, so changing a label changes which branch a click takes.
	 */
	private String STRING_TAG_MYLOACTE_START = "从当前位置出发";
	private String STRING_TAG_MYLOACTE_DEST = "到达当前位置";
	private String STRING_TAG_STATION = "正在读取附近站点";
	private String STRING_TAG_ALL_STATION = "查看附近全部站点";
	/**
	 * Set by filledData and read by initViews right after it, so filledData must run first.
	 */
	private boolean needLoadHotCity = false;
	/**
	 * Tells ProcessLoadHotCity whether a history entry sits in the side bar, which moves the hot
	 * marker's insertion index from 1 to 2.
	 */
	private boolean hasHisData = false;
	private Animation fade_in;
	private String m_EditPosi;
	/**
	 * Stays null until onfind runs; while it is null, the all-stations row does nothing.
	 */
	private EarthPointExt m_Ep;
	private Thread m_Thread;
	/**
	 * Read from the "is_start" extra; it selects the start or destination labels, history list,
	 * hint and the location constant passed to finishEdit.
	 */
	private boolean m_IsStart;
	/**
	 * Created once on the first finishEdit and then reused, with its name and search values
	 * overwritten on each call.
	 */
	private StationModel m_CurrSearchingModel;
	private boolean m_IsModalShowing;

	/**
	 * Runs on the thread that created the activity; StartThread posts message 1 only after a
	 * non-empty station list was stored in m_LocateStations.
	 */
	private Handler m_Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				PortStation ps = m_LocateStations.get(0);
				for (SortModel sm : m_SourceList) {
					// A row must carry both the loading flag and the placeholder label; after the
					// first replacement neither holds, so later messages leave the list unchanged.
					if (sm.getLoading()
									&& STRING_TAG_STATION.equals(sm.getName())) {
						sm.setLoading(false);
						sm.setName(ps.getName());
						// A new adapter is built over the same list instead of notifying the old
						// one, and the method returns after the first matching row.
						m_Adapter = new SortAdapter(
										PoiEditPageActivity.this,
										m_SourceList);
						m_LvCity.setAdapter(m_Adapter);
						return;
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poi_edit_page_test);

		m_Inflater = getLayoutInflater();
		m_Matchlist = (ExpandableListView) findViewById(R.id.lv_thinkstartposi);
		m_Matchlist.setGroupIndicator(null);
		m_MatchAdpater = new MatchAdapter();
		m_Matchlist.setAdapter(m_MatchAdpater);

		m_PositionModal = findViewById(R.id.positionM);
		m_PositionModal.setOnClickListener(this);
		m_Matchlist.setOnChildClickListener(this);
		m_TrafficService = m_DataSource.getService(TrafficService.class);
		findViewById(R.id.btn_back).setOnClickListener(this);
		m_BtnFinish = (ImageButton) findViewById(R.id.btn_finish);
		m_BtnFinish.setOnClickListener(this);
		m_BtnFinish.setImageDrawable(getResources().getDrawable(
						R.drawable.style_btn_commit));
		// Read before initViews because filledData uses it for the history list and the first
		// nearby label.
		m_IsStart = getIntent().getBooleanExtra("is_start", false);
		initViews();

		fade_in = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		m_EdStation = (ClearEditText) findViewById(R.id.et_dest);
		m_EdStation.setOnFocusChangeListener(this);
		// The watcher is attached only after this, so prefilled text does not start a match
		// search.
		String poi = Misc.toString(getIntent().getStringExtra("poi"));
		if (!Misc.isEmpty(poi)) {
			m_EdStation.setText(poi);
		}
		m_EdStation.setHint("输入" + (m_IsStart ? "出发" : "目的") + "地 ，如 广州 东站");
		m_EdStation.setClearDealing(this);
		m_EdStation.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// ProcessMatch is created lazily on the first edit and then kept for the
				// activity's life; each later edit only replaces its pending keyword, so fast
				// typing collapses into the newest text.
				m_CurrSearching = s.toString();
				if (m_ProcessMatch == null) {
					m_ProcessMatch = new ProcessMatch();
					m_ProcessMatch.execute();
				}
				m_ProcessMatch.setkeyword(m_CurrSearching);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
							int count) {

			}
		});
		// The location lookup starts last, after the list and its placeholder row already exist
		// for m_Handler to update.
		getpoi();
	}

	private void initViews() {
		m_CharacterParser = CharacterParser.getInstance();
		m_PinyinComparator = new PinyinComparator();

		m_SideBar = (SideBar) findViewById(R.id.sidrbar);
		m_Dialog = (TextView) findViewById(R.id.dialog);
		m_ImageDialog = (ImageButton) findViewById(R.id.image_dialog);
		m_SideBar.setTextView(m_Dialog);
		m_SideBar.setImageDialog(m_ImageDialog);
		m_SideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// Uses the first character of the touched entry; for the Chinese section markers
				// this is their first Chinese character, and -1 means no row has that section.
				int position = m_Adapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					m_LvCity.setSelection(position);
				}

			}
		});

		m_LvCity = (ListView) findViewById(R.id.lv_citys);
		m_LvCity.setVerticalScrollBarEnabled(false);
		m_LvCity.setOnItemClickListener(this);

		// filledData also fills the side bar and sets needLoadHotCity, which the check below
		// depends on.
		m_SourceList = filledData();

		m_Adapter = new SortAdapter(this, m_SourceList);
		m_LvCity.setAdapter(m_Adapter);
		// A network load runs only when the cached hot-city data is missing or stale.
		if (needLoadHotCity) {
			new ProcessLoadHotCity(this).execute();
		}
	}

	/**
	 * 为ListView填充数据
	 * 
	 * @return
	 */
	@SuppressWarnings("unused")
	private List<SortModel> filledData() {
		// City rows are added first, then cached hot cities, history and nearby rows. Side-bar
		// entries are distinct first characters sorted alphabetically, with markers prepended so
		// the order becomes nearby, history, hot, letters; e.g. [B, A] with history and hot gives
		// [附近, 历史, 热门, A, B].
		List<SortModel> sortList = new ArrayList<SortModel>();
		List<String> alphas = new ArrayList<String>(28);
		List<GisMap> citys = m_SystemService.getCitys();
		for (int i = 0; i < citys.size(); i++) {
			SortModel sortModel = new SortModel();
			GisMap gm = citys.get(i);
			if (gm != null) {
				sortModel.setName(gm.getName());
				// 汉字转换成拼音
				String pinyin;
				if (Misc.isEmpty(gm.getPinyin())) {
					pinyin = m_CharacterParser.getSelling(gm.getName());// 无拼音数据时自动转换
				} else {
					pinyin = gm.getPinyin();
				}
				// alphas records each distinct first character as written, while a row whose first
				// character is not A–Z gets the sort letter "#".
				String sortString = pinyin.substring(0, 1).toUpperCase();
				if (-1 == alphas.indexOf(sortString)) {
					alphas.add(sortString);
				}
				if (sortString.matches("[A-Z]")) {
					sortModel.setSortLetters(sortString.toUpperCase());
				} else {
					sortModel.setSortLetters("#");
				}
				sortList.add(sortModel);
			}
		}
		// 不重复的首字母按字母排序，之后在前面插入热门、附近、历史标签
		Collections.sort(alphas, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o1.compareToIgnoreCase(o2);
			}
		});
		
		// 热门城市：本地缓存超过一天或为空时需联网加载，否则使用本地
		Long lastLoadTime = m_Sp.getLong(LOAD_HOT_CITY_TIME,
						System.currentTimeMillis());
		String jsonstr = m_Sp.getString(HOT_CITY_JSON, "");
		if ((System.currentTimeMillis() - lastLoadTime > 24 * 60 * 60 * 1000)
						|| Misc.isEmpty(jsonstr)) {
			needLoadHotCity = true;
		} else {
			needLoadHotCity = false;
			try {
				JSONArray data = new JSONArray(jsonstr);
				for (int i = 0; i < data.length(); i++) {
					JSONObject temp = (JSONObject) data.get(i);
					SortModel sortModel = new SortModel();
					sortModel.setName(temp.getString("name"));
					// A "new" value of 1 sets the row's new-city flag; any other value leaves it
					// unset.
					if (1 == temp.getInt("new")) {
						sortModel.setShowNewCity(true);
					}
					sortModel.setSortLetters(STRING_MARK_HIT);
					sortList.add(sortModel);
				}
				// The hot marker enters the side bar only when at least one cached city was added.
				if (data.length() > 0) {
					alphas.add(0, STRING_MARK_HIT);
				}
			} catch (JSONException e) {
				// A parse failure is only logged; needLoadHotCity stays false, so no network load
				// happens this time.
				BuyApplication._Logger.error("热门城市JSON数据出错，" + e.getMessage());
			}
		}
		// 添加历史记录
		List<String> his = m_SystemService.getInputHistory(m_IsStart);
		if (his.size() > 0) {
			alphas.add(0, STRING_MARK_HIS);
			for (int i = 0; i < his.size(); i++) {
				SortModel sortModel = new SortModel();
				sortModel.setName(his.get(i));
				sortModel.setSortLetters(STRING_MARK_HIS);
				sortList.add(sortModel);
			}
			// 热门DATA 插入的位置在历史末
			hasHisData = true;
		} else {
			hasHisData = false;
		}

		// The second entry is the loading placeholder that m_Handler later renames to a station.
		String[] local = new String[] {
						m_IsStart ? STRING_TAG_MYLOACTE_START
										: STRING_TAG_MYLOACTE_DEST,
						STRING_TAG_STATION, STRING_TAG_ALL_STATION };
		for (int i = 0; i < local.length; i++) {
			SortModel sortModel = new SortModel();
			sortModel.setName(local[i]);
			if (1 == i) {
				sortModel.setLoading(true);
			}
			sortModel.setSortLetters(STRING_MARK_NEAR);
			sortList.add(sortModel);
		}
		// 添加附近
		alphas.add(0, STRING_MARK_NEAR);
		// 标签栏
		String[] barData = alphas.toArray(new String[alphas.size()]);
		m_SideBar.setBarDatas(barData);
		// 排序
		Collections.sort(sortList, m_PinyinComparator);
		return sortList;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Typed text serves as both display name and search value; empty text shakes the field
		// with a prompt instead.
		if (m_BtnFinish == v) {
			m_EditPosi = m_EdStation.getEditableText().toString();
			if (Misc.isEmpty(m_EditPosi)) {
				String s = m_IsStart ? "请输入出发地" : "请输入目的地";
				m_EdStation.shake(s);
			} else {
				finishEdit(m_EditPosi, m_EditPosi);
			}
		} else if (m_PositionModal == v) {
			hidePositionModal();
		} else if (m_EdStation == v) {
			if (m_PositionModal.getVisibility() != View.VISIBLE) {
				m_PositionModal.setVisibility(View.VISIBLE);
				Animation anim = AnimationUtils.loadAnimation(this,
								R.anim.fade_in);
				m_PositionModal.startAnimation(anim);
			}
		} else if (id == R.id.btn_back) {
			// Calls the superclass directly, so the overlay is not hidden first as it is in the
			// overridden onBackPressed.
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only sets the stop flag; the background loop sees it after its current sleep or query.
		if (m_ProcessMatch != null) {
			m_ProcessMatch.stop();
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Shows the overlay on gaining focus only; losing focus never hides it.
		if (m_PositionModal.getVisibility() != View.VISIBLE) {
			if (hasFocus == true) {
				m_IsModalShowing = true;
				m_PositionModal.setVisibility(View.VISIBLE);
				m_PositionModal.startAnimation(fade_in);
			}
		}
	}

	private void sortItemSelected(SortModel sm) {
		// History rows finish at once; nearby rows branch by label; hot and city rows only fill
		// the field.
		if (STRING_MARK_HIS.equals(sm.getSortLetters())) {
			finishEdit(sm.getName(), sm.getName());
		} else if (STRING_MARK_NEAR.equals(sm.getSortLetters())) {
			if (STRING_TAG_MYLOACTE_START.equals(sm.getName())
							|| STRING_TAG_MYLOACTE_DEST.equals(sm.getName())) {
				// The current-location rows pass RouteActivity constants as both name and search
				// value rather than coordinates.
				if (m_IsStart) {
					finishEdit(RouteActivity.MY_LOCATE_START,
									RouteActivity.MY_LOCATE_START);
				} else {
					finishEdit(RouteActivity.MY_LOCATE_ARRIVED,
									RouteActivity.MY_LOCATE_ARRIVED);
				}
			} else if (STRING_TAG_ALL_STATION.equals(sm.getName())) {
				Intent intent = new Intent(this, CommonPoiMapActivity.class);
				// Without a found location the tap does nothing.
				if (null != m_Ep) {
					intent.putExtra("earthpoint", m_Ep.toString());
					intent.putExtra("is_start", m_IsStart);
					showAnimationEnter();
					startActivity(intent);
				}
			} else if (STRING_TAG_STATION.equals(sm.getName())) {
				// 正在读取附近站点，暂此无意义
			} else {
				// Reached by the placeholder row after m_Handler renamed it to a station name.
				finishEdit(sm.getName(), sm.getName());
			}
		} else {
			// Hot-city and letter rows carry city names; selectedCity puts the name in the field,
			// which starts a match search through the watcher.
			String city = sm.getName();
			selectedCity(city);
		}
	}
	
	private void selectedCity(String city) {
		m_EdStation.setText(city);
		// 获取焦点
		m_EdStation.getFocus();
		// 光标
		m_EdStation.setSelection(city.length());
	}

	private void hidePositionModal() {
		m_IsModalShowing = false;
		// The fade-out starts before the view is set to GONE.
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		m_PositionModal.startAnimation(anim);
		m_PositionModal.setVisibility(View.GONE);
		// 收起键盘
		m_BtnFinish.setFocusable(true);
		m_BtnFinish.setFocusableInTouchMode(true);
		m_BtnFinish.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(m_EdStation.getWindowToken(), 0);
	}

	@Override
	public void dealing() {
		// Called through ClearDealingListener, which this activity registered on the field in
		// onCreate.
		hidePositionModal();
	}

	public void finishEdit(String name, String id) {
		// name is the displayed text and id the search key; the model travels as its toString text
		// in the "posi" extra.
		Intent data = new Intent(this, RouteActivity.class);
		if (m_CurrSearchingModel == null) {
			m_CurrSearchingModel = new StationModel();
		}
		m_CurrSearchingModel.setName(name);
		m_CurrSearchingModel.setSearch(id);
		data.putExtra("posi", m_CurrSearchingModel.toString());
		setResults(Activity.RESULT_OK, data);
	}

	private void getpoi() {
		// With no network the lookup never starts, so the placeholder row keeps its loading label.
		if (!hasNoNet()) {
			FindLocation task = new FindLocation(this);
			task.setAccuracy(5000);
			task.setLoactionListener(this);
			task.find();
		}
	}

	private void StartThread(final String ep) {
		// Each call starts a new thread; its result reaches the UI only via message 1 to
		// m_Handler.
		m_Thread = new Thread(new Runnable() {
			@Override
			public void run() {
				m_LocateStations = m_TrafficService.locateStations(ep);

				if (null != m_LocateStations && m_LocateStations.size() > 0) {
					Message msg = m_Handler.obtainMessage();
					msg.what = 1;
					m_Handler.sendMessage(msg);
				}
			}
		});
		m_Thread.start();
	}

	@Override
	public void onfind(MyLocation location) {
		if (null != location) {
			// The accuracy is truncated to an int before building the point.
			m_Ep = EarthPointExt.valueOf(location.lon, location.lat,
							(int) location.accuracy);
			StartThread(m_Ep.toString());
		}
	}

	@Override
	public void oncanceled() {

	}

	private class MatchAdapter extends BaseExpandableListAdapter {
		/**
		 * Starts as an empty list, so the match list shows nothing until the first result arrives.
		 */
		List<MatchGroup> list = Collections.emptyList();

		public void setData(List<MatchGroup> list) {
			// A null list is ignored, keeping the previous results; every group is expanded each
			// time data is set.
			if (list != null) {
				this.list = list;
				for (int i = 0; i < list.size(); ++i) {
					m_Matchlist.expandGroup(i);
				}
				notifyDataSetChanged();
			}
		}

		@Override
		public PortStation getChild(int groupPosition, int childPosition) {
			return (PortStation) getGroup(groupPosition).getStations().get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Every child reports id 0, consistent with hasStableIds returning false.
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
						boolean isLastChild, View cv, ViewGroup parent) {
			ChildHolder hd;
			// A recycled view is reused only when its tag is a ChildHolder; otherwise a new row is
			// inflated and tagged.
			if (cv == null || cv.getTag() == null
							|| !(cv.getTag() instanceof ChildHolder)) {
				cv = m_Inflater.inflate(R.layout.poimatch_item, null);
				hd = new ChildHolder(cv);
				cv.setTag(hd);
			} else {
				hd = (ChildHolder) cv.getTag();
			}
			hd.update(groupPosition, childPosition, isLastChild);
			return cv;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return getGroup(groupPosition).getStations().size();
		}

		@Override
		public MatchGroup getGroup(int groupPosition) {
			return list.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return list.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
						View cv, ViewGroup parent) {
			GroupHolder hd;
			if (cv == null || cv.getTag() == null
							|| !(cv.getTag() instanceof GroupHolder)) {
				cv = m_Inflater.inflate(R.layout.poimatch_groupbar, null);
				hd = new GroupHolder(cv);
				cv.setTag(hd);
			} else {
				hd = (GroupHolder) cv.getTag();
			}
			hd.update(groupPosition, isExpanded);
			return cv;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Holds the views of one group row, located once when the row is inflated.
		 */
		private class GroupHolder {
			TextView name;
			ImageView icon;
			View group;
			View v;

			public GroupHolder(View cv) {
				v = cv;
				name = (TextView) v.findViewById(R.id.tv_name);
				icon = (ImageView) v.findViewById(R.id.iv_icon);
				group = v.findViewById(R.id.v_group);
			}

			public void update(int groupPosition, boolean isExpanded) {
				name.setText(getGroup(groupPosition).getGroupName());
				icon.setImageResource(isExpanded ? R.drawable.bg_slideup
								: R.drawable.bg_slidedown);
				// 如果是“其他站点”组 则不要显示分组栏
				boolean needhide = "其他站点".equals(getGroup(groupPosition)
								.getGroupName());
				// For the group named "其他站点" the header is hidden, but its children still show
				// because setData expands every group.
				group.setVisibility(needhide ? View.GONE : View.VISIBLE);

			}
		}

		private class ChildHolder {
			TextView name;
			TextView address;
			View line;
			View v;

			public ChildHolder(View cv) {
				v = cv;
				name = (TextView) v.findViewById(R.id.tv_name);
				address = (TextView) v.findViewById(R.id.tv_address);
				line = (View) v.findViewById(R.id.v_line);
			}

			public void update(int groupPosition, int childPosition,
							boolean isLastChild) {
				PortStation ps = getChild(groupPosition, childPosition);
				name.setText(ps.getName());
				address.setText(ps.getAddress());
				address.setVisibility(Misc.isEmpty(ps.getAddress()) ? View.GONE
								: View.VISIBLE);
				// “其他站点”组的分割线不缩进
				boolean needhide = "其他站点".equals(getGroup(groupPosition)
								.getGroupName());
				// 分割线设置位置
				LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) line
								.getLayoutParams();
				// Children of that group get a divider margin of 0 dip, others 15 dip, converted
				// to pixels with the current metrics.
				ll.leftMargin = PageHelp.dip2px(getMetrics(), needhide ? 0 : 15);
				line.setLayoutParams(ll);
			}
		}
	}

	/**
	 * Pairs a keyword with its results, so onProgressUpdate can tell whether a reply still matches
	 * the field.
	 */
	private class Match {
		public Match(String key, List<MatchGroup> list) {
			this.key = key;
			this.list = list;
		}

		final String key;
		final List<MatchGroup> list;
	}

	/**
	 * A single loop serves all searches: each pass takes and clears the pending keyword under the
	 * lock, so each keyword is queried at most once, and an empty keyword or missing network waits
	 * 300 ms before checking again.
	 */
	private class ProcessMatch extends AsyncTask<Void, Match, Void> {
		String keyword;
		boolean stoped;

		@Override
		protected Void doInBackground(Void... params) {
			while (!stoped) {
				String keyword;
				synchronized (this) {
					keyword = this.keyword;
					this.keyword = null;
				}
				if (Misc.isEmpty(keyword) || hasNoNet()) {// 下一轮
					SystemClock.sleep(300);
					continue;
				}
				List<MatchGroup> result = m_TrafficService
								.matchStationGroup(keyword);
				// publishProgress hands the result to onProgressUpdate on the main thread.
				publishProgress(new Match(keyword, result));
				if (stoped) {
					break;
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Match... values) {
			Match obj = values[0];
			// Results are dropped once the activity is destroyed, when the field text has changed
			// since, or when the query returned null.
			if (!isDestroyed() && obj.key.equals(m_CurrSearching)
							&& obj.list != null) {
				m_MatchAdpater.setData(obj.list);
			}
		}

		synchronized void setkeyword(String keyword) {
			this.keyword = keyword;
		}

		void stop() {
			stoped = true;
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
		// The city is put in front unless it is empty or equals the station name; e.g. city "广州"
		// and name "东站" give "广州 东站", while name "广州" gives just "广州". The remote id becomes the
		// search value.
		PortStation poi = m_MatchAdpater.getChild(groupPosition, childPosition);
		String name;
		if (!Misc.isEmpty(poi.getCity())
						&& !poi.getName().equals(poi.getCity())) {
			name = poi.getCity() + " ";
		} else {
			name = "";
		}
		name += poi.getName();
		finishEdit(name, poi.getRemoteId());
		return true;
	}

	// 城市列表的点击事件
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
		// Only rows of the city list are handled; the match list uses onChildClick.
		if (parent == m_LvCity) {
			SortModel sm = (SortModel) m_Adapter.getItem(position);
			sortItemSelected(sm);
		}
	}

	// 热门城市
	private class ProcessLoadHotCity extends
					AbstractAsyncTask<String, Boolean> {
		/**
		 * The Boolean result is true exactly when the service returned non-empty JSON text.
		 */
		String jsondata;

		public ProcessLoadHotCity(Activity activity) {
			super(activity);
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			jsondata = m_SystemService.getHotCityJson();
			if (Misc.isEmpty(jsondata)) {
				return false;
			} else {
				return true;
			}
		}

		@Override
		protected void onSuccess() {
			// 将热门数据插入正确位置----在A的位置
			if (null != m_SourceList && !Misc.isEmpty(jsondata)) {
				// Finds the first row whose sort letter starts with 'A'; if none does, index stays
				// 0. The rows are sorted afterwards, so their insertion order does not matter.
				int index = 0;
				for (int i = 0; i < m_SourceList.size(); i++) {
					String sortStr = m_SourceList.get(i).getSortLetters();
					if (sortStr.toUpperCase().charAt(0) == 'A') {
						index = i;
						break;
					}
				}
				try {
					JSONArray data = new JSONArray(jsondata);
					for (int i = 0; i < data.length(); i++) {
						JSONObject temp = (JSONObject) data.get(i);
						SortModel sortModel = new SortModel();
						sortModel.setName(temp.getString("name"));
						if (1 == temp.getInt("new")) {
							sortModel.setShowNewCity(true);
						}
						sortModel.setSortLetters(STRING_MARK_HIT);
						m_SourceList.add(index, sortModel);
					}
					// 重载数据
					List<String> alphas = new ArrayList<String>();
					alphas.addAll(Arrays.asList(m_SideBar.getBarDatas()));
					// Nearby is always first in the side bar and history second when present, so
					// hot goes at index 2 with history and at 1 without; e.g. [附近, 历史, A] becomes
					// [附近, 历史, 热门, A].
					if (data.length() > 0) {
						// 添加热门
						if (hasHisData) {
							alphas.add(2, STRING_MARK_HIT);
						} else {
							alphas.add(1, STRING_MARK_HIT);
						}
						// 标签栏
						String[] barData = alphas
										.toArray(new String[alphas.size()]);
						m_SideBar.setBarDatas(barData);
						// 排序
						Collections.sort(m_SourceList, m_PinyinComparator);
						m_Adapter = new SortAdapter(PoiEditPageActivity.this,
										m_SourceList);
						m_LvCity.setAdapter(m_Adapter);

						// 本地存储
						m_Sp.edit().putString(HOT_CITY_JSON, jsondata)
										.commit();
						m_Sp.edit()
										.putLong(LOAD_HOT_CITY_TIME,
														System.currentTimeMillis())
										.commit();
					}
				} catch (JSONException e) {
					BuyApplication._Logger.error("远程加载的热门城市JSON数据出错，"
									+ e.getMessage());
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the overlay first; only a second press leaves the page.
		if (m_IsModalShowing) {
			hidePositionModal();
		} else {
			super.onBackPressed();
		}
	}
}
