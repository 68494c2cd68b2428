/*
 * Screen for searching route groups by keyword, with history, hot terms and live suggestions. Each
 * edit in the search field hands its text to a ProcessMatch background task. That task polls every
 * 300 ms, queries SnsService with the current location, and publishes results that are applied
 * only if they still match the field's text. History comes from m_SystemService. Hot terms load on
 * a plain thread and return through m_Handler. Opening another screen stops the matcher, and
 * onResume starts a fresh one.
 */
package com.norsato.chezhang.ui;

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
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.sns.RouteGroup;
import com.norsato.chezhang.sns.SnsService;
import com.norsato.gis.EarthPoint;
import com.norsato.gis.EarthPointExt;
import com.norsato.location.MyLocation;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.ActivityHelper;
import com.norsato.ui.app.ClearEditText;
import com.norsato.ui.app.FindLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索线圈
 */
public class SearchXianquanActivity extends FragmentBaseActivity implements
	View.OnClickListener, ClearEditText.onFocusChangeListener, ClearEditText.ClearDealingListener,
	AdapterView.OnItemClickListener, FindLocation.LocationListener {
    /**
     * Message code that loadHotSearch's worker thread posts to m_Handler with the hot-term list as
     * the message object.
     */
    private final int LOAD_HOT_SEARCH = 1;
    private View m_PositionModal;
    private boolean m_IsModalShowing;
    private ClearEditText m_EdText;
    private TextView m_Allgroups, m_Nativegroups;
    private Button m_BtnClear;
    private List<String>m_Historys;
    private ListView m_LvHistorys;
    private ListView m_LvThinks;
    private ImageButton m_BtnFinish;
    private LayoutInflater m_Inflater;
    private HistoryAdapter m_HistoryAdapter;
    private ThinkAdapter m_ThinkAdapter;
    private Animation fade_in;
    private ViewGroup m_VHotSearch;
    private TextView m_TvHotTitle;
    private SnsService m_SnsService;
    private ProcessMatch m_ProcessMatch;
    private EarthPoint m_EP;
    private String m_CurrSearching;
    private List<RouteGroup> m_Thinks;
    
    /**
     * Built on the activity's main thread without a looper argument, so handleMessage runs on the
     * UI thread, where the hot-term views may be changed.
     */
    private Handler m_Handler = new Handler() {

	@SuppressWarnings("unchecked")
	@Override
	public void handleMessage(Message msg) {
	    // The worker thread can finish after the screen is closing, so late results are dropped
	    // here rather than touching dead views.
	    if(isFinishing()||isDestroyed()){
	    	return;
	    }
	    switch (msg.what) {
		case LOAD_HOT_SEARCH:
		    if (msg.obj != null) {
			
			List<String> list = (List<String>) msg.obj;
			// Hot terms are loaded in onCreate and again on every onResume, so old views are
			// cleared first to avoid stacking duplicates.
			m_VHotSearch.removeAllViews();
			// At most five terms are shown; a list of eight shows its first five, in order.
			for (int i = 0; i < list.size()&&i<5; i++) {
			    TextView v = (TextView) m_Inflater
				    .inflate(R.layout.search_xianquan_hot_item, null);
			    final String name = list.get(i);
			    v.setText(Misc.toString(name));
			    v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
				    Intent intent = new Intent(SearchXianquanActivity.this,
					    GroupSearch.class);
				    // Stops the background poll while the next screen is in front; onResume starts
				    // a new matcher on return.
				    stopMatch();
				    intent.putExtra("object", name);
				    // Hot terms are always sent as names, while search() flags digit-only text as
				    // a number.
				    intent.putExtra("isXQNum", false);
				    startActivity(intent);
				}
			    });
			    m_VHotSearch.addView(v);
			}
		    }
		    break;
	    }
	};
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.search_xianquan);
	// Must be set before initViews, because initData calls loadHotSearch, whose thread uses
	// m_SnsService.
	m_SnsService = m_DataSource.getService(SnsService.class);
	m_HistoryAdapter = new HistoryAdapter();
	m_ThinkAdapter = new ThinkAdapter();
	m_Inflater = getLayoutInflater();
	m_Historys=new ArrayList<String>();
	m_Thinks = new ArrayList<RouteGroup>();
	// Adapters, inflater and lists are created first because initViews attaches the adapters and
	// initHistory calls setData on them.
	initViews();
	getpoi();
    }

    /**
     * 位置监听
     */
    @Override
    public void onfind(MyLocation location) {
	if (location != null) {
	    // m_EP stays null until a fix arrives, and searches started before that pass whatever it
	    // holds.
	    m_EP = EarthPointExt.valueOf(location.lon, location.lat,
		    (int) location.accuracy);
	}
    }

    @Override
    public void oncanceled() {
    }
    
    /**
     * 开始定位
     */
    private void getpoi(){
	FindLocation task = new FindLocation(this);
	task.setAccuracy(3000);
	task.setLoactionListener(this);
	task.find();
    }

    /**
     * 初始化UI
     */
    private void initViews() {
	m_PositionModal = findViewById(R.id.positionM);
	m_PositionModal.setOnClickListener(this);
	findViewById(R.id.btn_back).setOnClickListener(this);
	m_BtnFinish = (ImageButton) findViewById(R.id.btn_finish);
	m_BtnFinish.setOnClickListener(this);
	m_BtnFinish.setImageDrawable(getResources().getDrawable(R.drawable.style_btn_search));
	fade_in = AnimationUtils.loadAnimation(this, R.anim.fade_in);
	m_Allgroups = (TextView) findViewById(R.id.tv_allgroups);
	m_Nativegroups = (TextView) findViewById(R.id.tv_nativegroups);
	m_BtnClear = (Button) findViewById(R.id.btn_clearhistory);
	m_LvHistorys = (ListView) findViewById(R.id.lv_historys);
	m_VHotSearch = (ViewGroup) findViewById(R.id.v_hot_search);
	m_LvThinks = (ListView) findViewById(R.id.lv_thinkxianquan);
	m_BtnClear.setOnClickListener(this);
	m_LvThinks.setOnItemClickListener(this);
	m_LvThinks.setAdapter(m_ThinkAdapter);
	m_LvHistorys.setAdapter(m_HistoryAdapter);
	m_LvHistorys.setOnItemClickListener(this);
	m_Allgroups.setOnClickListener(this);
	m_Nativegroups.setOnClickListener(this);
	m_EdText = (ClearEditText) findViewById(R.id.et_dest);
	m_EdText.setOnFocusChangeListener(this);
	m_EdText.setClearDealing(this);
	m_TvHotTitle = (TextView) findViewById(R.id.tv_hotTitle);
	m_EdText.addTextChangedListener(new TextWatcher() {
	    public void onTextChanged(CharSequence arg0, int arg1, int arg2,
		    int arg3) {
	    }

	    public void beforeTextChanged(CharSequence arg0, int arg1,
		    int arg2, int arg3) {
	    }

	    public void afterTextChanged(Editable arg0) {
		m_CurrSearching = arg0.toString();
		// Starts the background matcher on the first edit, or when it was stopped. Later edits
		// only hand it the new keyword.
		if (m_ProcessMatch == null || m_ProcessMatch.stoped) {
		    m_ProcessMatch = new ProcessMatch();
		    m_ProcessMatch.execute();
		}
		// setkeyword overwrites any keyword not yet taken by the loop, so fast typing searches
		// only the latest text.
		m_ProcessMatch.setkeyword(m_CurrSearching);
	    }
	});
	initData();
    }

    /**
     * 初始化数据
     */
    private void initData() {
	initHistory();
	loadHotSearch();
    }

    private void initHistory() {
	// A null or empty history is replaced by a new empty list and the clear button is hidden.
	m_Historys =m_SystemService.getXianQuanHistory();
	if (m_Historys!=null&& m_Historys.size() > 0) {
	    m_HistoryAdapter.setData(m_Historys);
	    showView(m_BtnClear);
	} else {
	    m_Historys=new ArrayList<String>();
	    m_HistoryAdapter.setData(m_Historys);
	    hideView(m_BtnClear);
	}
	ActivityHelper.setListViewHeightBasedOnChildren(m_LvHistorys,0);
    }

    @Override
    protected void onResume() {
	super.onResume();
	hidePositionModal();
	initHistory();
	// Setting the text goes through the TextWatcher, which resets m_CurrSearching and can already
	// replace a stopped matcher, in which case the checks below find a running one.
	m_EdText.setText("");
	if(m_ProcessMatch==null){
	    m_ProcessMatch = new ProcessMatch();
	    m_ProcessMatch.execute();
	}else if(m_ProcessMatch.stoped){
	    m_ProcessMatch = new ProcessMatch();
	    m_ProcessMatch.start();
	    // An AsyncTask instance can be executed only once, so a stopped matcher is replaced by a
	    // new one instead of being restarted.
	    m_ProcessMatch.execute();
	    
	}
	loadHotSearch();
    }

    private void loadHotSearch() {
	new Thread(new Runnable() {
	    
	    @Override
	    public void run() {
		// Without a network no message is sent, so the hot area keeps the views it already has.
		if (hasNoNet()) {
		    return;
		}
		List<String> list = m_SnsService.loadHotSearch();
		// The service result may be null; the handler then leaves the hot area unchanged.
		Message msg = m_Handler.obtainMessage(LOAD_HOT_SEARCH, list);
		m_Handler.sendMessage(msg);
	    }
	}).start();
    }
    
    @Override
    protected void onDestroy() {
	super.onDestroy();
	stopMatch();
    }
    
    private void stopMatch(){
	if(m_ProcessMatch!=null){
	    m_ProcessMatch.stop();
	}
    }

    @Override
    public void onClick(View arg0) {
	int id = arg0.getId();
	// Most branches compare the clicked view with stored fields; the back button, which has no
	// field, is matched by id.
	if (m_BtnFinish == arg0) {
	    search();
	} else if (R.id.btn_back == id) {
	    super.onBackPressed();
	} else if (m_PositionModal == arg0) {
	    hidePositionModal();
	} else if (m_Nativegroups == arg0) {
	    Intent intent = new Intent(SearchXianquanActivity.this,
		    ActiveGroupActivity.class);
	    intent.putExtra("grouptype", "local");
	    startActivity(intent);
	    stopMatch();
	    onEventLog("CITY_XIANQUAN", null);
	} else if (m_Allgroups == arg0) {
	    Intent intent = new Intent(SearchXianquanActivity.this,
		    ActiveGroupActivity.class);
	    intent.putExtra("grouptype", "all");
	    startActivity(intent);
	    stopMatch();
	    onEventLog("ALL_XIANQUAN", null);
	} else if (m_BtnClear == arg0) {
	   // Reloading right after clearing swaps in an empty list and hides the clear button.
	   m_SystemService.clearXianQuanHistory();
	    initHistory();
	}
    }

    private void search() {
	String key = Misc.toString(m_EdText.getText());
	if (Misc.isEmpty(key)) {
	    m_EdText.shake("请输入搜索关键字");
	} else {
	    // A digit-only key is flagged as a number: "123" gives true, while "12a" and "12 3" give
	    // false.
	    goToSearch(key, key.matches("[0-9]+"));
	}
    }

    @Override
    public void onFocusChange(View arg0, boolean isFocus) {
	// Shows the overlay only when the field gains focus while the overlay is hidden, so repeated
	// focus events don't replay the fade-in.
	if (m_PositionModal.getVisibility() != View.VISIBLE && isFocus) {
	    m_IsModalShowing = true;
	    m_PositionModal.setVisibility(View.VISIBLE);
	    m_PositionModal.startAnimation(fade_in);
	}
    }
    
    @Override
    public void dealing() {
	hidePositionModal();
	m_Thinks = new ArrayList<RouteGroup>();
	m_ThinkAdapter.setData(m_Thinks);
    }

    @Override
    public void onBackPressed() {
        // While the overlay is open, back closes it and stops the matcher instead of leaving the
        // screen.
        if (m_IsModalShowing) {
    	    hidePositionModal();
    	    stopMatch();
    	} else {
    	    super.onBackPressed();
    	}
        
    }
    private void hidePositionModal() {
	Animation anim = AnimationUtils
		.loadAnimation(this, R.anim.fade_out);
	m_PositionModal.startAnimation(anim);
	// The fade-out is started, but the view is set to GONE in the same step.
	m_PositionModal.setVisibility(View.GONE);
	// Focus moves to the title so the field loses it; tapping the field later fires onFocusChange
	// again and reopens the overlay.
	m_TvHotTitle.setFocusable(true);
	m_TvHotTitle.setFocusableInTouchMode(true);
	m_TvHotTitle.requestFocus();
	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	imm.hideSoftInputFromWindow(m_EdText.getWindowToken(), 0);
	// Also called from onResume and the clear control, so m_IsModalShowing is reset here for every
	// path.
	m_IsModalShowing = false;
    }

	public void onItemClick(AdapterView<?> lv, View view, int position, long arg3) {
		if(m_LvHistorys==lv){
			String str =(String) ((Adapter)lv.getAdapter()).getItem(position);
			// The text change runs through the TextWatcher, so picking a history entry also queues
			// it for live suggestions.
			m_EdText.setText(str);
			m_EdText.getFocus();
			// Puts the cursor after the inserted text.
			m_EdText.setSelection(str.length());
		}else if(m_LvThinks==lv){
			RouteGroup gp=(RouteGroup)((Adapter)lv.getAdapter()).getItem(position);
			gp.markTimestamp();
			Intent intent = new Intent(this, XianquanActivity.class);
			intent.putExtra("object", gp.getPersistenceId().getId());
			stopMatch();
			startActivity(intent);
		}
		
	}

    private void goToSearch(String key, boolean isXQNum) {
	// Only explicit searches are recorded in history; hot-term taps and suggestion picks are not.
	m_SystemService.addXianQuanHistory(key);
	Intent intent = new Intent(SearchXianquanActivity.this,
		GroupSearch.class);
	intent.putExtra("object", key);
	intent.putExtra("isXQNum", isXQNum);
	startActivity(intent);
	stopMatch();
    }

    /**
     * Polling loop: it takes the pending keyword, skips empty ones and waits while there is no
     * network, then searches and publishes a Match. It ends once stoped is set.
     */
    private class ProcessMatch extends AsyncTask<Void, Match, Void> {
	boolean stoped;
	String keyword;
	@Override
	protected Void doInBackground(Void... params) {
	    while (!stoped) {
		String tmp;
		// Takes and clears the keyword under the same lock as setkeyword, so each keyword is
		// searched at most once and a newer one replaces an older one.
		synchronized (this) {
		    tmp=keyword;
		    keyword = null;
		}
		if (!Misc.isEmpty(tmp)) {
		    if (hasNoNet()) {
			SystemClock.sleep(300);
			continue;
		    }
		    
		    m_Thinks = m_SnsService.searchChiefRoutes(-1,
			    getLocation(m_EP), tmp);
		    publishProgress(new Match(tmp, m_Thinks));
		    // Checked after the network call, so a stop during a request ends the loop without
		    // another poll.
		    if (stoped) { // 准备休息
			break;
		    }
		} else {
		    SystemClock.sleep(300);
		}
	    }
	    return null;
	}
	
	synchronized void setkeyword(String text){
	    keyword=text;
	}
	void stop(){
	    stoped=true;
	}
	void start(){
	    stoped=false;
	}

	@Override
	protected void onProgressUpdate(Match... params) {
	    Match m = params[0];
	    if (!isDestroyed()) {
		// Discards stale results: after typing "ab" and then "abc", a late result for "ab" no
		// longer equals m_CurrSearching and is ignored.
		if (!m.key.equals(m_CurrSearching))
		    return;
		if (m.list != null) {
		    m_ThinkAdapter.setData(m.list);
		}
	    }
	}
    }

    /**
     * Pairs the keyword that was searched with its results, so onProgressUpdate can tell stale
     * replies apart.
     */
    private class Match {
	final String key;
	final List<RouteGroup> list;

	public Match(String key, List<RouteGroup> list) {
	    this.key = key;
	    this.list = list;
	}
    }
    
    private class HistoryAdapter extends BaseAdapter{
	private List<String>list;
	private LayoutInflater inflater;
	
	public HistoryAdapter(){
	    list=new ArrayList<String>(5);
	    inflater=getLayoutInflater();
	}
	
	/**
	 * A null list is ignored and the previous rows stay; a non-null list is kept by reference.
	 */
	public void setData(List<String>ls){
	    if(ls!=null){
		list=ls;
		notifyDataSetChanged();
	    }
	}
	
	public int getCount() {
	    return list.size();
	}
	
	public String getItem(int position) {
	    return list.get(position);
	}
	
	public long getItemId(int position) {
	    return position;
	}
	
	public View getView(int position, View cv, ViewGroup arg2) {
	    String his=list.get(position);
	    Holder hd;
	    // The holder is created once per inflated row and reused through the view tag on recycled
	    // rows.
	    if(cv==null){
		hd=new Holder();
		cv=inflater.inflate(R.layout.search_xianquan_history_item, null);
		hd.name=(TextView)cv.findViewById(R.id.tv_name);
		cv.setTag(hd);
	    }else{
		hd=(Holder)cv.getTag();
	    }
	    hd.name.setText(his);
	    return cv;
	}
	private class Holder{
	    TextView name;
	}
	
    }
    
    private class ThinkAdapter extends BaseAdapter{
	
	private List<RouteGroup> list;
	private LayoutInflater inflater;
	
	public ThinkAdapter(){
	    list=new ArrayList<RouteGroup>(5);
	    inflater=getLayoutInflater();
	}
	    
	@Override
	public int getCount() {
	    return list.size();
	}

	@Override
	public RouteGroup getItem(int position) {
	    return list.get(position);
	}

	@Override
	public long getItemId(int position) {
	    return position;
	}
	
	public void setData(List<RouteGroup> ls){
	    if(ls!=null){
		list=ls;
		notifyDataSetChanged();
	    }
	}

	@Override
	public View getView(int position, View cv, ViewGroup arg2) {
	    RouteGroup rg=list.get(position);
	    Holder hd;
	    if(cv==null){
		hd=new Holder();
		cv=inflater.inflate(R.layout.search_xianquan_think_item, null);
		hd.name=(TextView)cv.findViewById(R.id.tv_name);
		hd.num=(TextView)cv.findViewById(R.id.tv_num);
		cv.setTag(hd);
	    }else{
		hd=(Holder)cv.getTag();
	    }
	    
	    hd.name.setText(Misc.toString(rg.getName()));
	    // With 12 fans and 30 contribution, the row reads "12线粉  |  30贡献值".
	    hd.num.setText(rg.getFansAmount()+"线粉  |  "+rg.getContribute()+"贡献值");
	    return cv;
	}
	
	private class Holder{
	    TextView name;
	    TextView num;
	}

    }
}
