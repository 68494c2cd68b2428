/*
 * Shows one route group's question posts as a list that loads one page at a time, and opens the
 * detail screen or the ask screen from it. onCreate finds the group by the id passed in the
 * Intent. ProcessAppealMessage then fetches page m_CurrPage in the background, and
 * AppealMsgAdapter either replaces or extends its rows. Scrolling to the bottom or tapping the
 * footer asks for the next page until a short page sets m_HasNoMoreData. A user who has not joined
 * must first join through ProcessCare, which then offers a WeChat share. Images attached to a new
 * question are uploaded by a service, whose broadcast reloads the list from page 1.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.R;
import com.norsato.chezhang.sns.AppealMessage;
import com.norsato.chezhang.sns.RouteGroup;
import com.norsato.chezhang.sns.SnsService;
import com.norsato.chezhang.ui.background.AsyncImage;
import com.norsato.chezhang.ui.background.QuestionImgUploadService;
import com.norsato.chezhang.user.User;
import com.norsato.chezhang.wxapi.SendToWX;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.myview.AlertDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 问答界面
 */
public class QuestionAnswerActivity extends FragmentBaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AsyncImage.OnAsyncListener {
	/** 前往 发帖子 界面 */
	private final int REQUEST_ASK = 1;
	/** 前往 帖子详情 界面 */
	private final int REQUEST_QUESTION_DETAIL = 2;
	/** 未入驻本贴线圈, 向用户展示的提问提示*/
	private final int DIALOG_APPEAL = 3;
	/** 加入线圈后弹出的提示框，提示用户分享*/
	private final int DIALOG_SHARE = 4;
	/** 每页的大小*/
	private static final int PAGESIZE = 15;
	
	/** 帖子图片上传完成的广播Action*/
	public static final String BROADCAST_QUESTIONS_ITEM = "questions_item";
	/** 分享结束回来的广播Action*/
	public static final String FILTER_SHARE_RESULT = "filter_share_result";
	
	/** 向服务器请求的当前页数*/
	private int m_CurrPage;
	/** 分享结果广播是否已注册*/
	private boolean hasRegist = false;
	/** 标识，是否已经是最后一页的数据*/
	private boolean m_HasNoMoreData = false;
	
	/**
	 * Unlike the other ListView fields, it is assigned before the group check and does not depend
	 * on m_CurGroup.
	 */
	private ListView m_LvQuestionAnswer;
	private List<AppealMessage> m_AppealMsgList;
	
	private RouteGroup m_CurGroup;
	/**
	 * Comes from the "hasAttend" extra. It decides whether asking is allowed, and ProcessCare or a
	 * detail-screen result can change it to true.
	 */
	private boolean m_HasAttend;
	private View m_BtnHasQuestion;
	private AppealMsgAdapter m_AppealMsgAdapter;
	private SnsService m_SnsService;
	private View m_VFooter;
	private TextView m_TvFooter;
	private TextView m_Tip;
	/**
	 * The image URIs and question id are kept from onActivityResult until startUpload passes them
	 * to the upload service after the reload.
	 */
	private ArrayList<String> m_Uris;
	private String m_QSId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		m_CurrPage = 1;
		setContentView(R.layout.questions_answers);
		m_LvQuestionAnswer = (ListView) findViewById(R.id.lv_question_answer);
		m_BtnHasQuestion = findViewById(R.id.btn_has_question);
		
		m_AppealMsgAdapter = new AppealMsgAdapter();
		initHeader(R.string.questions_answers, true);
		m_SnsService = m_DataSource.getService(SnsService.class);
		
		String groupid = Misc.toString(getIntent().getStringExtra("object"));
		m_HasAttend = getIntent().getBooleanExtra("hasAttend", false);
		// When no group is stored for this id, the activity finishes and returns early. Nothing
		// below is set up, and every other method assumes m_CurGroup is non-null.
		m_CurGroup = m_DataSource.getPersister(RouteGroup.class).get(groupid);
		if (null == m_CurGroup) {
			showmsg("线圈数据有误，请稍后再试");
			finish();
			showAnimationOut();
			return;
		}
		// The footer is added before setAdapter. On older Android versions, a ListView accepts
		// footer views only before its adapter is set.
		initFootButton();
		m_Tip = (TextView) findViewById(R.id.tv_tip);
		
