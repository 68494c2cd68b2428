/*
 * Shows one route group: its name, counts, background image and the logged-in user's avatar, plus
 * a list of its routes loaded in the background together with the user's contribution value, which
 * also decides whether the user is a member. The group comes from the data source, or first from
 * SnsService when the loadNeeded extra is set, and initPageData then fills the page and starts the
 * loaders. Buying, chatting, commenting and reserving need membership, so non-members get a join
 * dialog; care() records the chosen action in m_CareType, ProcessCare joins, and gotoView resumes
 * that action after the share dialog or the share result. Route rows slide open through a queue of
 * AnimationSlide tasks that share state in the adapter.
 */
package com.norsato.chezhang.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.R;
import com.norsato.chezhang.activity.ActivityService;
import com.norsato.chezhang.sns.RouteGroup;
import com.norsato.chezhang.sns.SnsService;
import com.norsato.chezhang.sns.message.ChatRecord;
import com.norsato.chezhang.ticket.CoachSearchParams;
import com.norsato.chezhang.traffic.Route;
import com.norsato.chezhang.ui.background.AsyncImage;
import com.norsato.chezhang.ui.background.AsyncImage.OnAsyncListener;
import com.norsato.chezhang.user.User;
import com.norsato.chezhang.wxapi.SendToWX;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.myview.AlertDialog;
import com.norsato.ui.myview.AlertDialog.OnNegativeClickListener;
import com.norsato.ui.myview.AlertDialog.OnPositiveClickListener;
import com.norsato.ui.myview.MyProgressDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Serves as its own image listener (asyncImage runs off the UI thread and onloaded receives the
 * bitmap), as the route list's item listener and as the click listener for every view wired in
 * initViews.
 */
