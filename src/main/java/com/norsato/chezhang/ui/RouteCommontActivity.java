/*
 * Screen for reviewing a bus route or coach trip. needExit loads the Route or Coach named in the
 * intent and finds or creates its saved CommentParams, which holds all review state. A two-page
 * ViewPager shows the text page and the score/tag page. Start and arrival sign-ins go through a
 * location lookup (getpoi, then onfind, then ProcessSign) that records the sign state in
 * CommentParams and a preference flag. Commit needs both sign-ins, text and a score, and then runs
 * ProcessComment. On back press or after a successful send, onleavePage saves the draft and
 * updates the matching ConsultTalk message entry.
 */
package com.norsato.chezhang.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.R;
import com.norsato.chezhang.sns.SnsService;
import com.norsato.chezhang.sns.message.ConsultTalk;
import com.norsato.chezhang.sns.params.CommentParams;
import com.norsato.chezhang.system.Awoker;
import com.norsato.chezhang.ticket.Coach;
import com.norsato.chezhang.traffic.Route;
import com.norsato.gis.EarthPointExt;
import com.norsato.location.MyLocation;
import com.norsato.tern.Persistent;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.ClearEditText;
import com.norsato.ui.app.FindLocation;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.myview.AlertDialog;
import com.norsato.ui.myview.RatingView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class RouteCommontActivity extends FragmentBaseActivity implements TextWatcher, FindLocation.LocationListener, RatingView.OnRatingChangedListener ,View.OnClickListener,AdapterView.OnItemClickListener{

	/**
	 * Preference key that ProcessSign sets to true after a successful start sign-in and back to
	 * false after arrival. While it is true, a new start sign-in first asks whether to abandon
	 * that earlier review.
	 */
	private static final String HAS_SIGNED = "has_signed";
	/**
	 * Preference key holding the CommentParams ordinal of the review whose start sign-in set
	 * HAS_SIGNED. The positive button of the dialog uses it to delete that review's CommentParams
	 * and ConsultTalk.
	 */
	private static final String LAST_COMMENT_ID = "last_comment_id";
	private String m_ObjectId;
	private CommontAdapter m_Adapter;
	/**
	 * Index 0 is the main text page and index 1 is the score page; the setCurrentItem(0) and
	 * setCurrentItem(1) calls in onClick depend on this order.
	 */
	private List<View> m_Pages;
	private LayoutInflater m_Inflater;
	private ViewPager m_VP;
	private View m_VMain;
	// 主界面控件
	private View m_VStartSign;
	private TextView m_TvStartSign;
	private View m_VArrivedSign;
	private TextView m_TvArrivedSign;
	private EditText m_EdContent;
	private TextView m_TvNeedNum;
	private TextView m_TvContent;

	private View m_VAddScore;
	// 附加评分页面的控件
	private ClearEditText m_EdTag;// tag输入
	private TextView m_TvAddTag;
	private ImageView m_BtnCommit;
	private ViewGroup m_VScore; // 整体评分
	private TagAdapter m_TagAdapter;
	private GridView m_TagView;
	private View m_VRatingItems; // 评分项
	/**
	 * Order is station, bus, serve. It must line up with the name array in initView and the score
	 * getters in initRatings.
	 */
	private RatingView[] m_Rv; // 分项目的RatingView
	private View m_BtnScore;
	private View m_IvTriangle;
	private EarthPointExt m_Ep;

	private RatingView m_RvStation;
	private RatingView m_RvServe;
	private RatingView m_RvBus;
	/**
	 * Set by needExit before any view is built. It is loaded from the persister under the Route or
	 * Coach ordinal, so reopening the same object resumes the same review.
	 */
	private CommentParams m_CommentParams;
	private SnsService m_SnsService;

	private static final int DIALOG_HASSIGNED=1;
	
	private String m_GroupId;// 该点评所属的线圈ID
	private Route m_Route;// 该点评所属的线路(大巴)
	private Coach m_Coach;// 该点评所属的班次(大巴)

	/**
	 * Records which sign-in asked for the location, because the result arrives later in onfind.
	 */
	private Boolean m_IsStartSign;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fetched before needExit, which may call createCommentParams on it.
		m_SnsService=m_DataSource.getService(SnsService.class);
		// When needExit returns true it has already called finish, so no layout is inflated.
		if (!needExit()) {
			setContentView(R.layout.route_commont);
			m_VtitleRight=m_BtnCommit=(ImageView) findViewById(R.id.v_headRight);
			m_BtnCommit.setImageResource(R.drawable.style_btn_commit);
			initHeader("坐车点评", true);
			initView();
			// Must run after initView, because it fills m_TagAdapter and m_EdContent, which
			// initView creates.
			initparams();
			updateSignButtons();
		}
	}

	private void initView() {
		m_Inflater=getLayoutInflater();
		m_VP=(ViewPager) findViewById(R.id.pg_comment);
		m_VMain=m_Inflater.inflate(R.layout.route_commont_main, null);
		// The sign-in views come from the activity layout, not from either inflated page.
		m_VStartSign=findViewById(R.id.v_startSign);
		m_TvStartSign=(TextView) findViewById(R.id.tv_startSign);
		m_VArrivedSign=findViewById(R.id.v_arrivedSign);
		m_TvArrivedSign=(TextView) findViewById(R.id.tv_arrivedSign);
		
		m_VAddScore=m_Inflater.inflate(R.layout.route_commont_score, null);
		m_EdTag=(ClearEditText) m_VAddScore.findViewById(R.id.ed_tag);
		m_VScore = (ViewGroup) m_VAddScore.findViewById(R.id.v_scores);
		m_TvAddTag = (TextView) m_VAddScore.findViewById(R.id.btn_addmark);
		m_BtnScore = m_VAddScore.findViewById(R.id.btn_score);
		m_VRatingItems = m_VAddScore.findViewById(R.id.v_ratingitems);
		m_IvTriangle = m_VAddScore.findViewById(R.id.iv_triangle);
		m_TagView=(GridView) m_VAddScore.findViewById(R.id.gd_tag);
		m_TagAdapter=new TagAdapter();
		m_TagView.setAdapter(m_TagAdapter);
		m_TagView.setOnItemClickListener(this);
		// The per-item ratings start hidden; m_BtnScore toggles them together with the triangle.
		hideView(m_VRatingItems, m_IvTriangle);
		String[] items = new String[] {"站场","车辆","服务"};//The count of items should equal to the RatingView!
		
		m_RvStation = (RatingView) m_VAddScore.findViewById(R.id.rv_station);
		m_RvBus = (RatingView) m_VAddScore.findViewById(R.id.rv_bus);
		m_RvServe = (RatingView) m_VAddScore.findViewById(R.id.rv_serve);
		m_Rv = new RatingView[]{m_RvStation,m_RvBus,m_RvServe};
		// Reads saved scores from m_CommentParams, which needExit has set before initView runs.
		initRatings(items);

		m_Pages = new ArrayList<View>();
		m_Pages.add(m_VMain);
		m_Pages.add(m_VAddScore);
			
		m_EdContent=(EditText) m_VMain.findViewById(R.id.ed_content);
		m_TvContent=(TextView) m_VMain.findViewById(R.id.tv_content);
		m_EdContent.addTextChangedListener(this);
		m_TvNeedNum=(TextView) m_VMain.findViewById(R.id.tv_neednum);
		initClickListener(m_TvAddTag,m_BtnScore,m_VStartSign,m_VArrivedSign,m_TvContent,m_BtnCommit);
	}
	
	private void initClickListener(View ...views) {
		for (View v : views) {
			v.setOnClickListener(this);
		}
	}
	
	private void initRatings(String[] item) {
		for (int i = 0; i < m_Rv.length; i++) {
			m_Rv[i].setRatingName(item[i]);
			m_Rv[i].setOnChangedListener(this);
		}
		// Restores the saved per-item scores, then redraws the overall stars from them.
		m_Rv[0].updateViewScore(m_CommentParams.getStationScore());
		m_Rv[1].updateViewScore(m_CommentParams.getBusScore());
		m_Rv[2].updateViewScore(m_CommentParams.getServerScore());
		updateRatingScore();
	}
	
	private void initparams() {
		m_Adapter=new CommontAdapter();
		m_VP.setAdapter(m_Adapter);
		m_Adapter.setData(m_Pages);
		
		if (m_CommentParams.getTags()!=null) {
			// Restores saved tags into the adapter's list so a resumed draft keeps them.
			m_TagAdapter.tags.addAll(Arrays.asList(m_CommentParams.getTags()));
		}
		if (!Misc.isEmpty(m_CommentParams.getContent())) {
			m_EdContent.setText(m_CommentParams.getContent());
			// Refreshes the "characters still needed" hint for the restored text.
			updateTextNumer(m_EdContent.getEditableText());
		}
	} 
	
	private void updateSignButtons(){
		Drawable dbstart = getResources().getDrawable(R.drawable.bg_signed);
		Drawable dbarrived = getResources().getDrawable(R.drawable.bg_signed);
		
		// By default the read-only TextView is shown. The editable field appears only after the
		// start sign-in, so a tap on m_TvContent before that only shows a prompt.
		hideView(m_EdContent);
		showView(m_TvContent);
		// 出发签到
		if (m_CommentParams.hasStartSigned()) {// 已签到
			m_TvStartSign.setText("出发已签到");
			m_TvStartSign.setTextColor(getResources().getColor(R.color.col_first));
			
			hideView(m_TvContent);
			showView(m_EdContent);
		} else {
			m_TvStartSign.setText("出发签到");
			dbstart = getResources().getDrawable(R.drawable.bg_start_sign);
			m_TvStartSign.setTextColor(getResources().getColor(R.color.main_color));
		}
		
		// setCompoundDrawables draws nothing unless the drawable's bounds are set, so the minimum
		// size is applied first; the same holds for the arrival drawable below.
		dbstart.setBounds(0, 0, dbstart.getMinimumWidth(), dbstart.getMinimumHeight());
		m_TvStartSign.setCompoundDrawables(dbstart, null, null, null);
		// 抵达签到
		if (m_CommentParams.hasArrivedSigned()) {// 已抵达签到
			
			m_TvArrivedSign.setText("抵达已签到");
			m_TvArrivedSign.setTextColor(getResources().getColor(R.color.col_first));
		} else {
			m_TvArrivedSign.setText("抵达签到");
			dbarrived = getResources().getDrawable(R.drawable.bg_arrived_sign);
			m_TvArrivedSign.setTextColor(getResources().getColor(R.color.col_importment_blue));
		}
		dbarrived.setBounds(0, 0, dbarrived.getMinimumWidth(), dbarrived.getMinimumHeight());
		m_TvArrivedSign.setCompoundDrawables(dbarrived, null, null, null);
	}

	
	private boolean needExit() {
		boolean needExit = false;
		int mincost = 0;
		String commentparamid=null;
		// A missing group id is only logged; the screen still opens and passes null as the group
		// id.
		m_GroupId = getIntent().getStringExtra("unite_id");
			
		m_ObjectId=getIntent().getStringExtra("object");
			
		Persistent obj=m_DataSource.getObject(m_ObjectId);
		if (m_GroupId == null) {
			BuyApplication._Logger.info("线圈数据丢失");
		}
		if (obj ==null ) {
			BuyApplication._Logger.info("班次或线路数据丢失");
			needExit = true; // 数据丢失
		} else if (obj instanceof Route) {
			m_Route = (Route) obj;
			mincost = m_Route.getMinTimeCost();
			commentparamid=m_Route.getPersistenceId().getOrdinal();
		} else if (obj instanceof Coach) {
			m_Coach = (Coach) obj;
			mincost = m_Coach.getMinCost();
			commentparamid=m_Coach.getPersistenceId().getOrdinal();
		} else {
			BuyApplication._Logger.info("非指定的签到类型");
			needExit = true;
		}
		
		if (needExit) {
			finish();
			showAnimationOut();
		} else {
			// A new CommentParams gets initState; an existing one gets tryReset instead of being
			// recreated.
			if (commentparamid!=null) {
				m_CommentParams=(CommentParams) m_DataSource.getPersister(CommentParams.class).get(commentparamid);
				if (m_CommentParams==null) {
					m_CommentParams=m_SnsService.createCommentParams(commentparamid);
					m_CommentParams.initState();
				}else {
					m_CommentParams.tryReset();
				}
			}
			// Keeps the saved minimum cost in step with the current Route or Coach value.
			if (mincost!=m_CommentParams.getMinCost()) {
				m_CommentParams.setMinCost(mincost);
			}
			if (!needExit) {
				m_CommentParams.setXqId(m_GroupId);
			}
		}
		return needExit;
	}
	
	private void getpoi() {
		showLoading("当前位置获取中");
		FindLocation task = new FindLocation(this);
		// Result arrives through onfind or oncanceled; the loading indicator shown here is hidden
		// in onfind or after ProcessSign.
		task.setAccuracy(5000);
		task.setLoactionListener(this);
		task.find();
	}

	@Override
	public void onRatingChanged(RatingView ratingView, int position) {
		updateRatingScore();
	}

	private void updateRatingScore() {
		// getAllScore gives ten times the item scores, and integer division by three averages
		// them. For example, 5, 5 and 4 give 140/3 = 46, so post = 4 and nagt = 6.
		int scores = getAllScore()/m_Rv.length;
		scores = (int) Math.ceil(scores);
		scores=scores<=0?0:scores;
		int post = scores / 10;
		int nagt = scores % 10;
		ImageView iv;
		boolean nocheckstart;
		// A child gets bg_comment_start when its index is below post, or equals post while nagt is
		// at least 5. With 46, stars 0 to 4 are set; with 43, only 0 to 3.
		for (int i = 0; i < m_VScore.getChildCount(); i++) {
			iv = (ImageView) m_VScore.getChildAt(i);
			nocheckstart = false;
			if (i < post) {
				nocheckstart = true;
			} else if (nagt >= 5 && i <= post) {
				nocheckstart = true;
			}
			iv.setImageResource(nocheckstart ? R.drawable.bg_comment_start
					: R.drawable.bg_comment_start_check);
		}
	}

	/**
	 * Multiplies each item by 10 and adds them in m_Rv order. An item scoring 0 wipes the running
	 * total: 4, 0, 3 give 30, and any set whose last (serve) item is 0 gives 0, which the commit
	 * check treats as unrated.
	 */
	private int getAllScore() {
		int allscore = 0;
		int singglescore;
		for (RatingView rv : m_Rv) {
			singglescore = rv.getRatingScore();
			singglescore *= 10;
			if (singglescore == 0) { // 未评分的项会清零之前累计的分数
				allscore = 0;
			}
			allscore += singglescore;
		}
		return allscore;
	}
	
	@Override
	public void onClick(View v) {
		// The tag checks run in order: sign-in, empty input, special characters (filtering changed
		// the length), more than 5 characters, already 6 tags, duplicate. For example "abcdef"
		// fails the length check.
		if (v == m_TvAddTag) {
			if (!m_CommentParams.hasStartSigned()) {
				showmsg("亲，还没进行出发签到呢~");
				return;
			}
			String tag = PageHelp.trim(m_EdTag.getText());
			if (Misc.isEmpty(tag)) {
				m_EdTag.shake("输入点什么吧？");
			} else if (tag.length() != Misc.filterScpecialChar(tag).length()) {
				m_EdTag.shake("特殊字符就不要输入了吧~");
			} else if (tag.length() > 5) {
				m_EdTag.shake("每个标签限5字以内~");
			} else if (m_TagAdapter.tags.size() >= 6) {
				m_EdTag.shake("最多添加6个标签~");
			} else if (m_TagAdapter.tags.contains(tag)) {
				m_EdTag.shake("已存在相同的标签了“" + tag + "”了~");
			} else {
				m_TagAdapter.tags.add(tag);
				m_TagAdapter.notifyDataSetChanged();
				// Clears the input only after a tag is accepted, so a rejected tag stays for
				// editing.
				m_EdTag.setText("");
			}

		} else if (v == m_BtnScore) {
			// The keyboard is hidden even when the sign-in check below stops the toggle.
			m_EdTag.clearFocus();
			hideSoftKeyBroad(m_EdTag.getWindowToken());
			if (!m_CommentParams.hasStartSigned()) {
				showmsg("亲，还没进行出发签到呢~");
				return;
			}
			
			if (m_VRatingItems.getVisibility() == View.GONE) {
				showView(m_IvTriangle, m_VRatingItems);
			} else {
				hideView(m_IvTriangle, m_VRatingItems);
			}
		} else if (m_VStartSign==v) {
			if (m_CommentParams.hasStartSigned()) {
				showmsg("出发签到已完成！");
			} else {
				// HAS_SIGNED true here means another review passed its start sign-in without an
				// arrival sign-in, so the user must choose via the dialog.
				boolean hassigned = m_Sp
						.getBoolean(
								HAS_SIGNED,false);
				if (hassigned) {
					showDialog(DIALOG_HASSIGNED);
				} else {
					m_IsStartSign = true;
					getpoi();
				}
			}
		} else if (m_VArrivedSign==v) {
			// Arrival sign-in is refused until the start sign-in is done.
			if(!m_CommentParams.hasStartSigned()){
				showmsg("亲，还没进行出发签到呢~");
				return;
			}
			if (m_CommentParams.hasArrivedSigned()) {
				showmsg("抵达签到已完成！");
			}else {
				m_IsStartSign = false;
				getpoi();
			}
		} else if (m_TvContent==v) {
			if(!m_CommentParams.hasStartSigned()){
				showmsg("完成出发签到后才能输入评论内容！先进行出发签到吧~");
			}
		} else if (m_BtnCommit==v) {
			String content = PageHelp.trim(Misc.toString(m_EdContent
					.getText()));
			// Checks run in order: both sign-ins, non-empty text, at least 30 characters of
			// trimmed text, then a non-zero score. Each failure jumps to the page holding the
			// missing input.
			if (!(m_CommentParams.hasStartSigned()&&m_CommentParams.hasArrivedSigned())) {
				showmsg("需要完成出发签到和抵达签到才能提交点评！");
			}else if (content.length() == 0) {
				m_VP.setCurrentItem(0, true);
				m_EdContent.requestFocus();
				showmsg("写点东西吧？");
			} else if (content.length() < 30) {
				m_VP.setCurrentItem(0, true);
				m_EdContent.requestFocus();
				showmsg("内容有点少，再写点吧！优质的点评可以获得更多的奖励哦~");
			} else if (getAllScore() <= 0) {
				m_VP.setCurrentItem(1, true);
				showmsg("评个分吧！");
			}else {
				// UI state is copied into m_CommentParams before the upload, which reads it in the
				// background.
				setCommentParams();
				new ProcessComment().execute();
			}
		}
	}
	
	/**
	 * Copies text, tags, target id and the three scores into m_CommentParams without flushing;
	 * callers flush. When both a route and a coach are set, the route id is used.
	 */
	private void setCommentParams() {
		m_CommentParams.setContent(PageHelp.trim(Misc.toString(m_EdContent.getText())));
		m_CommentParams.setTags(m_TagAdapter.tags.toArray(new String[m_TagAdapter.tags.size()]));
		if (m_Route !=null) {
			m_CommentParams.setRoute(m_Route.getPersistenceId().getRemoteId());
		}else if(m_Coach!=null){
			m_CommentParams.setCoach(m_Coach.getPersistenceId().getRemoteId());
		}
		m_CommentParams.setStationScore(m_RvStation.getRatingScore());
		m_CommentParams.setBusScore(m_RvBus.getRatingScore());
		m_CommentParams.setServerScore(m_RvServe.getRatingScore());
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_HASSIGNED:
			AlertDialog dialog2 = new AlertDialog(this);
			dialog2.setContentText("你有一条点评正在进行中，是否放弃进行中的点评，并开始新的点评?");
			dialog2.setPostiveText("开始新的点评");
			dialog2.setNegativeText("继续前次点评");
			dialog2.setOnPositiveClickListener(new AlertDialog.OnPositiveClickListener() {
				
				@Override
				public void onPositiveClick(View view, AlertDialog alertDialog) {
					// Deletes the earlier review's stored CommentParams and ConsultTalk, clears
					// the flag and broadcasts so message lists refresh. The new start sign-in then
					// begins whether or not an earlier id was stored.
					String lastcomid=m_Sp.getString(LAST_COMMENT_ID, null);
					if (!Misc.isEmpty(lastcomid)) {
						m_DataSource.getPersister(CommentParams.class).remove(lastcomid);
						m_DataSource.getPersister(ConsultTalk.class).remove(lastcomid);
						m_Sp.edit().putBoolean(HAS_SIGNED, false).commit();
						sendBroadcast(new Intent("recive_allmsg"));
					}
					m_IsStartSign = true;
					getpoi();
				}
			});
			dialog = dialog2.create_2();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		updateTextNumer(s);
	}
	
	private void updateTextNumer(Editable s) {
		// Counts the untrimmed text against the 30-character minimum; for example, 12 characters
		// show "还需要18字", and 30 or more hide the hint.
		int remainder = 30 - Misc.toString(s).length();
		if (remainder > 0) {
			m_TvNeedNum.setText("还需要"+remainder+"字");
			showView(m_TvNeedNum);
		} else {
			hideView(m_TvNeedNum);
		}
	}
	
	private class TagAdapter extends BaseAdapter{
		
		private List<String> tags=new ArrayList<String>();

		@Override
		public int getCount() {
			return tags.size();
		}

		@Override
		public String getItem(int position) {
			return tags.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View cv, ViewGroup parent) {
			// Each new cell is given a fixed 90 by 35 dp size; recycled cells keep it and only get
			// new text.
			if (cv==null) {
				cv=m_Inflater.inflate(R.layout.comment_mark_item, null);
				int width=PageHelp.dip2px(getMetrics(), 90);
				int height=PageHelp.dip2px(getMetrics(), 35);
				AbsListView.LayoutParams lp=new AbsListView.LayoutParams(width, height);
				cv.setLayoutParams(lp);
			}
			((TextView)cv).setText(getItem(position));
			return cv;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Tapping a tag removes it at once; unlike adding, no sign-in is required.
		if (parent==m_TagView) {
			m_TagAdapter.tags.remove(position);
			m_TagAdapter.notifyDataSetChanged();
		}
	}
	
	private void onleavePage() {
		if (m_CommentParams!=null) {
			// The draft is saved only once a start sign-in exists and the review is not yet sent.
			if (!m_CommentParams.hasSent()&&m_CommentParams.hasStartSigned()) {
				setCommentParams();
				m_CommentParams.markTimestamp();
				m_CommentParams.flush();
			}
			if (m_CommentParams.hasStartSigned()) {
				String objid="";
				String name=null;
				// The display name is the route name; for a coach it is the title, else
				// "start-end", else the coach name.
				if (m_Route!=null) {
					objid=m_Route.getPersistenceId().getId();
					name=m_Route.getRouteName();
				}else if (m_Coach!=null) {
					objid=m_Coach.getPersistenceId().getId();
					if (!Misc.isEmpty(m_Coach.getCoachTitle())) {
						name=m_Coach.getCoachTitle();
					}else if(!Misc.isEmpty(m_Coach.getStartName())){
						name=m_Coach.getStartName()+"-"+m_Coach.getEndName();
					}else {
						name=m_Coach.getCoachName();
					}
				}
				
				// The message entry shares the CommentParams ordinal as its key, which is how the
				// dialog in onCreateDialog removes both together.
				String cmid=m_CommentParams.getPersistenceId().getOrdinal();
				ConsultTalk talk=(ConsultTalk) m_DataSource.getPersister(ConsultTalk.class).get(cmid);

				if( talk==null){
					talk=m_SnsService.createNativeTalk(cmid);
					talk.setType(ConsultTalk.TYPE_COMMENT.id);
					talk.setCommand(ConsultTalk.CMD_COMMENT.id);
					// The command object ids are the Route or Coach id, the group id and the
					// CommentParams id.
					talk.setCommandObjectId(new String[]{objid,m_GroupId,m_CommentParams.getPersistenceId().getId()});
				}
				talk.setCreateTime(new Date());
				talk.setContent(m_CommentParams.hasSent()?"点评完成"
						:"猛击这里点评"+PageHelp.addMainToText(name.replace("-", "\u2192"))+"，领取30贡献值及0.3元代金券！");
				if (!m_CommentParams.hasSent()) {
					// Registers an Awoker for an unsent review only if none is already stored
					// under the same key.
					Awoker ak= (Awoker) m_DataSource.getPersister(Awoker.class).get(cmid);
					if (ak==null) {
						PageHelp.registerAwoker(m_SystemService.addAwoker(m_CommentParams, true), this);
					} 
				}
				// A sent review's entry is marked read and switched to the native type; an unsent
				// one stays a comment entry and stays unread.
				talk.setReaded(m_CommentParams.hasSent()?1:0);
				if (m_CommentParams.hasSent()) {
					talk.setType(ConsultTalk.TYPE_NATIVE.id);
				}else {
					talk.setType(ConsultTalk.TYPE_COMMENT.id);
				}
				talk.markTimestamp();
				talk.flush();
				sendBroadcast(new Intent("filter_systemmsg"));
				sendBroadcast(new Intent("helper_item").putExtra("refresh", m_CommentParams.hasSent()));
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Saves the draft and message entry before the normal back handling closes the screen.
		onleavePage();
		super.onBackPressed();
	}
	
	@Override
	public void onfind(MyLocation location) {
		if(location == null){
			showmsg(R.string.locationfail);
			hideLoading();
			return;
		}
		showLoading("签到中");
		// Builds the sign-in point from longitude, latitude and the accuracy cast to int, and
		// passes its string form to ProcessSign.
		m_Ep = EarthPointExt.valueOf(location.lon, location.lat, (int) location.accuracy);
		new ProcessSign(m_IsStartSign,EarthPointExt.toString(m_Ep)).execute();
	}

	@Override
	public void oncanceled() {
		
	}
	
	/**
	 * Uploads the review; onSuccess marks it sent and flushes it before onleavePage, so
	 * onleavePage stores the message entry as completed.
	 */
	private class ProcessComment extends AbstractAsyncTask<Void, Void>{
		private Boolean isSucces;
		
		public ProcessComment() {
			super(RouteCommontActivity.this, "提交点评中", true, false);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			isSucces=m_SnsService.releaseComment(m_GroupId, m_CommentParams);
			return isSucces;
		}
		
		@Override
		protected void onSuccess() {
			m_CommentParams.markSended();
			m_CommentParams.markTimestamp();
			m_CommentParams.flush();
			onleavePage();
			Intent intent=new Intent(RouteCommontActivity.this,CommentSucesssActivity.class);
			// The success screen receives the CommentParams id as "object".
			intent.putExtra("object",m_CommentParams.getPersistenceId().getId());
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Shows the fixed pages from m_Pages. instantiateItem returns the page itself, so
	 * isViewFromObject compares by identity.
	 */
	private class CommontAdapter extends PagerAdapter {

		private List<View> views = new ArrayList<View>();

		/**
		 * Keeps the given list reference, not a copy, and ignores null so the empty default list
		 * stays.
		 */
		public void setData(List<View> views) {
			if (views != null) {
				this.views = views;
				notifyDataSetChanged();
			}
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(views.get(position));
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(views.get(position));
			return views.get(position);
		}
	}
	
	private class ProcessSign extends AbstractAsyncTask<Void,Void>{

		private boolean isStartSign;
		private String gisId;
		private String point;
		
		public ProcessSign(boolean isStartSign,String point) {
			super(RouteCommontActivity.this, (isStartSign?"出发":"抵达")+"签到中",true,false);
			this.isStartSign=isStartSign;
			this.point=point;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean isCoach=m_Coach!=null;
			String reference;
			// The sign-in reference is the coach's remote id when a coach is set, otherwise the
			// route's.
			if (isCoach) {
				reference=m_Coach.getPersistenceId().getRemoteId();
			}else {
				reference=m_Route.getPersistenceId().getRemoteId();
			}
			
			if (isStartSign) {
				// The point is stored before the network call, so it is set in memory even if the
				// sign-in fails; it is only flushed on success.
				m_CommentParams.setStartPoint(point);
			}else {
				m_CommentParams.setArrivePoint(point);
			}
			
			gisId= m_SnsService.signIn(m_CommentParams.getXqId(), reference, isStartSign,isCoach,point);

			// signIn reports failure as a null id.
			return gisId!=null?true:false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			hideLoading();
			if (result) {
				// A start sign-in sets HAS_SIGNED and remembers this review's ordinal; an arrival
				// sign-in clears both, ending the in-progress state.
				if (isStartSign) {
					m_CommentParams.setStartGisId(gisId);
					m_CommentParams.marktStartSigned();
					m_Sp.edit().putBoolean(HAS_SIGNED, true).commit();
					m_Sp.edit().putString(LAST_COMMENT_ID, m_CommentParams.getPersistenceId().getOrdinal()).commit();
				}else {
					m_CommentParams.setArrivedGisId(gisId);
					m_CommentParams.marktArrivedSigned();
					m_Sp.edit().putBoolean(HAS_SIGNED, false).commit();
					m_Sp.edit().putString(LAST_COMMENT_ID, "").commit();
				}
				m_CommentParams.markTimestamp();
				m_CommentParams.flush();
				// Redraws the sign buttons, which also unlocks the text field after a start
				// sign-in.
				updateSignButtons();
			}
		}
	}
}
