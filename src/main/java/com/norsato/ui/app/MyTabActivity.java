/*
 * Hosts child activities as tabs inside one screen and forwards events to whichever child is
 * showing. Subclasses call initView to find the tab bar and content area, register tabs in order
 * with addTab, and switch tabs with showTabContent. showTabContent starts the child through the
 * local activity manager and shows its window. New intents, activity results and back presses go
 * to the current child, which must implement SubActivity. The class also supplies a title header
 * with a loading spinner, an AsyncTask base with an optional progress dialog, login checks, and
 * slide transitions that showAnimationOut or showAnimationEnter record and onPause applies once.
 */
package com.norsato.ui.app;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.DataSource;
import com.norsato.chezhang.R;
import com.norsato.chezhang.system.SystemService;
import com.norsato.chezhang.ticket.TicketService;
import com.norsato.chezhang.ui.LoginActivity;
import com.norsato.chezhang.user.User;
import com.norsato.gis.EarthPoint;
import com.norsato.logger.AppLogger;
import com.norsato.tern.util.Misc;
import com.norsato.ui.myview.MyProgressDialog;

import java.util.ArrayList;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyTabActivity extends ActivityGroup {
	public static final String EXTRA_UNITE_ID = "unite_id";
	public static final Logger _AppLifeLog = LoggerFactory.getLogger("app_life");// app生命周期
	// 标签索引位置
	public static final String EXTRA_TAB_INDEX = MyTabActivity.class.getName()
			+ ".tab_index";
	// 标签名称
	public static final String EXTRA_TAB_NAME = MyTabActivity.class.getName()
			+ ".tab_name";
	// 子界面意图
	public static final String EXTRA_SUB_INTENT = MyTabActivity.class.getName()
			+ ".sub_intent";

	public static final String EXTRA_OBJECT = "object";
	public static final String OBJECT_ID = "object_id";
	private static final String TAG = "MyLogCat";

	protected Resources m_Res;// 资源
	protected SharedPreferences m_Sp;
	/**
	 * getCache and putCache store bitmaps in the object returned by ClientCache.getInstance(), not
	 * in this activity.
	 */
	private ClientCache m_CC = ClientCache.getInstance();
	protected ViewGroup m_TabContent;
	protected ViewGroup m_Tabs;
	protected DataSource m_DataSource;
	protected User m_LoginUser;
	protected SystemService m_SystemService;
	protected TicketService m_TicketService;
	protected boolean m_Flag_Nohideonfail;
	/**
	 * Request code used by goToLogin. The login result returns through onActivityResult to the
	 * current child tab.
	 */
	protected final int REQUEST_LOGIN = 1000;
	protected View m_VContent;
	protected View m_VtitleRight;// 标题右边的布局
	protected TextView m_TvHeaderTitle;
	protected ImageButton m_IB_BackBtn;// 返回按钮
	protected Date m_ExitTime = new Date();
	protected final int LOADING = R.string.loading;
	protected final int LOADING_FAIL = R.string.loading_fail;
	protected final int LOADING_FAIL_RELAODABLE = R.string.loading_fail_reloadable;
	protected final int LOADING_NODATA = R.string.loading_nodata;
	protected final int LOADING_NODATA_RELAODABLE = R.string.loading_nodata_reloadable;
	/**
	 * Default progress-dialog message for AbstractAsyncTask when it is given no message of its
	 * own.
	 */
	protected String m_Loading;
	/**
	 * Title saved by initHeader. hideLoading puts it back after showLoading has replaced it.
	 */
	private String m_TitleMsg = ""; // 标题信息
	protected boolean m_Flag_ShowWaiting = true;
	/**
	 * Pairs a tab's tag with the intent that starts its child activity. The tag is also the id
	 * given to the local activity manager.
	 */
	final class MyTabSpec {
		final String tag;
		final Intent intent;

		public MyTabSpec(final String tag, final Intent intent) {
			this.tag = tag;
			this.intent = intent;
		}
	}

	/**
	 * 获取列表的缓存图片
	 */
	protected Bitmap getCache(Object key) {
		return m_CC.get(key);
	}

	/**
	 * 缓大量装图片到cache
	 */
	protected void putCache(Object key, Bitmap bm) {
		m_CC.put(key, bm);
	}

	/**
	 * Makes the back button finish this activity and record the exit transition, and does nothing
	 * until m_IB_BackBtn is set. If called after initHeader, its listener replaces the one that
	 * routes back to the child.
	 */
	protected void initbacktoindex() {
		if (m_IB_BackBtn != null) {
			m_IB_BackBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MyTabActivity.this.finish();
					// Recorded after finish(); onPause applies it when this screen leaves.
					showAnimationOut();
				}
			});
		}
	}

	/**
	 * Tab specs in registration order. A spec's index is also used as the child position in
	 * m_Tabs, so tabs must be added in the same order their views sit in the tab bar.
	 */
	protected ArrayList<MyTabSpec> m_TabSpecs = new ArrayList<MyTabSpec>();
	/**
	 * Stays -1 until the first tab is shown.
	 */
	protected int m_CurrTabIndex = -1;
	private boolean m_Destroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registered as the current activity before super.onCreate, and registered again in
		// onResume.
		getBuyApplication().setCurActivity(this);
		super.onCreate(savedInstanceState);
		m_Sp = getSharedPreferences("share_value", Activity.MODE_PRIVATE);
		// The service and the current user both come from the data source, so these steps must
		// keep this order.
		m_DataSource = ((BuyApplication) getApplication()).getDataSource();// 获取数据源
		m_SystemService = m_DataSource.getService(SystemService.class);// 系统配置服务
		m_LoginUser = m_SystemService.getCurrentUser();
		User.initLogin(m_LoginUser, m_DataSource, m_SystemService);
	}

	protected BuyApplication getBuyApplication() {
		return (BuyApplication) this.getApplication();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	// 判断网络是否可以用
	protected boolean hasNoNet() {
		return !ActivityHelper.isNetworkAvailable(this);
	}

	protected void initView() {
		m_TabContent = (ViewGroup) findViewById(R.id.tabContent);
		m_Tabs = (ViewGroup) findViewById(R.id.tabs);
	}

	protected void addTab(int vid, final String tag,
			Class<? extends SubActivity> clazz) {
		// Requires initView first, since m_Tabs is read here. The click listener later passes the
		// view's tag to showTabContent(String).
		View tabView = m_Tabs.findViewById(vid);
		tabView.setTag(tag);
		tabView.setOnClickListener(m_TabsClickListener);
		MyTabSpec ts = new MyTabSpec(tag, new Intent(this, clazz));
		m_TabSpecs.add(ts);
	}
	/**
	 * 点击底下按钮显示的界面
	 */
	private OnClickListener m_TabsClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			showTabContent(Misc.toString(v.getTag()));
		}
	};

	public void showTabContent(String tag) {
		// Throws IllegalArgumentException when no tab has this tag.
		showTabContent(findTabSpecByTag(tag));
	}

	protected void showTabContent(int index) {
		// An index outside the registered tabs makes get throw.
		final MyTabSpec ts = m_TabSpecs.get(index);//得到该界面的意图
		if (ts == null)return;
		// 把activity 跳转的bundle加入到跳转中的Intent里面
		Bundle extras = getIntent().getExtras();
		// The host's extras are copied into the tab intent on every switch, so the child sees the
		// same extras as this activity.
		if (extras != null)ts.intent.putExtras(extras);//获取意图传过来的数据
		final int len = m_TabContent.getChildCount();
		// Hides every tab window so that only the chosen one stays visible.
		for (int i = 0; i < len; i++) {
			m_TabContent.getChildAt(i).setVisibility(View.GONE);
		}
		// The tag serves as the child's id in the local activity manager.
		final Window wd = this.getLocalActivityManager().startActivity(ts.tag, ts.intent);
		final View content = wd.getDecorView();
		// A window with no parent has not been attached yet, so it is added once. On later
		// switches it is only made visible again.
		if (content.getParent() == null) {
			m_TabContent.addView(content);
			content.setFocusableInTouchMode(true);// 可否通过触屏或者方向键等来改变焦点
			((ViewGroup) content)
					.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		} else {
			content.setVisibility(View.VISIBLE);
		}
		// 更新分页样式
		if (-1 != m_CurrTabIndex) {
			m_Tabs.getChildAt(m_CurrTabIndex).setSelected(false);
		}
		int original = m_CurrTabIndex;
		m_CurrTabIndex = index;
		m_Tabs.getChildAt(m_CurrTabIndex).setSelected(true);
		// Subclasses receive the previous index (-1 on the first switch) and the new one.
		onTabChanged(original, m_CurrTabIndex);
	}

	protected void onTabChanged(int orignal, int current) {
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A missing or unknown tab name makes showTabContent throw before the intent reaches any
		// child.
		String tab = intent.getStringExtra(EXTRA_TAB_NAME);
		showTabContent(tab);// 显示拿到的标签界面
		// The child is cast to SubActivity, so every tab activity must implement it.
		SubActivity sub = (SubActivity) getCurrentActivity();
		sub.dispatchNewIntent(intent);// 给子界面发新的消息
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {// 记录当前页面的索引
		// The index is stored only once a tab has been shown.
		if (m_CurrTabIndex >= 0) {
			outState.putInt(EXTRA_TAB_INDEX, m_CurrTabIndex);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results, including REQUEST_LOGIN from goToLogin, go only to the current child.
		SubActivity curr = (SubActivity) this.getLocalActivityManager()
				.getCurrentActivity();
		if (curr != null) {
			curr.dispatchActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		getBuyApplication().setCurActivity(this);// 界面恢复到当前 activity
		// Time statistics are keyed by the logged-in user's remote id (or null when nobody is
		// logged in) plus the data source channel.
		AppLogger // 进入页面 时间统计
				.onResume(
						this,
						null,
						m_LoginUser != null ? m_LoginUser.getPersistenceId()
								.getRemoteId() : null, m_DataSource
								.getChannel());
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Applies the transition recorded by showAnimationOut or showAnimationEnter, only when
		// both ids are non-zero. It then clears them so the transition is used once.
		if(AnimationUtil.ANIM_IN !=0 && AnimationUtil.ANIM_OUT !=0){
			super.overridePendingTransition(AnimationUtil.ANIM_IN, AnimationUtil.ANIM_OUT);
			AnimationUtil.clear();
		}
		AppLogger
				.onPause(
						this,
						null,
						m_LoginUser != null ? m_LoginUser.getPersistenceId()
								.getRemoteId() : null, m_DataSource
								.getChannel());
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Read by isDestroyed, which needExcute and AbstractAsyncTask check before touching the
		// UI.
		m_Destroyed = true;
		super.onDestroy();
	}

	private int findTabSpecByTag(final String tag) {
		// Linear search; when tags are duplicated, the first registered tab wins.
		for (int i = 0; i < m_TabSpecs.size(); i++) {
			final MyTabSpec ts = m_TabSpecs.get(i);
			if (ts.tag.equals(tag))
				return i;
		}
		throw new IllegalArgumentException("illegal tag:" + tag);
	}

	protected boolean needExcute(final AsyncTask<?, ?, ?> task) {
		// True only while the task is not cancelled and this activity is neither finishing nor
		// destroyed.
		return !task.isCancelled() && !isFinishing() && !isDestroyed();
	}

	protected void initHeader(String title, boolean needleftbtn) {
		if (m_VtitleRight != null) {
			showView(m_VtitleRight);
		}
		m_TitleMsg = Misc.toString(title);
		// The spinner and title views are looked up here, so showLoading and hideLoading need
		// initHeader to have run first.
		m_IvLoading = (ImageView) findViewById(R.id.iv_loading);
		m_TvHeaderTitle = (TextView) findViewById(R.id.tvHeaderTitle);
		m_TvHeaderTitle.setText(m_TitleMsg);// 设置界面的标题
		m_IB_BackBtn = (ImageButton) findViewById(R.id.btnBackOff);
		m_IB_BackBtn.setVisibility(needleftbtn ? View.VISIBLE : View.GONE);// 设置返回按钮的显示
		// The back button calls onBackPressed, which lets the current child handle back first.
		if (needleftbtn) {
			m_IB_BackBtn.setImageResource(R.drawable.style_btn_back);
			m_IB_BackBtn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							onBackPressed();// 点击返回按钮执行
						}
					});
		}
	}

	protected void initHeader(int title, boolean needleftbtn) {
		initHeader(getString(title), needleftbtn);
	}

	@SuppressWarnings("unchecked")
	protected <T> T getVTitleRight() {
		if(null==m_VtitleRight){
			m_VtitleRight=findViewById(R.id.v_headRight);
		}
		return (T) m_VtitleRight;
	}

	private Animation m_AniTitle;
	private ImageView m_IvLoading;

	protected void showLoading(String title) {
		showView(m_IvLoading);
		// The animation is loaded once and then reused.
		if (m_AniTitle == null) {
			m_AniTitle = AnimationUtils.loadAnimation(this,
					R.anim.loading_animation);// 加载缓冲动画
		}
		// An empty title keeps the current header text.
		if (!Misc.isEmpty(title)) {
			m_TvHeaderTitle.setText(title);
		}
		// Starts the animation only if none is attached, so repeated calls do not restart it.
		if (m_IvLoading.getAnimation() == null)
			m_IvLoading.startAnimation(m_AniTitle);
	}

	protected void showLoading() {
		showLoading(null);
	}

	protected void hideLoading() {
		m_IvLoading.clearAnimation();
		hideView(m_IvLoading);
		// Restores the title saved by initHeader, undoing any title that showLoading set.
		m_TvHeaderTitle.setText(m_TitleMsg);
	}

	public void showmsg(String msg) {
		PageHelp.showMsg(this, msg, Toast.LENGTH_SHORT);
	}

	public void showmsg(int id) {
		showmsg(getString(id));
	}

	@Override
	public boolean isDestroyed() {
		// Also true while finishing, so callers treat a finishing screen as gone.
		return isFinishing() || m_Destroyed;
	}

	public DataSource getDataSource() {
		return m_DataSource;
	}

	protected void initTicketService() {
		// Fetched lazily and kept. The log line is written only when the service still came back
		// null.
		if (m_TicketService == null)
			m_TicketService = this.getDataSource()
					.getService(TicketService.class);
		if (m_TicketService == null) 
			Log.i(TAG, "初始化m_TicketService");
			
	}

	public DisplayMetrics getMetrics() {
		return getResources().getDisplayMetrics();
	}
	/**
	 * log事件记录
	 */
	public void onEventLog(String log,String gid){
		// Uses the same user id and channel as the resume and pause logging.
		AppLogger.onEvent(this, log, gid, m_LoginUser != null ? m_LoginUser.getPersistenceId()
				.getRemoteId() : null, m_DataSource.getChannel());
	}
	/**
	 * Declared as an inner class so it can read m_Loading and check this activity's isFinishing
	 * and isDestroyed. The Boolean result selects onSuccess or onFailure.
	 */
	public abstract class AbstractAsyncTask<Params, Progress> extends
			AsyncTask<Params, Progress, Boolean> {

		// 显示加载框
		protected Dialog m_processDiao;
		private boolean m_Showloading;

		public AbstractAsyncTask(Activity a) {
			this(a, null, false, false);
		}

		public AbstractAsyncTask(Activity a, String msg, boolean showloading,
				boolean cancelable) {
			// Without showloading no dialog exists and m_Showloading stays false, so the show and
			// dismiss steps are skipped.
			if (showloading) {
				m_Showloading = showloading;
				m_processDiao = MyProgressDialog.create(a, msg == null ? m_Loading : msg,// 加载框信息
						cancelable, false);
				if (cancelable) {
					// Cancelling the dialog cancels the task with interruption, then calls the
					// onCancel hook.
					m_processDiao.setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							AbstractAsyncTask.this.cancel(true);// 取消异步任务
							AbstractAsyncTask.this.onCancel();
						}
					});
				}
				m_processDiao.setOwnerActivity(a);
			}
		}

		/**
		 * 异步任务结束后的操作
		 */
		@Override
		protected void onPostExecute(final Boolean result) {
			// onUiOption always runs first, even when the host is finishing. result is unboxed
			// below, so it must not be null.
			onUiOption();
			// The success and failure hooks run only while the task is not cancelled and the host
			// is alive.
			if (!isCancelled() && !isFinishing() && !isDestroyed()) {
				if (result) {
					onSuccess(); // 成功
				} else {
					onFailure(); // 失败
				}
			}
			if (m_Showloading) {
				// The dialog is dismissed after the hooks have run, and the reference is dropped.
				m_processDiao.dismiss();// 关闭对话框
				m_processDiao = null;
			}
		}

		/**
		 * 异步任务开始前操作
		 */
		@Override
		protected void onPreExecute() {
			if (m_Showloading) {
				m_processDiao.show();// 弹出转圈 的对话框
			}

		}

		protected void onSuccess() {

		}

		protected void onFailure() {

		}

		protected void onCancel() {
		}

		protected void onUiOption() {
		}

	}
	/**
	 * 判断是否是登录用户
	 */
	protected boolean hasLogin() {
		// Refreshes m_LoginUser from the service. A system user does not count as logged in.
		m_LoginUser = m_SystemService.getCurrentUser();
		return m_LoginUser != null && !m_LoginUser.isSystemUser();
	}

	protected void goToLogin(Class<?> clazz) {
		Intent intent = new Intent(this, LoginActivity.class);
		// The login screen receives the caller's class name under "fromclass".
		intent.putExtra("fromclass", clazz.getName());
		startActivityForResult(intent, REQUEST_LOGIN);//开始一个登录页面
	}

	public void hideView(View... views) {
		for (View view : views) {
			view.setVisibility(View.GONE);
		}
	}

	public void showView(View... views) {
		for (View view : views) {
			view.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		// A showing child handles back itself. Only when there is no child does the host record
		// the enter transition and finish.
		SubActivity a = (SubActivity) this.getCurrentActivity();
		if (a != null) {
			a.disPatchOnBackPressed();// 从当前 Activity组 的栈中取到当前的Activity执行Back操作
		} else {
			showAnimationEnter();
			finish();
		}
	}

	/**
	 * Only records the animation ids; onPause applies them.
	 */
	public void showAnimationOut() {
		// 从右边显示界面，左边退出动画
		AnimationUtil.setLayout(R.anim.push_right_in, R.anim.push_left_out);
	}

	public void showAnimationEnter() {// 退出
		AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_right_out);
	}

	@Override
	public void startActivity(Intent intent) {
		// Every activity started from here records the slide-out transition first.
		showAnimationOut();
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		showAnimationOut();
		super.startActivityForResult(intent, requestCode);
	}


	public void startActivtyFromParentForResult(Intent intent, int requestCode) {
		showAnimationOut();
		// Started from the parent activity, so the result is delivered to the parent rather than
		// to this one.
		getParent().startActivityForResult(intent, requestCode);
	}

	public String getLocation() {
		// Reads "userPoi" from the private "share_value" preferences, giving null if it is absent.
		return m_Sp.getString("userPoi", null);
	}

	public String getLocation(EarthPoint ep) {
		String temp;
		// A given point takes precedence over the stored location.
		if (ep != null) {
			temp = ep.toString();
		} else {
			temp = Misc.toString(getLocation());
		}
		return temp;
	}

	/**
	 * 更新登录用户
	 */
	protected void updateLoginUser() {
		this.m_LoginUser = m_SystemService.getCurrentUser();
	}
	//设置全屏模式
	protected void setFullScreen() {
			// Acts on the parent's window, so a parent activity is required.
			getParent().getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);// 全屏非全屏模式切换
	}

	protected void cancelFullScreen() {
		// Clears the flag in the parent window's attributes and writes them back.
		WindowManager.LayoutParams attrs =getParent().getWindow().getAttributes();
		attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);//取消全屏模式
		getParent().getWindow().setAttributes(attrs);
		getParent().getWindow().clearFlags(512);
	}

	/**
	 * Every activity shown as a tab must implement this, since onNewIntent, onActivityResult and
	 * onBackPressed cast the current child to it.
	 */
	public static interface SubActivity {
		void dispatchNewIntent(Intent newIntent);

		void disPatchOnBackPressed();

		void dispatchActivityResult(int requestCode, int resultCode, Intent data);
	}

}