public class XianquanActivity extends FragmentBaseActivity implements
		OnAsyncListener, OnItemClickListener, OnClickListener {
	/**
	 * Membership flag, seeded from the HAS_CARDED extra and then overwritten by the contribution
	 * result in ProcessRoutes and by ProcessCare; it gates chat, comment, buy and the unread
	 * badge.
	 */
	private boolean m_HasCare;
	/**
	 * Read from the ask_att extra and used once by ProcessRoutes.onPostExecute, which clears it so
	 * a later route reload does not prompt to join again.
	 */
	private boolean m_AskForAtt;
	/**
	 * Set when the dialer returns; together with m_needShowRecord it makes the first onResume
	 * after the dialer only rearm m_needShowRecord, and the next onResume show DIALOG_FILLORDER.
	 */
	private boolean m_BackfromPhone;
	/**
	 * Request codes are matched in onActivityResult and dialog ids in onCreateDialog, so equal
	 * values across the two sets do not clash.
	 */
	private final int REQUEST_QUESTIONS = 2;
	private final int REQUEST_FANS = 3;
	boolean m_needShowRecord = true;
	private final int DIALOG_UNCARE = 1;
	private final int REQUEST_DIAL = 1;
	private RouteGroup m_Group;
	private final int DIALOG_FILLORDER = 2;
	private final int DIALOG_TOCARE = 3;
	private final int DIALOG_CHAT = 4;
	private final int DIALOG_COMMENT = 5;
	private final int DIALOG_RESERVE = 6;
	private final int DIALOG_SHARE = 9;
	private final int DIALOG_ASK_ATT = 7;
	private final int ASK_ATT_LOGIN = 8;
	/**
	 * Stored in m_CareType by care(type) so that gotoView can continue the action that asked for
	 * membership; -1 means no pending action.
	 */
	private final int TYPE_BUY = 1;
	private final int TYPE_CHAT = 2;
	private final int TYPE_COMMENT = 3;
	private final int TYPE_RESERVE = 4;
	private SnsService m_SnsService;
	private ScrollView m_Scroll;
	private View m_TvRule;
	private ListView m_LvRoute;
	private RouteAdapter m_Adpater;
	private TextView m_TvName;
	private TextView m_TvChat;
	private TextView m_TvQuestion;
	private TextView m_TvComment;
	private View m_VChat, m_VQuestion, m_VComment;
	private ImageView m_Header;
	private TextView m_TvUserName;
	private TextView m_TvContribute;
	private TextView m_TvFansNum;
	private TextView m_TvUserContribute;
	private ImageView m_BackImage;
	private ImageView btn_Care;
	private TextView m_TvMsgNumber;
	/**
	 * Local fan count, seeded from the group in updateViewsData, moved up or down by one in
	 * ProcessCare.onSuccess and then written back to the group.
	 */
	private int m_AllFans = 0;
	private String m_ObjectId;
	/**
	 * Row index set by onItemClick and read by gotoBuy, gotoReserve and gotoComment; getItem(-1)
	 * throws, and their catch blocks turn that into a message.
	 */
	private int m_Position = -1;
	/**
	 * Name of the route whose row button was last tapped; the order-record dialog passes it on.
	 */
	private String m_RouteSelected;
	private int m_CareType = -1;
	private Animation ani;
	private ActivityService m_ActivityService;
	/**
	 * True only between registerReceiver in share() and the matching unregister.
	 */
	private boolean hasRegist = false;
	private boolean m_FromScan = false;
	/**
	 * Unlike m_AskForAtt this copy is never cleared, so onBackPressed, gotoView and the dialogs
	 * keep treating the page as opened to ask for joining.
	 */
	private boolean m_IsAskForAtt;
	private TextView m_TvGroupNo;
	public static final String HAS_CARDED = "has_carded";
	public static final String FILTER_SHARE_RESULT = "filter_share_result";
	/**** 标记线圈号的点击是否由延时消息模拟触发 ****/
	private boolean m_IsPerformClick = false;
	/**
	 * Message 17 is sent 50 ms after initPageData so the group number view has been laid out and
	 * getLeft returns its real position; the flag makes onClick only indent the name instead of
	 * opening the fans list.
	 */
	private Handler m_Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (17 == msg.what) {
				m_IsPerformClick = true;
				m_TvGroupNo.performClick();
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_SnsService = m_DataSource.getService(SnsService.class);
		setContentView(R.layout.xianquan);
		Intent intent = getIntent();
		// Read before initViews so that setCarestate there draws the correct care icon.
		m_HasCare = intent.getBooleanExtra(HAS_CARDED, false);
		initViews();
		m_AskForAtt = intent.getBooleanExtra("ask_att", false);
		m_FromScan = intent.getBooleanExtra("fromscan", false);
		m_IsAskForAtt = m_AskForAtt;
		m_ActivityService = m_DataSource.getService(ActivityService.class);
		ani = AnimationUtils.loadAnimation(this, R.anim.loading_animation);
		m_ObjectId = Misc.toString(intent.getStringExtra("object"));
		boolean loadNeeded = intent.getBooleanExtra("loadNeeded", false);
		// With loadNeeded the group is fetched by ProcessLoadGroup, whose onSuccess calls
		// initPageData; otherwise the group must already be held by the data source under this id.
		if (loadNeeded) {
			new ProcessLoadGroup().execute(m_ObjectId);
		} else {
			initPageData(m_ObjectId);
		}
	}

	/**
	 * Looks the group up by local id; if it is absent the page closes. Otherwise text fills first,
	 * then the avatar, the route task (network only), the background and the delayed number-click
	 * message.
	 */
	private void initPageData(String objectId) {
		m_Group = (RouteGroup) m_DataSource.getObject(objectId);
		if (m_Group == null) {
			finish();
			showAnimationOut();
		} else {
			updateViewsData();
			loadHeader();
			loadRote();
			loadBackImage();
			m_Handler.sendEmptyMessageDelayed(17, 50);

		}
	}

	/**
	 * Uses the cached bitmap under the user's local id, or shows the placeholder and, when online,
	 * loads the icon through AsyncImage so onloaded replaces it.
	 */
	private void loadHeader() {
		User u = m_LoginUser;
		if (u != null && u.getIconId() != null) {
			Bitmap bmp = getCache(u.getPersistenceId().getId());
			if (bmp != null) {
				m_Header.setImageBitmap(bmp);
			} else {
				m_Header.setImageResource(R.drawable.unlogin);
				if (!hasNoNet()) {
					AsyncImage ai = new AsyncImage(this, u);
					ai.setListener(this);
					ai.execute();
				}
			}

		} else {
			m_Header.setImageResource(R.drawable.unlogin);
		}
	}

	/**
	 * Tries the memory cache under the remote id, then a synchronous loadImage with the cache flag
	 * true, and only if both give nothing and the device is online starts an AsyncImage load.
	 */
	private void loadBackImage() {
		String id = m_Group.getPersistenceId().getRemoteId();
		Bitmap bmp = getCache(id);
		boolean hasnonet = hasNoNet();
		if (bmp == null) {
			bmp = m_SystemService.loadImage(m_Group.getPersistenceId()
					.getRemoteId(), m_Group.getPersistenceId().getId(), true);
			putCache(id, bmp);
		}
		if (bmp != null) {
			m_BackImage.setImageBitmap(bmp);
			// The overlay is darkened only once a background bitmap is present, here or in
			// onloaded.
			findViewById(R.id.v_modal).setBackgroundColor(
					getResources().getColor(R.color.col_dar));
		} else {
			if (!hasnonet) {
				AsyncImage ai = new AsyncImage(this, m_Group);
				ai.setListener(this);
				ai.execute();
			}
		}
	}

	private void initViews() {
		m_Scroll = (ScrollView) findViewById(R.id.scroll);
		m_VtitleRight = btn_Care = (ImageView) findViewById(R.id.v_headRight);
		setCarestate();
		initHeader(R.string.routegroup, true);
		m_LvRoute = (ListView) findViewById(R.id.lv_route);
		// The list sits inside a ScrollView, so it does not scroll by itself and stays hidden
		// until ProcessRoutes sets an explicit height for all rows.
		m_LvRoute.setScrollContainer(false);
		hideView(m_LvRoute);
		m_LvRoute.setOnItemClickListener(this);
		m_Adpater = new RouteAdapter();
		m_LvRoute.setAdapter(m_Adpater);
		m_TvName = (TextView) findViewById(R.id.tv_name);
		m_TvChat = (TextView) findViewById(R.id.tv_chat);
		m_TvQuestion = (TextView) findViewById(R.id.tv_question);
		m_TvComment = (TextView) findViewById(R.id.tv_comment);
		m_VChat = findViewById(R.id.v_chat);
		m_VQuestion = findViewById(R.id.v_question);
		m_VComment = findViewById(R.id.v_comment);
		m_Header = (ImageView) findViewById(R.id.iv_userheader);
		m_TvContribute = (TextView) findViewById(R.id.tv_allcontrinum);
		m_TvContribute.setOnClickListener(this);
		m_TvFansNum = (TextView) findViewById(R.id.tv_fansnum);
		m_TvFansNum.setOnClickListener(this);
		m_TvRule = findViewById(R.id.v_rule);
		m_TvUserContribute = (TextView) findViewById(R.id.tv_usecontri);
		m_TvUserContribute.setText("");
		m_TvUserName = (TextView) findViewById(R.id.tv_usename);
		m_BackImage = (ImageView) findViewById(R.id.iv_group_bg);
		m_TvMsgNumber = (TextView) findViewById(R.id.tv_msgnum);
		m_TvMsgNumber.setText("");
		m_TvGroupNo = (TextView) findViewById(R.id.tv_group_no);
		// All these views, and the QR button below, dispatch through onClick by identity.
		initclickListener(m_VChat, m_VQuestion, m_VComment, btn_Care, m_TvRule,
				m_TvGroupNo);
		findViewById(R.id.btn_qrcode).setOnClickListener(this);
	}

	private void initclickListener(View... views) {
		for (View v : views) {
			v.setOnClickListener(this);
		}
	}

	private void updateUserName() {
		if (hasLogin()) {
			m_TvUserName.setText(m_LoginUser.getDisplayName());
		}
	}

	private void updateViewsData() {
		updateUserName();
		m_TvName.setText(m_Group.getName());
		m_TvChat.setText(m_Group.getFansAmount() + "人群聊");
		m_TvQuestion.setText(m_Group.getAppealNum() + "份问答");
		m_TvComment.setText(m_Group.getCommentNum() + "份点评");
		m_TvContribute.setText("贡献总值  " + m_Group.getContribute());
		m_TvFansNum.setText("线粉  " + m_Group.getFansAmount());
		// The group number line keeps its layout text when the group has no number.
		if (!Misc.isEmpty(m_Group.getNumber())) {
			m_TvGroupNo.setText("线圈号  " + m_Group.getNumber());
		}
		m_AllFans = m_Group.getFansAmount();// 初始化线粉数量
	}

	private void loadRote() {
		if (!hasNoNet()) {
			new ProcessRoutes().execute();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Kept so the gated actions know which route the user picked.
		m_Position = position;
		AniHolder an = new AniHolder(view.findViewById(R.id.v_name), position);
		// If another row is open, the queue gets that row's close first and then the tapped row's
		// slide; each AnimationSlide picks its direction from the row's topMargin when it is
		// created.
		if (m_Adpater.hasSeleted()) {
			m_Adpater.slideItem(new AniHolder(m_Adpater.selectedView,
					m_Adpater.getSeletedPosition()), an);
		} else {
			m_Adpater.slideItem(an);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A canceled login while asking to join leaves the page with a result; a successful login
		// refreshes the name and reloads routes and contribution.
		if (REQUEST_LOGIN == requestCode) {
			if (RESULT_CANCELED == resultCode) {
				if (m_IsAskForAtt) {
					onBackPressed();
				}
			} else {
				updateLoginUser();
				updateUserName();
				loadRote();
			}
		} else if (REQUEST_DIAL == requestCode) {
			m_BackfromPhone = true;
			m_needShowRecord = false;
		} else if (REQUEST_QUESTIONS == requestCode) {
			// A non-member returning from the question screen gets the page data rebuilt from the
			// data source.
			if (!m_HasCare) {
				initPageData(m_ObjectId);
			}
		} else if (requestCode == ASK_ATT_LOGIN) {
			if (resultCode != RESULT_CANCELED) {
				updateLoginUser();
				updateUserName();
				loadRote();
			}
		} else if (requestCode == REQUEST_FANS) {
			if (!m_HasCare) {
				initPageData(m_ObjectId);
			}
		}

	}

	@Override
	public void onClick(View v) {
		if (v == m_IB_BackBtn) {
			onBackPressed();
		} else {
			// Network is checked only for the care button; the other branches open screens
			// regardless.
			boolean hasnet = hasNoNet() ? false : true;
			if (btn_Care == v && hasnet) {
				if (!hasLogin()) {
					goToLogin(REQUEST_LOGIN);
				} else {
					// A member is asked to confirm leaving; a non-member joins at once with no
					// pending action.
					if (m_HasCare) {
						showDialog(DIALOG_UNCARE);
					} else {
						care(-1);
					}

				}
			} else if (m_VChat == v) {
				if (!hasLogin()) {
					goToLogin(REQUEST_LOGIN);
				} else {
					if (!m_HasCare) {
						showDialog(DIALOG_CHAT);
					} else {
						gotoChat();
					}
				}
			} else if (m_VQuestion == v) {
				Intent intent = new Intent(this,
						QuestionAnswerActivity.class);
				intent.putExtra("object", m_Group.getPersistenceId()
						.getId());
				intent.putExtra("hasAttend", m_HasCare);
				startActivityForResult(intent, REQUEST_QUESTIONS);
			} else if (m_VComment == v) {
				Intent intent = new Intent(this,
						XianQuanCommentListActivity.class);
				intent.putExtra("unite_id", m_Group.getPersistenceId()
						.getId());
				startActivity(intent);
			} else if (m_TvRule == v) {
				Intent intent = new Intent(this,
						ActivityRulesActivity.class);
				startActivity(intent);
			}
			else if (R.id.btn_qrcode == v.getId() || m_TvFansNum == v
					|| m_TvContribute == v || m_TvGroupNo == v) {
				/**** 由延时消息模拟点击触发时，只调整线圈名称的缩进 ****/
				if (m_IsPerformClick) {
					int left = m_TvGroupNo.getLeft();
					// Indents the group name to the number's left edge plus 3 dip; for example
					// left 120 px at density 2 gives padding 126 px.
					left += PageHelp.dip2px(getMetrics(), 3);
					m_TvName.setPadding(left, 0, 0, 0);
					m_IsPerformClick = false;
				} else {
					Intent intent = new Intent(this,
							XQFansListActivity.class);
					intent.putExtra("object_id", m_Group.getPersistenceId()
							.getRemoteId());
					intent.putExtra("unite_id", m_Group.getPersistenceId()
							.getId());
					intent.putExtra("isRank", false);
					startActivityForResult(intent, REQUEST_FANS);
				}
			}
		}
	}

	/**
	 * Records which gated action started the join, so gotoView can resume it once the share step
	 * ends.
	 */
	private void care(int type) {
		m_CareType = type;
		new ProcessCare(true, m_CareType).execute();
	}

	private void share() {
		BuyApplication by = getBuyApplication();
		SendToWX wx = by.getSendToWX();
		// Without a usable share client a message is shown and the receiver is never registered.
		if (!wx.checkWX()) {
			showmsg("未安装微信，或微信版本不支持分享到朋友圈");
		} else {
			// The receiver is registered only when a share is actually sent. hasRegist guards both
			// unregister paths, onReceive and onDestroy, because unregistering a receiver that is not
			// registered throws IllegalArgumentException.
			registerReceiver(m_ShareResultReciver, new IntentFilter(
					FILTER_SHARE_RESULT));
			hasRegist = true;
			Bitmap bm = BitmapFactory.decodeResource(getResources(),
					R.drawable.icon_xq);
			// The shared page address carries the group's remote id and the current time formatted
			// by PageHelp.
			wx.sendWebPage(
					bm,
					"http://share.example/sns/wxshare/focus.jspx?id="
							+ m_Group.getPersistenceId().getRemoteId()
							+ "&date=" + PageHelp.formatLongTime(new Date()),
					"做线粉，享优惠，低价购买长途车票",
					"我刚成为了" + m_Group.getName() + "的线粉，可以以超低价购买这条线路的长途车票哦！大家快来下载线圈客户端，加入线圈做线粉，购票更省钱，每笔订单至少返现1元！",
					true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Covers a share that was sent but whose result broadcast never arrived before the page
		// closed.
		if (hasRegist && m_ShareResultReciver != null) {
			unregisterReceiver(m_ShareResultReciver);
			hasRegist = false;
		}
	}

	/**
	 * On the share result it resumes the pending action, then unregisters itself so later
	 * broadcasts are ignored.
	 */
	BroadcastReceiver m_ShareResultReciver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			gotoView();
			if (hasRegist && m_ShareResultReciver != null) {
				unregisterReceiver(m_ShareResultReciver);
				hasRegist = false;
			}

		}
	};

	private void gotoComment() {
		// The catch covers a bad m_Position or a route list that has not loaded, and reports it as
		// lost cache.
		try {
			Route route = m_Adpater.getItem(m_Position);
			route.markTimestamp();
			Intent intent = new Intent(XianquanActivity.this,
					RouteCommontActivity.class);
			intent.putExtra("object", route.getPersistenceId().getId());
			intent.putExtra("unite_id", m_Group.getPersistenceId()
					.getRemoteId());
			startActivity(intent);
		} catch (Exception e) {
			showmsg("线路缓存丢失，需要重新刷新数据");
			BuyApplication._Logger.error("点评操作==》线路不存：" + e.getMessage());
		}
	}

	private void gotoChat() {
		Intent intent = new Intent(XianquanActivity.this,
				GroupChatActivity.class);
		intent.putExtra("unite_id", m_Group.getPersistenceId().getId());
		intent.putExtra("hasCare", m_HasCare);
		startActivity(intent);
	}

	/**
	 * The Activity calls this once per id and reuses the dialog on later showDialog calls; ASK_ATT
	 * and SHARE call removeDialog so their next showDialog rebuilds them.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_UNCARE) {
			AlertDialog alert = new AlertDialog(this);
			alert.setContentText("退出线圈，将会清除您在该线圈的所有贡献值，确认要退出吗？");
			alert.setOnPositiveClickListener(new OnPositiveClickListener() {
				@Override
				public void onPositiveClick(View view, AlertDialog alert) {
					// Leaving runs ProcessCare with no pending action.
					new ProcessCare(false, -1).execute();
				}
			});
			return alert.create_2();
		} else if (id == DIALOG_FILLORDER) {
			AlertDialog alert = new AlertDialog(this);
			alert.setContentText("您订票成功了吗？是否需要记录一下呢？");
			alert.setPostiveText("记录");
			alert.setNegativeText("不了");
			alert.setOnPositiveClickListener(new OnPositiveClickListener() {
				@Override
				public void onPositiveClick(View view, AlertDialog alert) {
					Intent intent = new Intent(XianquanActivity.this,
							RecordOrderActivity.class);
					intent.putExtra("route", m_RouteSelected);
					startActivity(intent);
				}
			});
			return alert.create_2();
		} else if (id == DIALOG_TOCARE) {
			AlertDialog alert = new AlertDialog(this);
			alert.setContentText("加入线圈，即享线粉购票优惠！是否加入该线圈？");
			alert.setPostiveText("立即加入");
			alert.setNegativeText("以后再说");
			// Joining here resumes buying through TYPE_BUY; declining buys without joining.
			alert.setOnPositiveClickListener(new OnPositiveClickListener() {
				@Override
				public void onPositiveClick(View view, AlertDialog alert) {
					care(TYPE_BUY);
				}
			});
			alert.setOnNegativeClickListener(new OnNegativeClickListener() {
				@Override
				public void onNegativeClick(View view, AlertDialog alert) {
					gotoBuy();
				}
			});
			return alert.create_2();
		} else if (id == DIALOG_CHAT) {
			AlertDialog alert = new AlertDialog(this);
			alert.setContentText("加入线圈即可和线粉们畅聊~是否加入？");
			alert.setPostiveText("立即加入");
			alert.setNegativeText("以后再说");
			alert.setOnPositiveClickListener(new OnPositiveClickListener() {
				@Override
				public void onPositiveClick(View view, AlertDialog alert) {
					care(TYPE_CHAT);
				}
			});
			return alert.create_2();
		} else if (id == DIALOG_COMMENT) {
			AlertDialog alert = new AlertDialog(this);
			alert.setContentText("加入线圈即可点评线路~是否加入？");
			alert.setPostiveText("立即加入");
			alert.setNegativeText("以后再说");
			alert.setOnPositiveClickListener(new OnPositiveClickListener() {
				@Override
				public void onPositiveClick(View view, AlertDialog alert) {
					care(TYPE_COMMENT);
				}
			});
			return alert.create_2();
		} else if (id == DIALOG_RESERVE) {
			AlertDialog alert = new AlertDialog(this);
			alert.setContentText("加入线圈即可进行电话预订~是否加入？");
			alert.setPostiveText("立即加入");
			alert.setNegativeText("以后再说");
			alert.setOnPositiveClickListener(new OnPositiveClickListener() {
				@Override
				public void onPositiveClick(View view, AlertDialog alert) {
					care(TYPE_RESERVE);
				}
			});
			// Declining still dials the route's phone without joining.
			alert.setOnNegativeClickListener(new OnNegativeClickListener() {
				@Override
				public void onNegativeClick(View view, AlertDialog alert) {
					gotoReserve();
				}
			});
			return alert.create_2();
		} else if (id == DIALOG_ASK_ATT) {
			AlertDialog alert = new AlertDialog(this);
			alert.setContentText("加入线圈，即享线粉购票优惠！是否加入该线圈？");
			alert.setPostiveText("立即加入");
			alert.setNegativeText("以后再说");
			// Cannot be dismissed by back or outside touch, so the user must join or decline.
			alert.setCancelable(false);
			alert.setCanceledOnTouchOutside(false);
			alert.setOnPositiveClickListener(new OnPositiveClickListener() {
				@Override
				public void onPositiveClick(View view, AlertDialog alert) {
					care(-1);
				}
			});
			alert.setOnNegativeClickListener(new OnNegativeClickListener() {
				@Override
				public void onNegativeClick(View view, AlertDialog alert) {
					// Removed so it is rebuilt, and in ask-for-join mode declining leaves the page
					// through onBackPressed.
					removeDialog(DIALOG_ASK_ATT);
					if (m_IsAskForAtt) {
						onBackPressed();
					}
				}
			});
			return alert.create_2();
		} else if (DIALOG_SHARE == id) {
			AlertDialog alert = new AlertDialog(this);
			alert.setContentText("恭喜你成为这个线圈的线粉，可以享受这个线圈的线粉福利了！是否立即将这个消息分享到朋友圈？");
			alert.setNegativeText("以后再说");
			alert.setPostiveText("立即分享");
			// In ask-for-join mode the share choice cannot be skipped by cancelling.
			if (m_IsAskForAtt) {
				alert.setCancelable(false);
				alert.setCanceledOnTouchOutside(false);
			}
			alert.setOnPositiveClickListener(new OnPositiveClickListener() {

				@Override
				public void onPositiveClick(View view, AlertDialog alertDialog) {
					share();
				}
			});
			alert.setOnNegativeClickListener(new OnNegativeClickListener() {

				@Override
				public void onNegativeClick(View view, AlertDialog alertDialog) {
					// Declining the share still continues the pending action through gotoView.
					removeDialog(DIALOG_SHARE);
					gotoView();
				}
			});
			return alert.create_2();
		} else {
			return super.onCreateDialog(id);
		}
	}

	private void gotoReserve() {
		try {
			Route route = m_Adpater.getItem(m_Position);
			String[] phone = route.getPhones();
			// Only the first phone number is used; a null, empty or blank first entry shows a
			// message instead.
			if (phone == null || phone.length == 0 || Misc.isEmpty(phone[0])) {
				showmsg("糟糕，电话丢失了！");
			} else {
				String reservePhone = phone[0];
				Intent intent = new Intent();
				// ACTION_DIAL opens the dialer with the number filled in; the result request lets
				// onActivityResult mark the return from the phone.
				intent.setAction(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + reservePhone));
				startActivityForResult(intent, REQUEST_DIAL);
			}
		} catch (Exception e) {
			showmsg("线路缓存丢失，需要重新刷新数据");
			BuyApplication._Logger.error("线路不存：" + e.getMessage());
		}
	}

	private void gotoBuy() {
		try {
			Route route = m_Adpater.getItem(m_Position);
			Calendar calendar = Calendar.getInstance();
			// The search date is tomorrow; Calendar.add rolls over month and year ends.
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			CoachSearchParams goParams = new CoachSearchParams(route,
					m_Group.getPersistenceId().getRemoteId(),
					calendar.getTime());
			Intent intent = new Intent(XianquanActivity.this,
					OrderFillActivity.class);
			intent.putExtra(OrderFillActivity.GO_COACH_SERACH_PARAM, goParams);
			startActivity(intent);
		} catch (Exception e) {
			showmsg("线路缓存丢失，需要重新刷新数据");
			BuyApplication._Logger.error("线路不存：" + e.getMessage());
		}
	}

	private void setCarestate() {
		btn_Care.setImageResource(m_HasCare ? R.drawable.style_btn_care
				: R.drawable.style_btn_nocare);
	}

	/**
	 * Resumes at most one pending action in a fixed order; with none, an ask-for-join page not
	 * opened from a scan is left.
	 */
	private void gotoView() {
		if (m_CareType == TYPE_BUY) {
			gotoBuy();
		} else if (m_CareType == TYPE_CHAT) {
			gotoChat();
		} else if (m_CareType == TYPE_COMMENT) {
			gotoComment();
		} else if (m_CareType == TYPE_RESERVE) {
			gotoReserve();
		} else if (m_IsAskForAtt && !m_FromScan) {
			onBackPressed();
		}

	}

	@Override
	public void onloaded(Bitmap bitmap, Object... obj) {
		// A null bitmap keeps the placeholder; obj[0] decides whether the result fills the
		// background (RouteGroup) or the avatar (User).
		if (bitmap != null) {
			if (obj[0] instanceof RouteGroup) {
				m_BackImage.setImageBitmap(bitmap);
				findViewById(R.id.v_modal).setBackgroundColor(
						getResources().getColor(R.color.col_dar));
			} else if (obj[0] instanceof User) {
				m_Header.setImageBitmap(bitmap);
			}
		}
	}

	@Override
	public Bitmap asyncImage(Object... obj) {
		// Cached images are requested only when offline; the RouteGroup branch always loads
		// m_Group's image, whatever group is passed.
		boolean useCache = hasNoNet();
		if (obj[0] instanceof RouteGroup) {
			return m_SystemService.loadImage(m_Group.getPersistenceId()
					.getRemoteId(), m_Group.getPersistenceId().getId(), useCache);
		} else if (obj[0] instanceof User) {
			return ((User) obj[0]).loadThumbNailIconImage(useCache);
		}
		return null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The badge is refreshed on each return, since unread chat counts can change while away.
		if (m_Group != null) {
			updateMsgNumber();
		}
		if (m_BackfromPhone) {
			// See m_BackfromPhone: the dial result clears m_needShowRecord, so this resume only
			// rearms it and the next one asks to record an order.
			if (m_needShowRecord) {
				m_BackfromPhone = false;
				showDialog(DIALOG_FILLORDER);
			} else {
				m_needShowRecord = true;
			}
		}
	}

	/*************************** 更新群聊消息未读个数 *********************************************/
	private void updateMsgNumber() {
		if (!hasLogin()) {
			hideView(m_TvMsgNumber);
		} else {
			List<ChatRecord> chatlist = m_SnsService.unReadChatMessage(
					m_Group.getPersistenceId().getRemoteId(), m_LoginUser
							.getPersistenceId().getId());
			// The badge shows only for members with at least one unread record; for example 3
			// unread records show "3".
			if (chatlist != null && chatlist.size() > 0 && m_HasCare) {
				int size = chatlist.size();
				m_TvMsgNumber.setText(Misc.toString(size));
				showView(m_TvMsgNumber);
			} else {
				hideView(m_TvMsgNumber);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// In ask-for-join mode the page returns RESULT_OK only for a member, with the group's
		// remote id or an empty string if the group never loaded.
		if (m_IsAskForAtt) {
			String id = "";
			if (m_Group != null) {
				id = m_Group.getPersistenceId().getRemoteId();
			}
			setResults(m_HasCare ? RESULT_OK : RESULT_CANCELED,
					new Intent().putExtra("caredid", id));
		} else {
			super.onBackPressed();
		}
	}

	/*************************** 加载线路及用户贡献值 *********************************************/
	private class ProcessRoutes extends AsyncTask<String, Integer, List<Route>> {
		Dialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = MyProgressDialog.create(XianquanActivity.this, "更新中", true,
					true);
			dialog.show();
			// Cancelling the progress dialog leaves the page rather than showing it half filled.
			dialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					onBackPressed();
				}
			});
		}

		protected List<Route> doInBackground(String... params) {
			// A logged-in user's contribution is published before the routes are fetched; a
			// logged-out user publishes nothing, so m_HasCare keeps its previous value.
			if (hasLogin()) {
				int contri = m_Group.loadFansContribute(m_LoginUser
						.getPersistenceId().getRemoteId());
				publishProgress(contri);
			}
			List<Route> rts = m_Group.listRoutes();
			return rts;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Any value of zero or more means membership: 0 shows "0 贡献值", -1 shows the not-joined
			// text.
			m_HasCare = values[0] >= 0;
			if (m_HasCare) {
				m_TvUserContribute.setText(values[0] + " 贡献值");
				updateMsgNumber();
			} else {
				m_TvUserContribute.setText("未加入线圈");
			}
			setCarestate();
		}

		@Override
		protected void onPostExecute(List<Route> result) {
			dialog.dismiss();
			dialog.hide();
			if (m_AskForAtt) {
				if (!m_HasCare) {
					// Login comes first and returns before the routes are filled; after login,
					// loadRote reruns this task and reaches the prompt again.
					if (!hasLogin()) {
						goToLogin(ASK_ATT_LOGIN);
						return;
					}
					showDialog(DIALOG_ASK_ATT);
				} else {
					showmsg("已加入线圈");
				}
				m_AskForAtt = false;
			}
			if (needExcute(this) && result != null) {
				showView(m_LvRoute);
				m_Adpater.setData(result);
				ViewGroup.LayoutParams params = m_LvRoute.getLayoutParams();
				// Wraps the list to its full height inside the ScrollView: three routes at density
				// 2 with 1 px dividers give 3×120 + 2×1 = 362 px.
				params.height = result.size()
						* PageHelp.dip2px(getMetrics(), 60)
						+ (result.size() - 1) * m_LvRoute.getDividerHeight();
				m_LvRoute.setLayoutParams(params);
				m_Scroll.scrollTo(0, 0);
			}
		}
	}

	/****************************** 异步线路加载出点的信息 **********************************/
	private class ProcessRoutePromo extends
			AbstractAsyncTask<String, String> {
		/**
		 * Loads one route's fan promotion for a row holder; a null promo counts as failure, and an
		 * empty promo succeeds but hides the voucher views.
		 */
		String promo;
		RouteAdapter.Holder holder;
		Route route;

		public ProcessRoutePromo(RouteAdapter.Holder holder, Route route) {
			super(XianquanActivity.this, null, false, true);
			this.holder = holder;
			this.route = route;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			promo = m_ActivityService.getRoutePromo(route.getPersistenceId()
					.getRemoteId(), m_Group.getPersistenceId().getId());
			return promo != null ? true : false;
		}

		@Override
		protected void onSuccess() {
			// The spinner stops and hides in both outcomes.
			holder.myloading.clearAnimation();
			if (!Misc.isEmpty(promo)) {
				holder.voucherPrice.setText(promo);
				showView(holder.lv_voucher, holder.voucherPrice, holder.lv_promo);
			} else {
				hideView(holder.lv_voucher, holder.voucherPrice, holder.lv_promo);
			}
			holder.myloading.setVisibility(View.GONE);
		}

		@Override
		protected void onFailure() {
			holder.myloading.clearAnimation();
			holder.myloading.setVisibility(View.GONE);
		}

	}

	/*************************** 异步加入或退出线圈 ******************************/
	private class ProcessCare extends AbstractAsyncTask<Void, Void> {
		boolean isCare;

		/**
		 * The type argument is kept in m_CareType by care(); the task itself uses only isCare.
		 */
		public ProcessCare(boolean isCare, int type) {
			super(XianquanActivity.this, isCare ? "正在入驻" : "退出线圈中", true,
					false);
			this.isCare = isCare;
		}

		protected Boolean doInBackground(Void... params) {
			boolean b;
			if (isCare) {
				b = m_Group.routeAttention();
				// Only a successful join shares dealing and logs the attend event.
				if (b) {
					m_SnsService.shareDealing(m_Group.getPersistenceId()
							.getRemoteId());
					onEventLog("XIANQUAN_ATTEND", m_Group
							.getPersistenceId().getRemoteId());
				}
			} else {
				b = m_Group.routeUnAttention();
				m_HasCare = false;
				if (b) {
					PageHelp.setHadJoinedXQ(XianquanActivity.this, true);
					onEventLog("XIANQUAN_UNATTEND", m_Group
							.getPersistenceId().getRemoteId());
				}
			}
			return b;
		}

		/**
		 * Counts are adjusted locally rather than reloaded: 41 fans becomes 42 and "42人群聊" after
		 * joining, and the new value is written back to the group.
		 */
		protected void onSuccess() {
			sendBroadcast(new Intent("recive_allmsg"));
			m_HasCare = isCare;
			setCarestate();
			if (m_HasCare) {
				PageHelp.setToggleAwoke(XianquanActivity.this, true);
				m_TvUserContribute.setText(0 + "贡献值");
				m_AllFans += 1;
				m_TvFansNum.setText("线粉  "
						+ Misc.toString(Integer.valueOf(m_AllFans)));
				m_TvChat.setText(m_AllFans + "人群聊");
				updateMsgNumber();
			} else {
				m_AllFans -= 1;
				m_TvFansNum.setText("线粉  "
						+ Misc.toString(Integer.valueOf(m_AllFans)));
				m_TvChat.setText(m_AllFans + "人群聊");
				m_TvUserContribute.setText("未加入线圈");
				updateMsgNumber();
			}
			m_Group.setFansAmount(m_AllFans);
			m_Group.markTimestamp();
			// Only a join offers sharing; that dialog then resumes the pending action through
			// gotoView.
			if (isCare) {
				showDialog(DIALOG_SHARE);
			}
		}

		@Override
		protected void onFailure() {
			showmsg((isCare ? "加入" : "退出") + "线圈失败");
		}

	}

	private class ProcessLoadGroup extends
			AbstractAsyncTask<String, String> {

		public ProcessLoadGroup() {
			super(XianquanActivity.this, "线圈数据加载中", true, false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Fetched by the id from the intent; a null result routes to onFailure, which closes
			// the page.
			m_Group = m_SnsService.loadRouteGroup(params[0]);
			return m_Group != null ? true : false;
		}

		@Override
		protected void onSuccess() {
			m_Group.markTimestamp();
			// initPageData reads the group from the data source by its local id, and closes the
			// page if it is not found there.
			initPageData(m_Group.getPersistenceId().getId());
		}

		@Override
		protected void onFailure() {
			showmsg("线圈数据加载失败！");
			finish();
		}

	}

	/************************************ 适配器的部分 ********************************************/
	private class RouteAdapter extends BaseAdapter {
		public static final String OPEARTION_HIDE = "opeartion_hide";
		public static final String OPEARTION_COMMENT = "opeartion_comment";
		public static final String OPEARTION_BUY = "opeartion_buy";
		public static final String OPEARTION_DETAIL = "opeartion_detail";
		public static final String OPEARTION_RESERVE = "opeartion_reserve";

		public static final String TXT_RESERVE = "电话预订";
		public static final String TXT_BUY = "购买车票";

		private boolean isAnimation;
		private View selectedView;
		private LayoutInflater inflater = getLayoutInflater();
		private List<Route> routes = Collections.emptyList();
		private List<AniHolder> ani = new ArrayList<AniHolder>();
		private final String ARROW = "→";
		private final String LINE = "-";
		private int sleposition = -1;

		private RouteAdapter() {
		}

		/**
		 * A null list is ignored; new data clears the open-row selection.
		 */
		public void setData(List<Route> routes) {
			if (routes != null) {
				this.routes = routes;
				notifyDataSetChanged();
				sleposition = -1;
			}
		}

		public boolean hasSeleted() {
			return sleposition >= 0;
		}

		public int getSeletedPosition() {
			return sleposition;
		}

		public void setSeletedPosition(int position) {
			sleposition = position;
		}

		@Override
		public int getCount() {
			return routes.size();
		}

		@Override
		public Route getItem(int position) {
			return routes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View cv, ViewGroup parent) {
			Route rt = routes.get(position);
			final Holder hd;
			if (cv == null) {
				cv = inflater.inflate(R.layout.xianquan_item,
						null);
				hd = new Holder(cv, position);
				cv.setTag(hd);
			} else {
				hd = (Holder) cv.getTag();
				// Recycled rows get their new position so the shared listener reads the right
				// route.
				hd.position = position;
			}
			setListener(hd.btnHide, hd.reserve, hd.detail, hd.comment);
			// Dashes in the route name are shown as arrows.
			hd.name.setText(Misc.toString(rt.getRouteName()).replace(LINE,
					ARROW));
			hd.setpurchaseView(rt, hd);
			return cv;
		}

		/**
		 * Requests are dropped while a slide runs; otherwise all holders are queued and the first
		 * starts, and each finished slide chains the next.
		 */
		public synchronized void slideItem(final AniHolder... hd) {
			if (hd == null || hd[0].view == null
					|| m_Adpater.isAnimation == true) {
				return;
			}
			ani.addAll(Arrays.asList(hd));
			if (m_Adpater.isAnimation == false) {
				m_Adpater.isAnimation = true;
				new AnimationSlide(hd[0]).execute();
			}
		}

		private void setListener(View... views) {
			for (View v : views) {
				v.setOnClickListener(ls);
			}
		}

		private OnClickListener ls = new OnClickListener() {
			public void onClick(View v) {
				// The Holder is the tag of the row root, three parents above the tapped button.
				final Holder hd = (Holder) ((View) v.getParent().getParent()
						.getParent()).getTag();
				String tag = Misc.toString(v.getTag());
				final int position = hd.position;

				Route route = m_Adpater.getItem(position);
				m_RouteSelected = route.getRouteName();

				// The button's tag picks the action; setpurchaseView can change the reserve button
				// between reserve and buy.
				if (OPEARTION_RESERVE.equals(tag)) {
					if (!hasLogin()) {
						goToLogin(REQUEST_LOGIN);
					} else {
						gotoReserve();
					}
				} else if (OPEARTION_DETAIL.equals(tag)) {
					route.markTimestamp();
					Intent intent = new Intent(XianquanActivity.this,
							RouteDetailActivity.class);
					intent.putExtra("object", route.getPersistenceId()
							.getId());
					startActivity(intent);
				} else if (OPEARTION_COMMENT.equals(tag)) {
					if (!hasLogin()) {
						goToLogin(REQUEST_LOGIN);
					} else {
						if (m_HasCare) {
							gotoComment();
						} else {
							showDialog(DIALOG_COMMENT);
						}
					}
				} else if (OPEARTION_BUY.equals(tag)) {
					if (!hasLogin()) {
						goToLogin(REQUEST_LOGIN);
					} else {
						if (m_HasCare) {
							gotoBuy();
						} else {
							showDialog(DIALOG_TOCARE);
						}
					}
				} else {
					// The hide button only slides the row back.
					slideItem(new AniHolder(hd.vname, position));
					return;
				}
				// Other actions slide the row back one second later, after the action has started.
				m_LvRoute.postDelayed(new Runnable() {
					public void run() {
						slideItem(new AniHolder(hd.vname, position));
					}
				}, 1000);
			}
		};

		/**
		 * Moves a row view's top margin in 18 px steps every 10 ms between 0 and minus 61 dip; a
		 * zero margin at creation means slide up, anything else slide back.
		 */
		private class AnimationSlide extends
				AsyncTask<View, Integer, Void> {

			private int height;
			private int position;
			private MarginLayoutParams mp;
			private boolean isSlideToTop;
			private int from, to, diff;
			private View view;
			private AniHolder hd;

			public AnimationSlide(AniHolder hd) {
				this.hd = hd;
				view = hd.view;
				position = hd.position;
				mp = (MarginLayoutParams) view.getLayoutParams();
				isSlideToTop = mp.topMargin == 0;

				height = PageHelp.dip2px(getMetrics(), 61);
				from = isSlideToTop ? 0 : 0 - height;
				to = isSlideToTop ? 0 - height : 0;
				diff = isSlideToTop ? -18 : 18;
			}

			@Override
			protected Void doInBackground(View... params) {
				int h = from;
				while (true) {
					// At density 2 the target is -122: steps -18 … -108, then -126 passes the
					// target and the loop ends after 7 updates.
					h = h + diff;
					publishProgress(h);
					if ((isSlideToTop && h < to) || (!isSlideToTop && h > to)) {
						break;
					}
					SystemClock.sleep(10);
				}
				return null;
			}

			protected void onProgressUpdate(Integer... values) {
				int value = values[0];
				if (isSlideToTop) {
					// Clamps overshoot so the margin never goes past the target.
					mp.topMargin = value <= to ? to : value;
				} else {
					mp.topMargin = value > to ? to : value;
				}
				view.setLayoutParams(mp);
			}

			protected void onPostExecute(Void result) {
				mp.topMargin = to;
				view.setLayoutParams(mp);
				// A row that slid up becomes the open row; a row that slid back clears the
				// selection.
				m_Adpater.setSeletedPosition(isSlideToTop ? position : -1);
				m_Adpater.selectedView = isSlideToTop ? view : null;
				// AniHolder keeps Object equality, so this removes exactly the finished instance
				// before the next one starts.
				m_Adpater.ani.remove(hd);
				if (m_Adpater.ani.size() > 0) {
					new AnimationSlide(m_Adpater.ani.get(0)).execute();
				} else {
					m_Adpater.isAnimation = false;
				}
			}

		}

		private class Holder {
			TextView name;
			View vname;
			TextView btnHide;
			TextView reserve;
			TextView detail;
			TextView comment;
			View linefirst;
			View lv_promo;
			View lv_voucher;
			TextView voucherPrice;
			ImageView myloading;
			int position;

			/**
			 * Resets the promo views on each bind because rows are recycled; routes that are
			 * bookable but not for sale get the reserve action, the rest the buy action and, when
			 * needed, an async promo load.
			 */
			public void setpurchaseView(Route route, Holder holder) {
				holder.voucherPrice.setText("");
				hideView(holder.lv_promo, holder.lv_voucher);
				showView(reserve, linefirst);
				if (route.isCanBook() && route.isCanSale() == false) {
					reserve.setText(TXT_RESERVE);
					reserve.setTag(OPEARTION_RESERVE);
				} else {
					reserve.setText(TXT_BUY);
					reserve.setTag(OPEARTION_BUY);
					holder.lv_promo.setVisibility(View.VISIBLE);
					if (route.loadFansPromoNeeded()) {
						holder.myloading.setVisibility(View.VISIBLE);
						holder.myloading.startAnimation(XianquanActivity.this.ani);
						new ProcessRoutePromo(holder, route).execute();
					}
				}

			}

			/**
			 * Sets default action tags, which setpurchaseView may replace on the reserve button.
			 */
			public Holder(View cv, int positon) {
				name = (TextView) cv.findViewById(R.id.tv_name);
				vname = cv.findViewById(R.id.v_name);
				btnHide = (TextView) cv.findViewById(R.id.iv_hide);
				reserve = (TextView) cv.findViewById(R.id.tv_reserve);
				detail = (TextView) cv.findViewById(R.id.tv_detail);
				comment = (TextView) cv.findViewById(R.id.tv_comment);
				linefirst = cv.findViewById(R.id.v_linefirst);
				lv_promo = cv.findViewById(R.id.v_promo);
				lv_voucher = cv.findViewById(R.id.lv_voucher);
				voucherPrice = (TextView) cv.findViewById(R.id.tv_voucher);
				myloading = (ImageView) cv.findViewById(R.id.iv_loading);
				btnHide.setTag(OPEARTION_HIDE);
				reserve.setTag(OPEARTION_RESERVE);
				detail.setTag(OPEARTION_DETAIL);
				comment.setTag(OPEARTION_COMMENT);
				this.position = positon;
			}
		}
	}

	/**
	 * Pairs a row's sliding view with its list position for the slide queue.
	 */
	private class AniHolder {
		View view;
		int position;

		public AniHolder(View view, int position) {
			this.view = view;
			this.position = position;
		}

	}

}
