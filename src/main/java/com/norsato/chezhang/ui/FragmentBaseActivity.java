/*
 * Base activity for the app's screens. On creation it registers itself as the application's
 * current activity, fetches the data source, system service and current user, and builds one
 * reusable alert dialog. Subclasses call initHeader after setting their layout, which finds the
 * header title, back button and loading spinner that showLoading and hideLoading then drive.
 * Starting activities, returning results and going back are wrapped to play matching slide
 * transitions. While resumed, a receiver for the verify-error broadcast sends the user to login. A
 * nested AsyncTask base ties a progress dialog and success or failure callbacks to whether the
 * activity is still alive.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.DataSource;
import com.norsato.chezhang.R;
import com.norsato.chezhang.system.SystemService;
import com.norsato.chezhang.ticket.TicketService;
import com.norsato.chezhang.user.User;
import com.norsato.gis.EarthPoint;
import com.norsato.logger.AppLogger;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.ActivityHelper;
import com.norsato.ui.app.ClientCache;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.myview.AlertDialog;
import com.norsato.ui.myview.MyProgressDialog;
import com.norsato.ui.myview.SlidingLayout;

public class FragmentBaseActivity extends FragmentActivity implements AlertDialog.OnPositiveClickListener {

	public static final String PUSH_SUBJECT = "push_subject";
	public static final String PUSH_RESFRENCE = "push_refrence";
	public static final String PUSH_NOTICE_CONTENT = "push_notice_content";
	public static final String PUSH_NOTICE_TITLE = "push_notice_title";
	public static final String OBJECT_ID = "object_id";
	public static final String GO_COACH_ID = "go_coach_id";
	public static final String GO_ROUTE_ID = "go_route_id";
	public static final String EXTRA_UNITE_ID = "unite_id";
	public static final String COACH_ID = "routecoach_id";
	public static final String BACK_COACH_ID = "back_coach_id";
	public static final String BACK_ROUTE_ID = "back_route_id";
	public static final String EXTRA_OPTION = "option";
	public static final String EXTRA_OBJECT = "object";
	public static final String EXTRA_BACKGROUND_SERVICE = "background_service";
	public static final String BROADCAST_NEW_CHAT_ITEM = "new_chat_item";
	public static final String BROADCAST_HELPER_ITEM = "helper_item";
	public static final String FILTER_VERIFY_ERROR = "filter_verify_error";
	public static final String MARK_PUSH_NOTICE = "mark_push_notice";
	/**
	 * Opened on the "share_value" file in onCreate; getLocation reads the "userPoi" entry from it.
	 */
	protected SharedPreferences m_Sp;
	/**
	 * Only read here, as the progress text AbstractAsyncTask uses when it is given a null message.
	 */
	protected String m_Loading;
	protected Resources m_Res;
	protected DataSource m_DataSource;
	public SystemService m_SystemService;
	protected TicketService m_TicketService;
	private ImageView m_IvLoading;
	private Animation m_AniTitle;
	private AlertDialog m_Dialog;
	protected TextView m_TvHeaderTitle;
	protected ImageButton m_IB_BackBtn;
	protected View m_VtitleRight;
	protected User m_LoginUser;// 当前用户
	/**
	 * Request code that the verify-error receiver passes to goToLogin.
	 */
	protected final int REQUEST_LOGIN = 1000;// 请求登陆页面
	protected String m_ServiceIp;
	/**
	 * Bitmap cache taken from the ClientCache singleton and reached through getCache and putCache.
	 */
	private ClientCache m_WBM = ClientCache.getInstance();
	public final String TAG = "MYTAG";
	private boolean m_Destroyed = false;// 是否被销毁
	/**
	 * Restored by hideLoading after showLoading has put a loading message in the title.
	 */
	private String m_TitleMsg = "";// 上一条标题消息
	public final String DIALOG_NONETCONNECTION = "\u8bf7\u67e5\u770b\u662f\u5426\u5f00\u542f\u4e86\u7f51\u7edc";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set again in onResume, so the application points at whichever screen last came to the
		// front.
		getBuyApplication().setCurActivity(this);
		m_Sp = this.getSharedPreferences("share_value", MODE_PRIVATE);
		m_DataSource = getBuyApplication().getDataSource();
		m_SystemService = m_DataSource.getService(SystemService.class);
		m_LoginUser = m_SystemService.getCurrentUser();
		// One dialog per activity, reused by showdialog and getDialog, which both reset its
		// listeners before use.
		m_Dialog = new AlertDialog(this, null, null);
		User.initLogin(m_LoginUser, m_DataSource, m_SystemService);
	}

	protected boolean hasLogin() {// 判断是否登陆
		// Re-reads the user rather than using the field filled in onCreate, so a login made on
		// another screen is seen; a system user counts as not logged in.
		m_LoginUser = m_SystemService.getCurrentUser();
		return (m_LoginUser != null) && !m_LoginUser.isSystemUser();
	}

	protected Bitmap getCache(Object key) {
		return m_WBM.get(key);
	}

	protected void putCache(Object key, Bitmap value) {
		// A null key or value is dropped without touching the cache.
		if ((key == null) || (value == null)) {
			return;
		}
		m_WBM.put(key, value);
	}

	protected boolean hasNoNet() {
		return !ActivityHelper.isNetworkAvailable(this);
	}

	protected void updateLoginUser() {
		m_LoginUser = m_SystemService.getCurrentUser();
	}

	@SuppressWarnings("unchecked")
	protected <T> T getVTitleRight() {
		// Looked up once and cached. The unchecked cast hands the view back as whatever type the
		// caller expects, so a wrong type fails with ClassCastException at the call site.
		if (m_VtitleRight == null) {
			m_VtitleRight = findViewById(R.id.v_headRight);
		}
		return (T) m_VtitleRight;
	}

	protected void goToLogin(int requestCode) {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivityForResult(intent, requestCode);
	}

	protected BuyApplication getBuyApplication() {
		return (BuyApplication) getApplication();
	}

	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		BuyApplication._AppLifeLogger.debug(getClass().getName() + ":onRestoreInstanceState");

		super.onRestoreInstanceState(savedInstanceState);

	}

	protected void onDestroy() {
		super.onDestroy();
		m_Destroyed = true;
	}

	public boolean isDestroyed() {
		// Adds the flag set in onDestroy to isFinishing, so needExcute treats a screen that is
		// closing the same as one already destroyed.
		return isFinishing() || m_Destroyed;
	}

	protected void initHeader(String title, boolean backOff) {
		// The right header view is shown only if getVTitleRight has already looked it up.
		if (m_VtitleRight != null) {
			showView(m_VtitleRight);
		}
		// Kept so hideLoading can put the title back after a loading message has replaced it.
		m_TitleMsg = Misc.toString(title);
		// These ids must exist in the layout the subclass set before this call; if the title view
		// is missing, setText below throws.
		m_IvLoading = (ImageView) findViewById(R.id.iv_loading);
		m_TvHeaderTitle = (TextView) findViewById(R.id.tvHeaderTitle);
		m_TvHeaderTitle.setText(m_TitleMsg);
		m_IB_BackBtn = (ImageButton) findViewById(R.id.btnBackOff);
		m_IB_BackBtn.setVisibility(backOff ? View.VISIBLE : View.GONE);
		if (backOff) {
			m_IB_BackBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
	}

	// 修改头部标题
	protected void modifyHeader(String text) {
		// Does nothing until initHeader has found the title view.
		if (m_TvHeaderTitle != null) {
			m_TvHeaderTitle.setText(text);
			m_TitleMsg = text;
		}
	}

	protected void initHeader(int title, boolean backOff) {
		initHeader(getString(title), backOff);
	}

	protected void showLoading(String msg) {

		showView(m_IvLoading);
		// The animation is loaded on first use and then reused.
		if (m_AniTitle == null) {
			m_AniTitle = AnimationUtils.loadAnimation(this, R.anim.loading_animation);
		}
		// A null or empty message leaves the current title in place.
		if (!Misc.isEmpty(msg)) {
			m_TvHeaderTitle.setText(msg);
		}
		// Not restarted while it is already running, so repeated calls don't reset the spin.
		if (m_IvLoading.getAnimation() == null) {
			m_IvLoading.startAnimation(m_AniTitle);
		}

	}

	protected void showLoading() {
		showLoading(null);
	}

	protected void hideLoading() {
		// Acts only while the spinner is animating, so a second call, or a call with no
		// showLoading before it, leaves the title alone.
		if (m_IvLoading.getAnimation() != null) {
			m_IvLoading.clearAnimation();
			hideView(m_IvLoading);
			m_TvHeaderTitle.setText(m_TitleMsg);
		}
	}

	public void showmsg(String message) {

		PageHelp.showMsg(this, message, Toast.LENGTH_SHORT);
	}

	protected void showdialog(final java.lang.CharSequence msg) {
		// The negative listener is cleared and the positive button goes to this activity's
		// onPositiveClick, which is empty unless a subclass overrides it.
		m_Dialog.setContentText(msg);
		m_Dialog.setOnNegativeClickListener(null);
		m_Dialog.setOnPositiveClickListener(this);
		m_Dialog.show();
	}

	protected AlertDialog getDialog() {
		// Clears the text and listeners left from an earlier showdialog before handing the dialog
		// to the caller.
		m_Dialog.setContentText("");
		m_Dialog.setOnNegativeClickListener(null);
		m_Dialog.setDefaultPositiveListener();
		return m_Dialog;
	}

	public void showmsg(int messageId) {
		showmsg(getString(messageId));
	}

	public DisplayMetrics getMetrics() {
		return getResources().getDisplayMetrics();
	}

	protected void initTicketService() {
		// Fetched on first call; subclasses call this before using m_TicketService.
		if (m_TicketService == null) {
			m_TicketService = m_DataSource.getService(TicketService.class);
		}
	}

	public void showAnimationEnter() {
		// 右划进入 左划退回
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}

	public void showAnimationOut() {
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}

	public void onBackPressed() {
		finish();
		// The transition is overridden after finish so that the closing screen slides out to the
		// right.
		showAnimationOut();
	}

	protected SlidingLayout getSlidingLayout() {
		// Takes the first child of the content frame as a SlidingLayout; any other root view type
		// gives ClassCastException.
		ViewGroup parent = (ViewGroup) findViewById(android.R.id.content);
		return (SlidingLayout) parent.getChildAt(0);
	}

	/** 自定义的异步加载类 */
	protected abstract class AbstractAsyncTask<Params, Progress> extends AsyncTask<Params, Progress, Boolean> {
		/**
		 * Built only when showloading is true, and set to null on dismissal so it is dismissed at
		 * most once.
		 */
		protected Dialog m_processDiao;
		private boolean m_Showloading;

		public AbstractAsyncTask(Activity ctx) {
			this(ctx, null, false, false);
		}

		/**
		 * With showloading false no dialog is built, and showProcessDialog and
		 * dismissProcessDialog then do nothing.
		 */
		public AbstractAsyncTask(Activity ctx, String msg, boolean showloading, boolean cancelable) {
			if (showloading) {
				m_Showloading = showloading;// 要不要显示加载等待框
				// A null message falls back to m_Loading.
				m_processDiao = MyProgressDialog.create(ctx, msg == null ? m_Loading : msg, cancelable, true);
				if (cancelable) {
					m_processDiao.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(android.content.DialogInterface dialog) {
							// cancel(true) may interrupt doInBackground; the onCancel hook runs
							// after it.
							cancel(true);
							AbstractAsyncTask.this.onCancel();
						}
					});
				}
				m_processDiao.setOwnerActivity(ctx);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// onUiOption runs on every completion, while onSuccess or onFailure run only if the
			// task wasn't cancelled and the activity is still alive.
			onUiOption();
			if (needExcute(AbstractAsyncTask.this)) {
				if (result.booleanValue()) {
					onSuccess();
				} else {
					onFailure();
				}
			}
			// The dialog is dismissed last, so it stays up while the callbacks update the screen.
			dismissProcessDialog();
		}

		/**
		 * 关闭进度显示框
		 */
		protected final void dismissProcessDialog() {
			if (m_Showloading && (m_processDiao != null)) {
				m_processDiao.dismiss();
				m_processDiao = null;
			}
		}

		/**
		 * 显示进度显示框
		 */
		protected final void showProcessDialog() {
			// Returns quietly when there is no dialog, or when the task is cancelled or the
			// activity is finishing or destroyed, so no dialog is shown over a closing window.
			if (!m_Showloading || (m_processDiao == null) || !needExcute(AbstractAsyncTask.this)) {
				return;
			}
			if (!m_processDiao.isShowing()) {
				m_processDiao.show();
			}
		}

		/**
		 * 开始加载等待框
		 */
		protected void onPreExecute() {
			if (needExcute(AbstractAsyncTask.this)) {
				showProcessDialog();
			}
		}

		/**
		 * 成功
		 */
		protected void onSuccess() {
		}

		/**
		 * 失败
		 */
		protected void onFailure() {
		}

		/**
		 * 取消执行的时候
		 */
		protected void onCancel() {
			super.cancel(true);

		}

		protected void onUiOption() {
		}

		/**
		 * Works only while the progress dialog exists, that is, after creation with showloading
		 * true and before dismissal.
		 */
		protected final void setProcessText(CharSequence text) {
			((TextView) m_processDiao.findViewById(R.id.processtextid)).setText(text);
		}

	}

	protected boolean needExcute(AsyncTask task) {
		// True only when the task isn't cancelled and the activity is neither finishing nor
		// destroyed.
		return !task.isCancelled() && !isFinishing() && !isDestroyed();
	}

	public DataSource getDataSource() {
		return m_DataSource;
	}

	/** 隐藏 方法 */
	public void hideView(View... v) {
		// Unlike showView, entries here must not be null.
		for (View view : v) {
			view.setVisibility(View.GONE);
		}
	}

	/** 显示方法 */
	public void showView(View... v) {
		for (View view : v) {
			if (view != null)
				view.setVisibility(View.VISIBLE);
		}
	}

	public String getLocation() {
		// Null when no location has been stored.
		return m_Sp.getString("userPoi", null);
	}

	public String getLocation(EarthPoint ep) {
		// The given point's text wins; otherwise the stored location is passed through
		// Misc.toString.
		return ep != null ? ep.toString() : Misc.toString(getLocation());
	}

	public void startActivity(Intent intent) {
		// A plain start plays the slide-in enter transition.
		startActivity(intent, false);
	}

	/**
	 * @param showoutAnimation
	 *            是否是结束动画,被跳转页面启用结束动画
	 */
	public void startActivity(Intent intent, boolean showoutAnimation) {
		// overridePendingTransition has to follow the start call so that it applies to that
		// transition.
		super.startActivity(intent);
		if (showoutAnimation) {
			showAnimationOut();
		} else {
			showAnimationEnter();
		}
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		showAnimationEnter();
	}

	/**
	 * @param resultCode
	 * @param data
	 *            默认显示出场动画 结束此activity
	 */
	public void setResults(final int resultCode, final Intent data) {
		// The data is passed only when present; either way the activity finishes with the same
		// exit slide as onBackPressed.
		if (data != null) {
			setResult(resultCode, data);
		} else {
			setResult(resultCode);
		}
		finish();
		showAnimationOut();
	}

	public void setResults(final int resultCode) {
		setResults(resultCode, null);
	}

	protected void setFullScreen() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	protected void cancelFullScreen() {
		WindowManager.LayoutParams attr = getWindow().getAttributes();
		// Clears only the fullscreen bit and keeps the other window flags, then also drops
		// layout-no-limits.
		attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setAttributes(attr);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}

	public void onEventLog(String name, String label) {
		// The user's remote id is sent only when a user is known, otherwise null.
		AppLogger.onEvent(this, name, label, m_LoginUser != null ? m_LoginUser.getPersistenceId().getRemoteId() : null, m_DataSource.getChannel());
	}

	@Override
	public void onPositiveClick(View positiveBtn, AlertDialog alertDialog) {
	}

	protected void onResume() {
		getBuyApplication().setCurActivity(this);
		AppLogger.onResume(
				this,
				null,
				m_LoginUser != null ? m_LoginUser.getPersistenceId().getRemoteId() : null,
				m_DataSource.getChannel());
		super.onResume();
		// Registered only while resumed and unregistered in onPause, so only the screen in front
		// reacts to a verify error.
		registerReceiver(m_VerifyReciver, new IntentFilter(FILTER_VERIFY_ERROR));
	}

	protected void onPause() {
		AppLogger.onPause(
				this,
				null,
				m_LoginUser != null ? m_LoginUser.getPersistenceId().getRemoteId() : null,
				m_DataSource.getChannel());
		super.onPause();
		unregisterReceiver(m_VerifyReciver);
	}

	BroadcastReceiver m_VerifyReciver = new BroadcastReceiver() {// 接收验证错误的通知
		@Override
		public void onReceive(Context context, Intent intent) {
			// The login result comes back through the subclass's onActivityResult with
			// REQUEST_LOGIN.
			goToLogin(REQUEST_LOGIN);
		}
	};

	public void hideSoftKeyBroad(IBinder token) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// The token must belong to a window of a view in this activity.
		imm.hideSoftInputFromWindow(token, 0);
	}

}
