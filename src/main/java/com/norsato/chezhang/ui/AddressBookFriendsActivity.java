/*
 * Splits the phone's contacts into those who already have an app account and those who do not, and
 * shows them in two collapsible lists. Loading runs as a two-step chain on worker threads.
 * processAddressFriends reads stored AddressFriend records or re-imports the contacts and posts
 * MSG_ADDRESS. When that step succeeds, the handler starts ProcessMatchFriends. It fills m_Haslist
 * and m_NoJionList from stored owners when offline, or from a server lookup by phone number when
 * online, and the handler then sizes and shows both lists. Rows in the joined list open a user
 * page and load avatars through AsyncImage and a bitmap cache. Rows in the other list offer a
 * WeChat share or an SMS invite.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.R;
import com.norsato.chezhang.ui.background.AsyncImage;
import com.norsato.chezhang.user.AddressFriend;
import com.norsato.chezhang.user.User;
import com.norsato.chezhang.user.UserService;
import com.norsato.chezhang.wxapi.SendToWX;
import com.norsato.tern.Persister;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AddressBookFriendsActivity extends FragmentBaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener, AsyncImage.OnAsyncListener {
	/**
	 * MSG_ADDRESS and MSG_MATCH go in msg.what and OK/FAIL go in msg.arg1, so the shared value 1
	 * never clashes.
	 */
	private final int MSG_ADDRESS = 1;
	private final int MSG_MATCH = 2;
	private final int OK = 1;
	private final int FAIL = 0;

	/**
	 * Runs on the main thread. A successful contact read starts the match step, so the loading
	 * dialog stays up across both steps. A failed read ends the chain and hides it. Once the
	 * activity is finishing, messages are dropped, so no step starts after back.
	 */
	private Handler m_Handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (isFinishing())
				return;
			switch (msg.what) {

			case MSG_ADDRESS:
				if (msg.arg1 == OK) {
					StartThread(MSG_MATCH, "好友加载中");
				} else {
					// hideLoading restores the header title, so it runs before the failure title is set.
					hideLoading();
					m_TvHeaderTitle.setText("未读取到好友信息");
				}
				break;
			case MSG_MATCH:
				if (msg.arg1 == OK) {
					// The worker thread filled both lists before sending the message, so they are
					// complete by the time they are read here.
					showNoJoinList();
					showJoinList();
				}
				// On FAIL both list sections stay hidden, because initViews hid them and nothing
				// here shows them.
				hideLoading();
				break;
			default:
				break;
			}
		}

	};

	// 已经加入线圈
	private View m_VJoin;
	private ListView m_LvJoin;
	private TextView m_TvJoinTitle;

	// 和没有加入线圈
	private View m_VNoJoin;
	private ListView m_LvNoJoin;
	private TextView m_TvNoJoinTitle;
	private NoJoinAdapter m_NoJoinAdapter;

	/**
	 * Written by the match worker, which clears them first so a rerun does not add duplicates, and
	 * read on the main thread only after MSG_MATCH arrives.
	 */
	private List<AddressFriend> m_Haslist = new ArrayList<AddressFriend>();
	private List<AddressFriend> m_NoJionList = new ArrayList<AddressFriend>();
	private JoinAdapter m_JoinAdapter;

	private Thread m_Thread;
	/**
	 * The worker reads this when it runs, so the action it performs is the one set by the latest
	 * StartThread call.
	 */
	private int m_AsyncAction;
	private UserService m_UserService;

	/** 从通讯录已经读取到得好友 **/
	private List<AddressFriend> m_AddressFriends;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addressbookfriends);
		initHeader("好友线圈", true);
		initViews();
		m_UserService = m_DataSource.getService(UserService.class);
		StartThread(MSG_ADDRESS, "好友加载中");
	}

	private void initViews() {
		m_VJoin = findViewById(R.id.v_jion);
		m_VNoJoin = findViewById(R.id.v_nojion);
		m_TvNoJoinTitle = (TextView) findViewById(R.id.tv_nojion);
		m_TvJoinTitle = (TextView) findViewById(R.id.tv_join);
		m_TvNoJoinTitle.setOnClickListener(this);
		m_TvJoinTitle.setOnClickListener(this);
		m_LvJoin = (ListView) findViewById(R.id.lv_join);
		m_LvNoJoin = (ListView) findViewById(R.id.lv_nojoin);
		// 先隐藏掉，肯定有数据的时候才显示这些列表
		hideView(m_VJoin, m_VNoJoin);

		m_NoJoinAdapter = new NoJoinAdapter();
		m_LvNoJoin.setAdapter(m_NoJoinAdapter);
		m_JoinAdapter = new JoinAdapter();
		m_LvJoin.setAdapter(m_JoinAdapter);
		m_LvJoin.setOnItemClickListener(this);
	}

	/**
	 * Shows the loading dialog before starting the worker. The handler hides it only when the
	 * chain ends, either on a failed read or after the match.
	 */
	private void StartThread(int action, String msg) {
		showLoading(msg);
		m_AsyncAction = action;
		m_Thread = new Thread(new Runnable() {

			@Override
			public void run() {
				if (MSG_ADDRESS == m_AsyncAction) {
					processAddressFriends();
				} else if (MSG_MATCH == m_AsyncAction) {
					ProcessMatchFriends();
				}
			}
		});
		m_Thread.start();
	}

	private void showNoJoinList() {
		ViewGroup.LayoutParams param = m_LvNoJoin.getLayoutParams();
		// Sizes the list to fit every row. For example, 3 rows, with dip2px turning 50 into 100 px
		// and a divider of 2 px, give 3*100 + 2*2 = 304 px.
		param.height = m_NoJionList.size()
				* PageHelp.dip2px(getMetrics(), 50)
				+ (m_NoJionList.size() - 1)
				* m_LvNoJoin.getDividerHeight();
		m_LvNoJoin.setLayoutParams(param);
		m_NoJoinAdapter.setData(m_NoJionList);
		m_TvNoJoinTitle.setText(m_NoJionList.size() + "位好友未加入线圈");
		showView(m_VNoJoin);
	}

	private void showJoinList() {
		ViewGroup.LayoutParams param = m_LvJoin.getLayoutParams();
		// Same sizing as the no-join list, but with 65-unit rows.
		param.height = m_Haslist.size() * PageHelp.dip2px(getMetrics(), 65)
				+ (m_Haslist.size() - 1) * m_LvJoin.getDividerHeight();
		m_LvJoin.setLayoutParams(param);
		m_JoinAdapter.setData(m_Haslist);
		m_TvJoinTitle.setText(m_Haslist.size() + "位好友已加入线圈");
		showView(m_VJoin);
	}

	private void ProcessMatchFriends() {
		Message msg = m_Handler.obtainMessage();
		msg.what = MSG_MATCH;
		m_Haslist.clear();
		m_NoJionList.clear();
		// Offline matching uses only owners saved by an earlier online match, so contacts never
		// matched online count as not joined.
		if (hasNoNet()) {
			matchWhennoNet(msg);
		} else {
			matchWhenhasNet(msg);
		}
		m_Handler.sendMessage(msg);
	}

	private void matchWhennoNet(Message msg) {
		for (AddressFriend af : m_AddressFriends) {
			if (af.getOwner() != null) {
				m_Haslist.add(af);
			} else {
				m_NoJionList.add(af);
			}
		}
		msg.arg1 = OK;
	}

	private void matchWhenhasNet(Message msg) {
		// 同时把用户信息缓存到本地----
		List<String> phones = new ArrayList<String>();
		for (AddressFriend af : m_AddressFriends) {
			phones.add(af.getMobile());
		}
		// The returned list is read by index against m_AddressFriends: a null entry means that
		// phone has no account, and a null list means the lookup failed.
		List<User> users = m_SystemService.loadAppUsingMsgList(phones);
		if (users == null) {
			msg.arg1 = FAIL;
		} else {
			msg.arg1 = OK;
			// The loop is bounded by the server list's size, and each user is paired with the
			// friend at the same index.
			for (int i = 0; i < users.size(); i++) {
				AddressFriend af = m_AddressFriends.get(i);
				User u = users.get(i);
				if (u != null) {
					u.markTimestamp();
					u.flush();
					// Saving the owner id lets later offline matches and the joined-row click find
					// this user.
					af.setOwner(u.getPersistenceId().getId());
					af.markTimestamp();
					af.flush();
					m_Haslist.add(af);
				} else {
					m_NoJionList.add(af);
				}

			}
		}

	}

	private void processAddressFriends() {
		Message msg = m_Handler.obtainMessage();
		msg.what = MSG_ADDRESS;
		List<AddressFriend> list = m_UserService.getLocalAddressFriends();
		// Above 2, the stored friends are reused as they are. Otherwise the stored records are
		// deleted and the contacts are read again. This class only reads that counter.
		if (m_Sp.getInt("isfirt_loadcontact", 0) > 2) { // 本地缓存起来得好友数据
			m_AddressFriends = list;
			msg.arg1 = OK;
		} else {
			// 先删除
			if (list != null && list.size() > 0) {
				Persister<AddressFriend> ps = m_DataSource
						.getPersister(AddressFriend.class);
				if (ps != null) {
					for (AddressFriend a : list) {
						ps.remove(a.getPersistenceId());
					}
				}
			}
			// 重新读通讯录信息
			List<OrderFillActivity.Passeger> psg = PageHelp.getPassegerFromContact(this);
			// With no contacts read, m_AddressFriends keeps whatever it held before, and the
			// handler ends the chain.
			if (psg == null || psg.size() == 0) {
				msg.arg1 = FAIL;
			} else {
				m_AddressFriends = saveFriends(psg);
				msg.arg1 = OK;
			}
		}
		m_Handler.sendMessage(msg);
	}

	/**
	 * Each contact becomes a new flushed record without an owner, so it lands in the no-join list
	 * until an online match sets one.
	 */
	private List<AddressFriend> saveFriends(List<OrderFillActivity.Passeger> psgs) {
		List<AddressFriend> list = new ArrayList<AddressFriend>();
		for (OrderFillActivity.Passeger p : psgs) {
			AddressFriend af = m_UserService.createAddressFriend();
			af.setMobile(p.mobile);
			af.setName(p.name);
			af.markTimestamp();
			af.flush();
			list.add(af);
		}
		return list;
	}

	@Override
	public void onBackPressed() {
		// The worker loops never check for interruption, so work already under way still completes
		// and posts its message, which the handler then drops.
		if (m_Thread != null && m_Thread.isAlive()) {
			m_Thread.interrupt();
		}
		super.onBackPressed();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent == m_LvJoin) {
			AddressFriend af = m_JoinAdapter.getItem(position);
			Intent intent = new Intent(this, UserInfoActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Passes the owner id saved during matching; every row in this list got one in either
			// match path.
			intent.putExtra("object", af.getOwner());
			startActivity(intent);
		}

	}

	private class JoinAdapter extends BaseAdapter {
		/**
		 * Starts empty so getCount works before any data arrives. setData ignores null and keeps
		 * the current list.
		 */
		List<AddressFriend> list = Collections.emptyList();

		public void setData(List<AddressFriend> list) {
			if (list != null) {
				this.list = list;
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public AddressFriend getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View cv, ViewGroup parent) {
			Holder hd = null;
			if (cv == null) {
				cv = getLayoutInflater().inflate(
						R.layout.address_friends_join_item, null);
				hd = new Holder(cv);
				cv.setTag(hd);
			} else {
				hd = (Holder) cv.getTag();
			}
			hd.init(position);
			return cv;
		}

		private class Holder {
			TextView name;
			ImageView header;
			TextView number;

			public Holder(View cv) {
				name = (TextView) cv.findViewById(R.id.tv_name);
				header = (ImageView) cv.findViewById(R.id.iv_header);
				number = (TextView) cv.findViewById(R.id.tv_number);
			}

			public void init(int position) {
				AddressFriend af = getItem(position);
				// u is null when the owner's User record is not stored locally; the row then shows
				// 0 joined circles and the default avatar.
				User u = m_DataSource.getPersister(User.class).get(
						af.getOwner());
				int numbe = 0;
				if (u == null) { // 没有加入，现在只用本地数据，无新用户数据
				} else {
					numbe = u.getAttCount();
				}
				name.setText(af.getName());
				number.setText("已加入" + numbe + "个线圈");
				// The default avatar is set first so a recycled row never keeps the previous
				// user's picture. The cache is tried next, keyed by user id, and a network load is
				// started only when the bitmap is not cached and the device is online.
				header.setImageResource(R.drawable.unlogin);
				if (u != null && u.getIconId() != null) {
					final Bitmap bmp = getCache(u.getPersistenceId().getId());
					if (bmp != null) {
						header.setImageBitmap(bmp);
					} else {
						if (!hasNoNet()) {
							AsyncImage ai = new AsyncImage(
									AddressBookFriendsActivity.this, u, header);
							ai.setListener(AddressBookFriendsActivity.this);
							ai.execute();
						}
					}
				}
			}
		}
	}

	private class NoJoinAdapter extends BaseAdapter {
		List<AddressFriend> list = Collections.emptyList();
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public AddressFriend getItem(int position) {
			return list.get(position);
		}
		public void setData(List<AddressFriend> list) {
			if (list != null) {
				this.list = list;
				notifyDataSetChanged();
			}
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View cv, ViewGroup parent) {
			Holder hd = null;
			if (cv == null) {
				cv = getLayoutInflater().inflate(
						R.layout.address_friends_nojoin_item, null);
				hd = new Holder(cv);
				cv.setTag(hd);
			} else {
				hd = (Holder) cv.getTag();
			}
			hd.init(position);
			return cv;
		}

		private class Holder {
			TextView name;
			Button wxinvite;
			Button ms;

			public Holder(View cv) {
				name = (TextView) cv.findViewById(R.id.tv_name);
				wxinvite = (Button) cv.findViewById(R.id.btn_wxinvite);
				ms = (Button) cv.findViewById(R.id.btn_sms);
				// The share listener does not depend on the row, so it is attached once when the
				// holder is made. The SMS button gets the row position as its tag on every bind.
				wxinvite.setOnClickListener(m_ShareListener);
			}

			public void init(int position) {
				AddressFriend af = getItem(position);
				name.setText(af.getName());
				ms.setTag(position);
				ms.setOnClickListener(m_SmsListener);
			}
		}

		private View.OnClickListener m_ShareListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// goToLogin uses request code 1000, which onActivityResult handles by refreshing
				// the login user. The share waits for a later click.
				if (!hasLogin()) {
					goToLogin(REQUEST_LOGIN);
					return;
				}
				BuyApplication by = getBuyApplication();
				SendToWX wx = by.getSendToWX();
				if (!wx.checkWX()) { // 检查是否有安装微信/微信版本是否支持分享到朋友圈
					showmsg("未安装微信，或微信版本不支持分享到朋友圈");
				} else {
					Bitmap bm = BitmapFactory
							.decodeResource(getResources(), R.drawable.icon_xq);
					wx.sendWebPage(
							bm,
							// url
							"http://share.example/sns/wxshare/invite.jspx?date="
									+ PageHelp.formatLongTime(new Date()),
							"做线粉，享优惠，低价购买长途车票", "我刚刚下载了线圈客户端，不但可以方便地订购各地长途车票，还有超多的购票优惠！超详尽的线路信息！以及超好玩的线圈互动社区！大家都快来成为“线粉”吧！",
							false);
				}
			}
		};
		/** 点击发送短信按钮 */
		private View.OnClickListener m_SmsListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Turns the tag set in Holder.init back into a row index; if it does not parse,
				// the -1 default makes the click do nothing.
				int position = Misc.toInt(
						Misc.toString(v.getTag()), -1);
				if (position > -1) {
					AddressFriend af = m_NoJoinAdapter.getItem(position);
					PageHelp.sendSmsForResult(AddressBookFriendsActivity.this,
							af.getMobile(), getSMSMsg(af), REQUEST_SENDSMS);
				}
			}
		};
	}

	private String getSMSMsg(AddressFriend af) {
		return "嗨~" + af.getName() + "！我在使用线圈客户端，购票可以享受优惠哦！"
				+ "点击 http://share.example/sns/xqdownload/xqapp.jspx?id=201407018 下载";
	}

	/**
	 * Only the login request is handled in onActivityResult, so a finished SMS send changes
	 * nothing here.
	 */
	private final int REQUEST_SENDSMS = 1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads the login user after a login that was not cancelled, so the next share click
		// passes the hasLogin check.
		if (requestCode == REQUEST_LOGIN && resultCode != RESULT_CANCELED) { // 用户登陆成功
			updateLoginUser();
		}
	}

	@Override
	public void onClick(View v) {
		if (m_TvJoinTitle == v) { // 切换已加入好友列表的折叠状态
			m_LvJoin.setVisibility(m_LvJoin.getVisibility() == View.GONE ? View.VISIBLE
					: View.GONE);
		} else if (m_TvNoJoinTitle == v) { // 切换未加入好友列表的折叠状态
			m_LvNoJoin.setVisibility(m_LvNoJoin.getVisibility() == View.GONE ? View.VISIBLE
					: View.GONE);
		}

	}

	@Override
	public void onloaded(Bitmap bitmap, Object... obj) {
		if (bitmap != null) {
			User u = (User) obj[0];
			putCache(u.getPersistenceId().getId(), bitmap);
			((ImageView) obj[1]).setImageBitmap(bitmap);
		}

	}

	@Override
	public Bitmap asyncImage(Object... obj) {
		// Supplies the bitmap for AsyncImage from the user's thumbnail icon, using the same User
		// object passed in by the holder.
		return ((User) obj[0]).loadThumbNailIconImage(true);
	}
}