		m_BtnHasQuestion.setOnClickListener(this);
		m_LvQuestionAnswer.setAdapter(m_AppealMsgAdapter);
		m_LvQuestionAnswer.setOnItemClickListener(this);
		m_LvQuestionAnswer.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (AbsListView.OnScrollListener.SCROLL_STATE_IDLE == scrollState) {
					// With a footer attached, the adapter returned by the ListView also counts the
					// footer. The condition is therefore true when the footer row is visible and
					// the list is not at its top, and it then starts the next page through the
					// footer's click handler.
					if (view.getFirstVisiblePosition() != 0 && 
							view.getLastVisiblePosition() == view.getAdapter().getCount() - 1) {
						m_VFooter.performClick();
					}
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		});
		
		// The first page loads only when hasNoNet reports false. Otherwise the list stays empty
		// and the footer stays hidden.
		if (!hasNoNet()) {
			new ProcessAppealMessage(this, false).execute();
		}
	}
	
	/**
	 * 初始化列表底部的“加载更多”
	 */
	public void initFootButton() {
		// 创建带样式的footer
		m_VFooter = getLayoutInflater().inflate(R.layout.pull_to_refresh_footer, m_LvQuestionAnswer, false);
		m_TvFooter = (TextView) m_VFooter.findViewById(R.id.tv_footer);
		m_VFooter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A load runs only while more pages may exist. A short or empty page sets this
				// flag, after which taps and scrolls do nothing.
				if (!m_HasNoMoreData) {
					new ProcessAppealMessage(QuestionAnswerActivity.this, false).execute();
				}
			}
		});
		// false 表示footer 不可选
		m_LvQuestionAnswer.addFooterView(m_VFooter, null, false);
		hideView(m_VFooter);
	}
	
	@Override
	public void onClick(View v) {
		// The login check comes before the view check, so it applies to every click routed here.
		if (!hasLogin()) {
			showmsg("请先登录线圈客户端");
			goToLogin(REQUEST_LOGIN);
			return;
		}
		if (m_BtnHasQuestion == v) {
			// A user who has not joined gets the join dialog instead of the ask screen.
			if (!m_HasAttend) {
				showDialog(DIALOG_APPEAL);
				return;
			}
			Intent intent = new Intent(this, AskQuestionActivity.class);
			// 行程组
			intent.putExtra("object", m_CurGroup.getPersistenceId().getId());
			showAnimationEnter();
			startActivityForResult(intent, REQUEST_ASK);
		} 
	}
	
	/** 分享到微信朋友圈*/
	private void share() {
		// The receiver is registered and flagged before the WeChat check. If WeChat is missing, no
		// result arrives, and onDestroy unregisters it instead.
		registerReceiver(m_ShareResultReciver, new IntentFilter(FILTER_SHARE_RESULT));
		hasRegist = true;
		BuyApplication by = getBuyApplication();
		SendToWX wx = by.getSendToWX();
		if (!wx.checkWX()) {// 微信不存在时,或者，版本不支持分享到朋友圈时
			showmsg("未安装微信，或微信版本不支持分享到朋友圈");
		} else {
			// 微信存在且版本支持分享到朋友圈
			Bitmap bm = BitmapFactory.decodeResource(getResources(),R.drawable.icon_xq);
			// The shared link carries the group's remote id and the current time formatted by
			// PageHelp.
			wx.sendWebPage(
						bm,
						"http://share.example/sns/wxshare/focus.jspx?id="
								+ m_CurGroup.getPersistenceId().getRemoteId() + "&date=" + 
								PageHelp.formatLongTime(new Date()), 
						"做线粉，享优惠，低价购买长途车票", 
						"我刚成为了" + m_CurGroup.getName() +
							"的线粉，可以以超低价购买这条线路的长途车票哦！大家快来下载线圈客户端，加入线圈做线粉，" 
									+ "购票更省钱，每笔订单至少返现1元！", 
						true);
		}
	}
	
	/**
	 * Runs when a FILTER_SHARE_RESULT broadcast arrives after sharing, and continues to the ask
	 * screen.
	 */
	BroadcastReceiver m_ShareResultReciver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 分享结束后跳转到提问界面
			gotoView();
			// hasRegist prevents a second unregister, which throws IllegalArgumentException.
			// Either this callback or onDestroy may get here first.
			if (hasRegist && m_ShareResultReciver != null) {
				unregisterReceiver(m_ShareResultReciver);
				hasRegist = false;
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This covers the case where the share result broadcast never arrived while the activity
		// was alive.
		if (hasRegist && m_ShareResultReciver != null) {
			unregisterReceiver(m_ShareResultReciver);
			hasRegist = false;
		}
	};
	
	/**
	 * 点击帖子详情，跳转查看每个提问消息
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		AppealMessage msg = (AppealMessage) parent.getAdapter().getItem(position);
		// The tapped message is marked before the detail screen opens. The detail result then
		// calls notifyDataSetChanged so that rows are redrawn.
		msg.markTimestamp();
		
		Intent intent = new Intent(this, QuestionDetailActivity.class);
		intent.putExtra("object", m_CurGroup.getPersistenceId().getId());
		intent.putExtra("unite_id", msg.getPersistenceId().getId());
		intent.putExtra("hasAttend", m_HasAttend);
		showAnimationEnter();
		startActivityForResult(intent, REQUEST_QUESTION_DETAIL);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (REQUEST_QUESTION_DETAIL == requestCode) {
			// Rows are refreshed whatever the result code is, including when the user backs out of
			// the detail screen.
			m_AppealMsgAdapter.notifyDataSetChanged();
			if (Activity.RESULT_OK == resultCode) {
				// 在帖子界面点击 关注和取消关注，在后台已经发送了服务器请求，这里只调整自己的数据
				boolean attend = data.getBooleanExtra("hasCare", false);
				// Only a change from not joined to joined is applied here. A false hasCare leaves
				// m_HasAttend as it was.
				if (!m_HasAttend && attend) {
					m_HasAttend = attend;
					if (null != m_CurGroup) {
						// 粉丝数增多
						m_CurGroup.setFansAmount(m_CurGroup.getFansAmount() + 1);
						m_CurGroup.markTimestamp();
						m_CurGroup.flush();
					}
				}
			}
		}
		else if (REQUEST_ASK == requestCode && Activity.RESULT_OK == resultCode) {
			// Resetting to page 1 makes the adapter replace its rows, so the new question appears
			// in a fresh first page.
			m_CurrPage = 1;
			boolean startservice = false;
			if (null != data) {
				m_Uris = data.getStringArrayListExtra("object");
				m_QSId = data.getStringExtra("object_id");
				// The upload is requested only when at least one URI and a question id came back.
				// For example, two URIs plus an id means the upload starts after the reload.
				if (null != m_Uris && m_Uris.size() > 0 && null != m_QSId) {
					startservice = true;
				}
			}
			new ProcessAppealMessage(this, startservice).execute();
		}
	}
	
	public QuestionAnswerActivity() {}
	
	/** 获取帖子*/
	protected class ProcessAppealMessage extends AbstractAsyncTask<String, Boolean> {
		/**
		 * Cleared in startUpload, so one task starts at most one upload.
		 */
		private boolean startService = false;
		
		public ProcessAppealMessage(Activity activity, boolean startServie) {
			super(activity, "请稍候", true, true);
			this.startService = startServie;
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			// The request is for the current page, and the result is kept in the shared field for
			// onSuccess. The params are not used.
			m_AppealMsgList = m_CurGroup.getAppealList(m_CurrPage);
			// A null or empty page counts as failure, so onFailure handles the end of the data.
			return null != m_AppealMsgList && m_AppealMsgList.size() > 0 ? true : false;
		}
		
		@Override
		protected void onSuccess() {
			hideView(m_Tip);
			showView(m_LvQuestionAnswer, m_VFooter);
			// setData runs before m_CurrPage++ because it uses the page number to choose between
			// replacing and appending.
			m_AppealMsgAdapter.setData(m_AppealMsgList);
			
			// A page shorter than PAGESIZE ends paging. If page 1 returns 9 items, the footer is
			// hidden. If page 3 returns 15, the footer reads "正在加载更多" and the next request is page
			// 4.
			if (PAGESIZE > m_AppealMsgList.size()) {
				if (1 == m_CurrPage) {
					hideView(m_VFooter);
				} else {
					m_TvFooter.setText("已加载全部");
				}
				m_HasNoMoreData = true;
			} else {
				m_HasNoMoreData = false;
				m_TvFooter.setText("正在加载更多");
			}
			m_CurrPage++;
			
			// 上传帖子图片
			startUpload();
		}

		private void startUpload() {
			if (startService) {
				// The upload starts at most once per task, after the list reload finishes.
				startService = false;
				// The receiver is registered before the service starts, so the completion
				// broadcast cannot be missed.
				registerReceiver(m_Receiver, new IntentFilter(BROADCAST_QUESTIONS_ITEM));
				Intent i = new Intent(QuestionAnswerActivity.this, QuestionImgUploadService.class);
				i.putExtra("object_id", m_QSId);
				i.putExtra("object", m_Uris);
				QuestionAnswerActivity.this.startService(i);
			}
		}

		@Override
		protected void onFailure() {
			// An empty first page shows the tip in place of the list. An empty later page keeps
			// the list and marks the end. m_CurrPage is not advanced in either case.
			if (1 == m_CurrPage) {
				showView(m_Tip);
				hideView(m_LvQuestionAnswer);
			} else {
				hideView(m_Tip);
				showView(m_LvQuestionAnswer);
				m_HasNoMoreData = true;
				m_TvFooter.setText("已加载全部");
			}
			// 上传帖子图片
			startUpload();
		}
	}

	private BroadcastReceiver m_Receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 上传帖子成功刷新界面
			m_CurrPage = 1;
			new ProcessAppealMessage(QuestionAnswerActivity.this, false).execute();
			unregisterReceiver(this);
		}
	};
	
	/** 列表适配器*/
	private class AppealMsgAdapter extends BaseAdapter {
		private LayoutInflater inflater = getLayoutInflater();
		/**
		 * Starts empty, so getCount is 0 until the first page arrives.
		 */
		List<AppealMessage> msglist = new ArrayList<AppealMessage>();
		
		public void setData(List<AppealMessage> msglist) {
			// A null page is ignored and leaves the current rows unchanged. On page 1 the adapter
			// adopts the given list object itself, and later pages are appended to it.
			if (null != msglist) {
				if (1 == m_CurrPage) {
					this.msglist = msglist;
				} else {
					this.msglist.addAll(msglist);
				}
				notifyDataSetChanged();
			}
		}
		@Override
		public int getCount() {
			return msglist.size();
		}
		@Override
		public Object getItem(int position) {
			return msglist.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View cv, ViewGroup parent) {
			AppealMessage msg = msglist.get(position);
			Holder hd;
			// Views are recycled through the Holder stored in the tag, so findViewById runs only
			// when a row is first inflated.
			if (null == cv) {
				hd = new Holder();
				cv = inflater.inflate(R.layout.questions_answers_item, null);
				hd.usericon = (ImageView) cv.findViewById(R.id.iv_attention_usericon);
				hd.username = (TextView) cv.findViewById(R.id.tv_qtan_username);
				hd.time = (TextView) cv.findViewById(R.id.tv_qtan_time);
				hd.replynum = (TextView) cv.findViewById(R.id.tv_qtan_num);
				hd.content = (TextView) cv.findViewById(R.id.tv_qtan_content);
				hd.line = cv.findViewById(R.id.v_line);
				cv.setTag(hd);
			} else {
				hd = (Holder) cv.getTag();
			}
			
			hd.username.setText(PageHelp.disturbNickname(msg.getAuthor().getDisplayName()));
			hd.time.setText(PageHelp.getTimestr(msg.getReleaseTime()));
			hd.replynum.setText(Misc.toString(msg.getReplyTotal()));
			hd.content.setText(msg.getContent());
			// The divider line is hidden on the last row only.
			hd.line.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
			
			// 设置用户头像， 头像缓存取决于 用户的id，而不是circlefan 的 id
			User u = msg.getAuthor();
			String key = u.getPersistenceId().getId();
			// Avatars are cached by the author's user id. A cache miss shows the placeholder and
			// starts an AsyncImage load, which ends in onloaded.
			Bitmap bmp = getCache(key);
			if (null != bmp) {
				hd.usericon.setImageBitmap(bmp);
			} else {
				hd.usericon.setImageResource(R.drawable.unlogin);
				AsyncImage ai = new AsyncImage(QuestionAnswerActivity.this, u, hd.usericon);
				ai.setListener(QuestionAnswerActivity.this);
				ai.execute();
			}
			return cv;
		}
		private class Holder {
			ImageView usericon;
			TextView username;
			TextView time;
			TextView replynum;
			TextView content;
			View line;
		}
	}
	
	@Override
	public Bitmap asyncImage(Object... obj) {
		// Expects obj[0] to be the User passed first to AsyncImage in getView.
		return ((User)obj[0]).loadIconImage(true);
	}
	
	@Override
	public void onloaded(Bitmap bitmap, Object... obj) {
		// obj[1] is the row's ImageView, following the argument order in getView. A null bitmap is
		// neither cached nor shown, so the placeholder stays.
		String key = ((User)obj[0]).getPersistenceId().getId();
		if (null != bitmap) {
			// 缓存
			putCache(key, bitmap);
			// 设置图片
			ImageView iv = (ImageView) obj[1];
			iv.setImageBitmap(bitmap);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (DIALOG_APPEAL == id) {
			AlertDialog dialog2 = new AlertDialog(this);
			dialog2.setContentText("加入线圈即可发布提问~是否加入？");
			dialog2.setPostiveText("立即加入");
			dialog2.setNegativeText("以后再说");
			dialog2.setOnPositiveClickListener(new AlertDialog.OnPositiveClickListener() {
				@Override
				public void onPositiveClick(View view, AlertDialog dialog) {
					new ProcessCare().execute();
				}
			});
			dialog = dialog2.create_2();
		} else if (DIALOG_SHARE == id) {
			AlertDialog dialog2 = new AlertDialog(this);
			dialog2.setContentText("恭喜你成为这个线圈的线粉，可以享受这个线圈的线粉福利了！是否立即将这个消息分享到朋友圈？");
			dialog2.setNegativeText("以后再说");
			dialog2.setPostiveText("立即分享");
			dialog2.setOnPositiveClickListener(new AlertDialog.OnPositiveClickListener() {
				@Override
				public void onPositiveClick(View view, AlertDialog dialog) {
					share();
				}
			});
			dialog2.setOnNegativeClickListener(new AlertDialog.OnNegativeClickListener() {
				@Override
				public void onNegativeClick(View view, AlertDialog dialog) {
					// The share dialog is removed rather than dismissed, so a later showDialog
					// builds it again.
					removeDialog(DIALOG_SHARE);
					gotoView();
				}
			});
			dialog = dialog2.create_2();
		}
		else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/**
	 * 加入线圈
	 */
	private class ProcessCare extends AbstractAsyncTask<Void, Void> {
		public ProcessCare() {
			super(QuestionAnswerActivity.this, "正在入驻", true, false);
		}
		@Override
		protected Boolean doInBackground(Void... ar) {
			// The join result becomes the screen's joined state. The share bookkeeping and the
			// event log happen only when joining succeeded.
			m_HasAttend = m_CurGroup.routeAttention();
			if (m_HasAttend) {
				m_SnsService.shareDealing(m_CurGroup.getPersistenceId().getRemoteId());
				onEventLog("XIANQUAN_UNATTEND", m_CurGroup.getPersistenceId().getRemoteId());
			}
			return m_HasAttend;
		}
		@Override
		protected void onSuccess() {
			// 加入后粉丝数要增加
			if (null != m_CurGroup) {
				m_CurGroup.setFansAmount(m_CurGroup.getFansAmount() + 1);
				m_CurGroup.markTimestamp();
				m_CurGroup.flush();
			}
			// After the local fan count goes up, the user is offered a share. Either button of
			// that dialog leads on to the ask screen.
			showDialog(DIALOG_SHARE);
		}
		@Override
		protected void onFailure() {
			showmsg("加入失败");
		}
	}
	
	/**
	 * 跳转到提问界面
	 */
	private void gotoView() {
		// Opens the ask screen directly. It skips the login and joined checks that onClick makes,
		// because it is reached only after joining.
		Intent intent = new Intent(this, AskQuestionActivity.class);
		// 行程组
		intent.putExtra("object", m_CurGroup.getPersistenceId().getId());
		showAnimationEnter();
		startActivityForResult(intent, REQUEST_ASK);
	}
}
