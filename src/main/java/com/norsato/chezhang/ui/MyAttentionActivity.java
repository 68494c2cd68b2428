/*
 * Shows the second main tab: two message summary rows and a list of followed groups, each with its
 * unread chat count. Data is read on newly started threads and handed back through m_Handler to
 * the UI thread. Each posted step is skipped once the activity is finishing or destroyed. Reloads
 * happen on every onResume and on two broadcasts, with the receiver registered in onCreate and
 * unregistered in onDestroy. Group icons come from the activity's bitmap cache or are loaded by
 * AsyncImage, which calls back into asyncImage and onloaded.
 */
package com.norsato.chezhang.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.sns.RouteGroup;
import com.norsato.chezhang.sns.SnsService;
import com.norsato.chezhang.sns.message.ConsultTalk;
import com.norsato.chezhang.sns.message.SystemMessage;
import com.norsato.chezhang.ui.background.AsyncImage;
import com.norsato.chezhang.user.User;
import com.norsato.tern.Persister;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.ActivityHelper;
import com.norsato.ui.app.MyTabActivity;
import com.norsato.ui.app.MyTabActivity.SubActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 我的关注（主界面第二个标签）：系统消息、乘车助手消息的摘要，以及关注的线圈和各自的未读群聊数
 */
public class MyAttentionActivity extends MyTabActivity implements SubActivity,
		OnClickListener, AdapterView.OnItemClickListener, AsyncImage.OnAsyncListener {

	/** 推送轮询、登录、注销等发出：消息或关注的线圈有变化；带updatelocad时只重读本地线圈 */
	public static final String BROADCAST_ALLMSG = "recive_allmsg";
	/** 消息已读等发出：重新统计消息数 */
	public static final String BROADCAST_SYSTEMMSG = "filter_systemmsg";
	/** 摘要类型：乘车助手（客服）消息 */
	static final int SUMMARY_CONSULT = 0;
	/** 摘要类型：系统消息 */
	static final int SUMMARY_SYSTEM = 1;

	/**
	 * Set in onCreate and then used from worker threads for unread counts and message lists.
	 */
	private SnsService m_SnsService;
	private View m_VSysMsg, m_VBusHelper;
	private TextView m_TvSysMsgNum, m_TvSysMsgContent;
	private TextView m_TvBusHelperNum, m_TvBusHelperContent;
	private ListView m_LvMyAttention;
	private AttentionAdapter m_Adapter;
	/**
	 * The last group list handed to the adapter; it is only written on the UI thread.
	 */
	private List<RouteGroup> m_Groups;
	/**
	 * Created during construction on the UI thread, so it posts to the main looper; worker threads
	 * use it to hand results back.
	 */
	private Handler m_Handler = new Handler();
	/**
	 * Lets onDestroy unregister the receiver only when it was registered, and never twice.
	 */
	private boolean m_HasResgisterReciver = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myattention);
		initHeader(R.string.myattention, false);
		// Must be set before the receiver is registered and before onResume starts a load, since
		// both lead to worker threads using m_SnsService.
		m_SnsService = m_DataSource.getService(SnsService.class);

		m_VSysMsg = findViewById(R.id.v_sysmsg);
		m_TvSysMsgNum = (TextView) findViewById(R.id.tv_sysmsg_num);
		m_TvSysMsgContent = (TextView) findViewById(R.id.tv_sysmsg_content);
		m_VBusHelper = findViewById(R.id.v_bushelper);
		m_TvBusHelperNum = (TextView) findViewById(R.id.tv_bushelper_num);
		m_TvBusHelperContent = (TextView) findViewById(R.id.tv_bushelper_content);
		m_VSysMsg.setOnClickListener(this);
		m_VBusHelper.setOnClickListener(this);

		m_LvMyAttention = (ListView) findViewById(R.id.lv_myattention);
		m_Adapter = new AttentionAdapter();
		m_LvMyAttention.setAdapter(m_Adapter);
		m_LvMyAttention.setOnItemClickListener(this);

		IntentFilter filter = new IntentFilter(BROADCAST_ALLMSG);
		filter.addAction(BROADCAST_SYSTEMMSG);
		// One receiver handles both actions; onReceive tells them apart only by the "updatelocad"
		// extra, not by the action.
		registerReceiver(m_Receiver, filter);
		m_HasResgisterReciver = true;
	}

	/**
	 * 显示时和每次回到本页都重读消息摘要和线圈未读数（已读状态可能在别的页面变了）
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs on first display, which is why onCreate starts no load of its own.
		processBroadcast();
	}

	@Override
	protected void onDestroy() {
		if (m_HasResgisterReciver) {
			unregisterReceiver(m_Receiver);
			m_HasResgisterReciver = false;
		}
		super.onDestroy();
	}

	private BroadcastReceiver m_Receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// With "updatelocad" set to true only the groups are reloaded and the message
			// summaries keep their text.
			if (intent.getBooleanExtra("updatelocad", false)) {
				loadLocalXianquan();
			} else {
				processBroadcast();
			}
		}
	};

	/**
	 * 后台重读本地保存的关注线圈，再刷新列表
	 */
	private void loadLocalXianquan() {
		// Each call starts its own thread, so two quick calls each post a full list, and the one
		// posted last is what stays shown.
		new Thread(new Runnable() {
			@Override
			public void run() {
				upateMyXianquan();
			}
		}).start();
	}

	/**
	 * 后台重读线圈和两类消息摘要，结果回到界面线程显示
	 */
	private void processBroadcast() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Groups are loaded before messages, and each part posts its own UI update, so the
				// list can appear before the summaries.
				upateMyXianquan();
				loadMessages();
			}
		}).start();
	}

	/**
	 * 在工作线程调用：读取线圈、排序，然后在界面线程刷新列表
	 */
	private void upateMyXianquan() {
		// Runs entirely on the worker thread, including one unread query per group; only the final
		// list goes to the UI thread.
		final List<RouteGroup> groups = getLoacalGroup();
		setTop(groups);
		m_Handler.post(new Runnable() {
			@Override
			public void run() {
				// The activity may have closed while the worker was loading, so the views are left
				// alone in that case.
				if (isFinishing() || isDestroyed()) {
					return;
				}
				m_Groups = groups;
				m_Adapter.setData(m_Groups);
				// After the data changes, ActivityHelper recomputes the ListView's height from its
				// child rows.
				ActivityHelper.setListViewHeightBasedOnChildren(m_LvMyAttention, 0);
			}
		});
	}

	/**
	 * 登录用户关注的线圈：id来自推送服务保存的"cared_group_list"（以';'分隔），线圈从本地存储读取，
	 * 未读数为别人发的未读群聊条数。未登录时为空。
	 */
	private List<RouteGroup> getLoacalGroup() {
		List<RouteGroup> groups = new ArrayList<RouteGroup>();
		// Without a login the empty list is still posted, which leaves the adapter showing no
		// rows.
		if (!hasLogin()) {
			return groups;
		}
		String userId = m_LoginUser.getPersistenceId().getId();
		Persister<RouteGroup> ps = m_DataSource.getPersister(RouteGroup.class);
		// Example: "a;;b" splits into "a", "" and "b", and the empty id is skipped. An empty
		// stored value gives one empty string, which is skipped too.
		String[] ids = m_Sp.getString("cared_group_list", "").split(";");
		for (String id : ids) {
			if (Misc.isEmpty(id)) {
				continue;
			}
			// Ids with no locally stored group are skipped without notice.
			RouteGroup rg = ps.get(id);
			if (rg != null) {
				// The count is the size of the list returned for the group's remote id and the
				// user's local id, so each group costs one service call.
				rg.unReadNumber = m_SnsService.unReadChatMessage(rg.getPersistenceId().getRemoteId(), userId).size();
				groups.add(rg);
			}
		}
		return groups;
	}

	/**
	 * 有未读群聊的线圈置顶（未读多的在前），其余保持原顺序
	 */
	private void setTop(List<RouteGroup> groups) {
		// Collections.sort is stable, so groups with equal counts keep their stored id order.
		// Example: counts 0, 3, 0, 5 sort to 5, 3, 0, 0, with the two zeros in their original
		// order.
		Collections.sort(groups, new Comparator<RouteGroup>() {
			@Override
			public int compare(RouteGroup lhs, RouteGroup rhs) {
				return rhs.unReadNumber - lhs.unReadNumber;
			}
		});
	}

	/**
	 * 在工作线程调用：系统消息取最新一条的标题，乘车助手取最后一条的内容，各带未读数
	 */
	private void loadMessages() {
		// The system summary is posted even when there are no messages; its content then stays
		// null and shows as empty text.
		final MessageSummary systemSummary = new MessageSummary();
		List<SystemMessage> systemMessages = m_SnsService.listSystemMessages();
		if (systemMessages != null && systemMessages.size() > 0) {
			// Element 0 is taken as the newest, while the consult list below takes its last
			// element.
			systemSummary.content = systemMessages.get(0).getTitle();
		}
		systemSummary.type = SUMMARY_SYSTEM;
		// The unread count is read even when the message list is empty or null.
		systemSummary.number = m_SnsService.ureadSystemMsgCount();
		m_Handler.post(new Runnable() {
			@Override
			public void run() {
				noticeUpdateMsg(systemSummary);
			}
		});

		final MessageSummary consultSummary = new MessageSummary();
		consultSummary.type = SUMMARY_CONSULT;
		List<ConsultTalk> consultTalks = m_SnsService.loadAssistantMessages();
		if (consultTalks != null && consultTalks.size() > 0) {
			// The consult unread count is read only when at least one talk exists; otherwise
			// number stays 0 and the badge is hidden.
			consultSummary.number = m_SnsService.ureadConsultTalkCount();
			consultSummary.content = consultTalks.get(consultTalks.size() - 1).getContent();
		}
		m_Handler.post(new Runnable() {
			@Override
			public void run() {
				noticeUpdateMsg(consultSummary);
			}
		});
	}

	/**
	 * 显示一类消息的摘要；未读数为0时隐藏数字
	 */
	private void noticeUpdateMsg(MessageSummary summary) {
		if (isFinishing() || isDestroyed()) {
			return;
		}
		// Only SUMMARY_SYSTEM selects the system views; any other type value fills the helper
		// views.
		TextView num = summary.type == SUMMARY_SYSTEM ? m_TvSysMsgNum : m_TvBusHelperNum;
		TextView content = summary.type == SUMMARY_SYSTEM ? m_TvSysMsgContent : m_TvBusHelperContent;
		content.setText(Misc.toString(summary.content));
		if (summary.number > 0) {
			num.setText(String.valueOf(summary.number));
			showView(num);
		} else {
			hideView(num);
		}
	}

	@Override
	public void onClick(View v) {
		if (m_VSysMsg == v) {
			startActivity(new Intent(this, SystemMsgActivity.class));
		} else if (m_VBusHelper == v) {
			startActivity(new Intent(this, HelperActivity.class));
		}
	}

	/**
	 * 打开线圈群聊
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row's group comes from the adapter's current list, so the position must match the
		// list the adapter last received.
		RouteGroup rg = m_Adapter.getItem(position);
		// markTimestamp runs before the chat opens, which is given the group's local id under
		// "unite_id".
		rg.markTimestamp();
		Intent intent = new Intent(this, GroupChatActivity.class);
		intent.putExtra("unite_id", rg.getPersistenceId().getId());
		startActivity(intent);
	}

	@Override
	public Bitmap asyncImage(Object... args) {
		// args follow the order passed to AsyncImage in getView: the User first, then the
		// ImageView. hasNoNet is passed to loadThumbNailIconImage.
		return ((User) args[0]).loadThumbNailIconImage(hasNoNet());
	}

	@Override
	public void onloaded(Bitmap bitmap, Object... args) {
		ImageView img = (ImageView) args[1];
		if (bitmap != null) {
			// The cache key is the user's local id, the same key getView reads, so later rows for
			// the same user skip the load.
			putCache(((User) args[0]).getPersistenceId().getId(), bitmap);
			img.setImageBitmap(bitmap);
		} else {
			// A failed load puts the default image back.
			img.setImageResource(R.drawable.unlogin);
		}
	}

	@Override
	public void dispatchNewIntent(Intent newIntent) {
	}

	@Override
	public void disPatchOnBackPressed() {
		// Forwards the back press from the tab host to this activity's own back handling.
		this.onBackPressed();
	}

	@Override
	public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * 一类消息的摘要：类型、未读数、最新内容
	 */
	final class MessageSummary {
		/**
		 * Holds SUMMARY_SYSTEM or SUMMARY_CONSULT and picks which row noticeUpdateMsg fills.
		 */
		int type;
		int number;
		String content;
	}

	/**
	 * 关注的线圈：线长头像、名称、线粉数和贡献值、未读群聊数
	 */
	private class AttentionAdapter extends BaseAdapter {
		/**
		 * Starts as an empty list so getCount and getView work before the first data arrives.
		 */
		private List<RouteGroup> m_List = Collections.emptyList();
		private LayoutInflater m_Inflater = getLayoutInflater();

		public void setData(List<RouteGroup> list) {
			// A null list is ignored and the rows already shown stay.
			if (list != null) {
				m_List = list;
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return m_List.size();
		}

		@Override
		public RouteGroup getItem(int position) {
			return m_List.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View cv, ViewGroup parent) {
			// A recycled row is reused, and every view in it is set again below, so no value from
			// its previous group remains.
			if (cv == null) {
				// Inflated with no parent, so layout parameters declared on the item's root are
				// not applied.
				cv = m_Inflater.inflate(R.layout.myattention_item, null);
			}
			RouteGroup rg = m_List.get(position);
			ImageView icon = (ImageView) cv.findViewById(R.id.iv_attention_usericon);
			TextView msgnum = (TextView) cv.findViewById(R.id.tv_groupmsg_num);
			((TextView) cv.findViewById(R.id.tv_attention_title)).setText(rg.getName());
			((TextView) cv.findViewById(R.id.tv_attention_content)).setText(new StringBuilder()
					.append(rg.getFansAmount()).append("\t线粉\t|\t")
					.append(rg.getContribute()).append("\t贡献总值").toString());
			// A group with no unread messages hides the badge instead of showing 0.
			if (rg.unReadNumber > 0) {
				msgnum.setText(String.valueOf(rg.unReadNumber));
				showView(msgnum);
			} else {
				hideView(msgnum);
			}
			User user = rg.getConductor();
			// With no conductor or no icon id, the default image is shown and nothing is loaded.
			if (user != null && user.getIconId() != null) {
				Bitmap bmp = getCache(user.getPersistenceId().getId());
				if (bmp != null) {
					icon.setImageBitmap(bmp);
				} else {
					// The placeholder shows until onloaded sets the loaded bitmap or the default
					// image again.
					icon.setImageResource(R.drawable.unlogin);
					AsyncImage ai = new AsyncImage(MyAttentionActivity.this, user, icon);
					ai.setListener(MyAttentionActivity.this);
					ai.execute();
				}
			} else {
				icon.setImageResource(R.drawable.unlogin);
			}
			return cv;
		}
	}
}
