/*
 * Shows the fans of one route group ranked by contribution, together with a QR code for the group
 * and a button to join it. onCreate resolves the group from the data source, wires the list, its
 * footer and a scroll listener, then starts ProcessFansList for the current page and fills the QR
 * header. ProcessFansList fetches a page in the background and either replaces or appends to
 * m_FansList. It shares m_Page and m_HasNoMoreData with the footer click and the scroll listener.
 * Avatars come from the bitmap cache or from an AsyncImage task whose callbacks, asyncImage and
 * onloaded, load the image and cache it by user id. Joining runs ProcessCare, which reloads the
 * first page, raises the local fan count and offers a WeChat share through the DIALOG_SHARE
 * dialog.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.R;
import com.norsato.chezhang.sns.Fans;
import com.norsato.chezhang.sns.RouteGroup;
import com.norsato.chezhang.sns.SnsService;
import com.norsato.chezhang.ui.background.AsyncImage;
import com.norsato.chezhang.user.User;
import com.norsato.chezhang.wxapi.SendToWX;
import com.norsato.scaleView.GestureImageView;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.ActivityHelper;
import com.norsato.ui.app.Erweima;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.myview.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 圈子粉丝
 */
public class XQFansListActivity extends FragmentBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AsyncImage.OnAsyncListener {

	/**
	 * Id passed to showDialog after a successful join and matched again in onCreateDialog.
	 */
	private final int DIALOG_SHARE = 1;

	private SnsService m_SnsService;

	/**
	 * Route id from the "object_id" extra; it keys the QR cache entry, the QR and share URLs and
	 * every page request.
	 */
	private String m_XqRId;
	private RouteGroup m_Group;
	private View m_MainPage;
	private View m_Nofans;// 没有粉丝者页面

	private TextView m_TvXqName;
	private TextView m_TvXqNum;
	private TextView m_TvXqFans;
	private TextView m_TvXqAmount;
	private ImageView m_ImageQRCode;// 二维码

	private ListView m_LvFans;
	private FansAdapter m_FansAdapter;
	private View m_VFooter;
	private View m_Pb;
	private TextView m_TvFooter;

	/**
	 * Rows shown so far; a non-empty first load replaces it and each further page is appended to
	 * it.
	 */
	private List<Fans> m_FansList;
	private List<Fans> m_Ranks;

	/**
	 * Page index sent with each request; it starts at 0, grows by one per load-more and is rolled
	 * back when that page comes back empty.
	 */
	private int m_Page;
	/**
	 * A page shorter than this is taken as the last one.
	 */
	private final static int PAGESIZE = 10;
	/**
	 * Set once a page comes back short; from then on the footer click does nothing.
	 */
	private boolean m_HasNoMoreData = false;// 数据加载完成

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xq_fans);
		m_Res = getResources();
		Intent myIntent = getIntent();
		initHeader("线圈", true);
		m_MainPage = findViewById(R.id.lo_main_page);
		m_Nofans = findViewById(R.id.lo_no_fans);
		m_SnsService = m_DataSource.getService(SnsService.class);
		m_LvFans = (ListView) findViewById(R.id.lv_fans);
		m_LvFans.setOnItemClickListener(this);
		m_FansAdapter = new FansAdapter();
		// The footer is added here, before setAdapter below, because older Android versions only
		// accept footer views added before the adapter is set.
		initFootButton();
		m_XqRId = myIntent.getStringExtra("object_id");
		// The group object is looked up in the data source by the "unite_id" extra.
		String groupid = myIntent.getStringExtra("unite_id");
		m_Group = (RouteGroup) m_DataSource.getObject(groupid);
		// Without the group nothing below is wired, so the list stays empty and no request is
		// made.
		if (m_Group == null) {
			showmsg("数据信息丢失~");
			return;
		}
		findViewById(R.id.btn_attend).setOnClickListener(this);
		m_LvFans.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// 判断是否滚动到底部
					if (view.getLastVisiblePosition() == view.getAdapter().getCount() - 1 && view.getFirstVisiblePosition() != 0) {
						// Goes through the footer's click handler so its m_HasNoMoreData check and
						// progress bar apply here too.
						m_VFooter.performClick();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		m_LvFans.setAdapter(m_FansAdapter);
		loadFanslist(false);
		initQRCode();
	}

	private void initQRCode() {
		m_TvXqName = (TextView) findViewById(R.id.tv_xqname);
		m_TvXqNum = (TextView) findViewById(R.id.tv_xqnum);
		m_TvXqAmount = (TextView) findViewById(R.id.tv_xqamount);
		m_TvXqFans = (TextView) findViewById(R.id.tv_xqfans);
		m_ImageQRCode = (ImageView) findViewById(R.id.iv_code_image);
		// The QR bitmap is cached per route id, so it is rendered at 500 by 500 only when no
		// cached copy is found.
		Bitmap bt = getCache("erweima" + m_XqRId);
		if (bt == null) {
			String url = "http://xq.app.example/" + m_XqRId + ".xq";
			bt = Erweima.createQRImage(url, 500, 500);
			putCache("erweima" + m_XqRId, bt);
		}
		m_ImageQRCode.setImageBitmap(bt);
		final Bitmap btforback = bt;
		m_ImageQRCode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showLoading();
				showBigCode(btforback);
				hideLoading();
			}
		});
		m_TvXqName.setText(m_Group.getName());
		// The number label keeps its layout text when the group has no number.
		if (!Misc.isEmpty(m_Group.getNumber())) {
			m_TvXqNum.setText("线圈号  " + m_Group.getNumber());
		}
		m_TvXqAmount.setText("贡献总值  " + m_Group.getContribute());
		m_TvXqFans.setText("线粉  " + m_Group.getFansAmount());
	}

	/**
	 * Shows the given bitmap in a full-screen, title-less dialog with a zoomable image; tapping
	 * the image or pressing back closes it.
	 */
	private void showBigCode(Bitmap bt) {
		final Dialog dialog = new Dialog(this, R.style.theme_list_dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		android.view.Window win = dialog.getWindow();
		WindowManager.LayoutParams wlp = win.getAttributes();
		wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
		win.setAttributes(wlp);
		final GestureImageView iv = (GestureImageView) getLayoutInflater().inflate(R.layout.include_image, null);
		iv.setImageBitmap(bt);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(iv);
		dialog.setCancelable(true);
		dialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
		dialog.show();
	}

	public void initFootButton() {
		// Inflated against the list so its layout params fit, but not attached until addFooterView
		// below.
		m_VFooter = getLayoutInflater().inflate(R.layout.pull_to_refresh_footer, m_LvFans, false);
		m_TvFooter = ((TextView) m_VFooter.findViewById(R.id.tv_footer));
		m_Pb = m_VFooter.findViewById(R.id.pb_bt);
		m_VFooter.findViewById(R.id.v_footer).setBackgroundColor(Color.WHITE);
		m_VFooter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!m_HasNoMoreData) {
					showView(m_Pb);
					loadFanslist(true);
				}
			}
		});
		// Passing false for isSelectable keeps the footer out of item clicks, so onItemClick only
		// receives fan rows.
		m_LvFans.addFooterView(m_VFooter, null, false);
		// The footer text stays hidden until a request returns at least one fan.
		hideView(m_TvFooter);
	}

	private void loadFanslist(boolean loadmore) {
		new ProcessFansList(this, null, loadmore).execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		Fans fans = (Fans) parent.getAdapter().getItem(pos);
		User u = fans.getUser();
		// Rows whose fan has no user do nothing on click.
		if (u != null) {
			u.markTimestamp();
			Intent intent = new Intent(this, UserInfoActivity.class);
			intent.putExtra("object", u.getPersistenceId().getId());
			startActivity(intent);
		}
	}

	private class FansAdapter extends BaseAdapter {
		/**
		 * Starts empty so getCount is 0 before the first page arrives; setData ignores null, so
		 * the list is never null.
		 */
		private List<Fans> list = Collections.emptyList();
		LayoutInflater inflater = getLayoutInflater();

		public void setData(List<Fans> list) {
			if (list != null) {
				this.list = list;
				notifyDataSetChanged();
			}
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View cv, ViewGroup parent) {
			Fans rg = list.get(position);
			Holder hd;
			if (cv == null) {
				cv = inflater.inflate(R.layout.fans_item, null);
				hd = new Holder(cv);
				cv.setTag(hd);
			} else {
				hd = (Holder) cv.getTag();
			}
			hd.icon.setTag(rg.getPersistenceId().getId());
			// Rows 0 to 2 get the first, second and third medals; other rows hide the medal as
			// INVISIBLE, which keeps their spacing and clears a medal left on a recycled view.
			if (position == 0) {
				hd.reward.setVisibility(View.VISIBLE);
				hd.reward.setImageResource(R.drawable.reward_first);
			} else if (1 == position) {
				hd.reward.setVisibility(View.VISIBLE);
				hd.reward.setImageResource(R.drawable.reward_second);
			} else if (2 == position) {
				hd.reward.setVisibility(View.VISIBLE);
				hd.reward.setImageResource(R.drawable.reward_third);
			} else {
				hd.reward.setVisibility(View.INVISIBLE);
			}
			return hd.updateCV(rg, cv);
		}

		private class Holder {
			private ImageView icon;
			private TextView name;
			private TextView contribute;
			private ImageView reward;

			public Holder(View cv) {
				icon = (ImageView) cv.findViewById(R.id.img_user_icon);
				name = (TextView) cv.findViewById(R.id.tv_name);
				contribute = (TextView) cv.findViewById(R.id.tv_contribute);
				reward = (ImageView) cv.findViewById(R.id.iv_reward);
			}

			public View updateCV(Fans fans, View cv) {
				if (fans.getUser() != null) {
					name.setText(fans.getUser().getDisplayName());
				}
				// A negative contribution leaves the label as it was.
				if (fans.getContribute() >= 0) {
					contribute.setText(fans.getContribute() + " 贡献值");
				}
				User user = fans.getUser();
				if (user != null && !Misc.isEmpty(user.getIconId())) {
					Bitmap bm = getCache(user.getPersistenceId().getId());
					// With no network and no cached bitmap, the thumbnail is read synchronously
					// with the offline flag, so no task is started.
					if (bm == null && hasNoNet()) {
						bm = user.loadThumbNailIconImage(true);
					}
					if (bm != null) {
						icon.setImageBitmap(bm);
					} else {
						icon.setImageResource(R.drawable.unlogin);
						AsyncImage ai = new AsyncImage(XQFansListActivity.this, user, icon);
						ai.setListener(XQFansListActivity.this);
						ai.execute();
					}
				} else {
					icon.setImageResource(R.drawable.unlogin);
				}
				return cv;
			}
		}
	}

	/**
	 * Loads one page of fans in the background; loadmore chooses between appending the next page
	 * and replacing the list with the current page.
	 */
	protected class ProcessFansList extends AbstractAsyncTask<String, Boolean> {

		List<Fans> fansList;
		List<Fans> ranks;
		boolean loadmore;
		int currentsize;

		public ProcessFansList(Activity context, String msg, boolean loadmore) {
			super(context, msg, false, true);
			this.loadmore = loadmore;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// An empty or failed load-more gives the page back, so the next attempt asks for the
			// same page: page 2 advanced to 3, came back empty, and returns to 2. This runs before
			// the superclass handling.
			if (loadmore && (fansList == null || fansList.size() == 0)) {
				m_Page -= 1;
			}
			super.onPostExecute(result);
			if (loadmore) {
				hideView(m_Pb);
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			if (loadmore) {
				// The page is advanced here and undone in onPostExecute if nothing came back.
				m_Page += 1;
			}
			List<Fans> list = m_SnsService.loadXqfansFank(m_XqRId, m_Page);
			// A null list reports failure and leaves fansList null.
			if (list == null) {
				return false;
			}
			fansList = new ArrayList<Fans>();
			fansList = list;
			return true;
		}

		@Override
		protected void onSuccess() {
			if (loadmore) {
				// Example: a page of 7 is below 10, so loading stops and the footer reads "已加载全部";
				// a full page of 10 allows one more request.
				if (PAGESIZE > fansList.size()) {
					m_HasNoMoreData = true;
					m_TvFooter.setText("已加载全部");
				} else {
					m_HasNoMoreData = false;
				}
				// m_FansList is assigned only by a non-empty first load. If no first load has
				// assigned it, an empty list is created here for the appended page.
				if (m_FansList == null) {
					m_FansList = new ArrayList<Fans>();
				}
				m_FansList.addAll(fansList);
				m_FansAdapter.setData(m_FansList);
			} else {
				// An empty first page keeps any earlier rows in the adapter and swaps the main
				// page for the no-fans page.
				boolean haslist = fansList.size() > 0;
				if (haslist) {
					m_FansList = fansList;
					m_FansAdapter.setData(m_FansList);
				}
				// A short first page also hides the footer and marks the data complete, so neither
				// scrolling nor a tap asks for more.
				if (PAGESIZE > fansList.size()) {
					hideView(m_VFooter);
					m_HasNoMoreData = true;
				}
				m_MainPage.setVisibility(haslist ? View.VISIBLE : View.GONE);
				m_Nofans.setVisibility(!haslist ? View.VISIBLE : View.GONE);
				m_Ranks = ranks;
			}
			if (fansList.size() > 0) {
				showView(m_TvFooter);
			}
			// 添加完之后，设置listview的高度
			int v = (fansList.size() > 0 && m_Page == 0) ? m_TvFooter.getHeight() : 0;
			// The extra height is the footer text's height only for a non-empty page 0; later
			// pages pass 0.
			ActivityHelper.setListViewHeightBasedOnChildren(m_LvFans, v);
		}
	}

	/**
	 * Fills up to three ranking slots from m_Ranks, slot n only when the list has more than n
	 * entries, reusing a RankHolder from the slot layout's tag when one is present.
	 */
	private void initRankView() {
		RankHolder holder;
		if (m_Ranks.size() > 0) {
			Fans fans = m_Ranks.get(0);
			TextView name = (TextView) findViewById(R.id.tv_name_first);
			TextView contribute = (TextView) findViewById(R.id.tv_contribute_first);
			ImageView icon = (ImageView) findViewById(R.id.iv_icon_first);
			View layout = findViewById(R.id.lo_first);
			if (layout.getTag() == null) {
				holder = new RankHolder(icon, name, contribute, layout);
			} else {
				holder = (RankHolder) layout.getTag();
			}
			holder.updateRankFans(fans);
		}
		if (m_Ranks.size() > 1) {
			Fans fans = m_Ranks.get(1);
			TextView name = (TextView) findViewById(R.id.tv_name_second);
			TextView contribute = (TextView) findViewById(R.id.tv_contribute_second);
			ImageView icon = (ImageView) findViewById(R.id.iv_icon_second);
			View layout = findViewById(R.id.lo_second);
			if (layout.getTag() == null) {
				holder = new RankHolder(icon, name, contribute, layout);
			} else {
				holder = (RankHolder) layout.getTag();
			}
			holder.updateRankFans(fans);
		}
		if (m_Ranks.size() > 2) {
			Fans fans = m_Ranks.get(2);
			TextView name = (TextView) findViewById(R.id.tv_name_third);
			TextView contribute = (TextView) findViewById(R.id.tv_contribute_third);
			ImageView icon = (ImageView) findViewById(R.id.iv_icon_third);
			View layout = findViewById(R.id.lo_third);
			if (layout.getTag() == null) {
				holder = new RankHolder(icon, name, contribute, layout);
			} else {
				holder = (RankHolder) layout.getTag();
			}
			holder.updateRankFans(fans);
		}

	}

	private class RankHolder {
		private ImageView icon;
		private TextView name;
		private TextView contribute;
		private View layout;

		public RankHolder(ImageView icon, TextView name, TextView contribute, View layout) {
			this.icon = icon;
			this.name = name;
			this.contribute = contribute;
			this.layout = layout;
		}

		/**
		 * Works like the list row's holder but without the offline shortcut; a click on the slot
		 * opens the fan's user page only when the fan has a user.
		 */
		public void updateRankFans(Fans fans) {
			if (fans.getUser() != null) {
				name.setText(fans.getUser().getDisplayName());
			}
			if (fans.getContribute() >= 0) {
				contribute.setText(fans.getContribute() + " 贡献值");
			}
			if (fans.getUser() != null) {
				User user = fans.getUser();
				if (user != null && !Misc.isEmpty(user.getIconId())) {
					Bitmap bm = getCache(user.getPersistenceId().getId());
					if (bm != null) {
						icon.setImageBitmap(bm);
					} else {
						icon.setImageResource(R.drawable.unlogin);
						AsyncImage ai = new AsyncImage(XQFansListActivity.this, user, icon);
						ai.setListener(XQFansListActivity.this);
						ai.execute();
					}
				} else {
					icon.setImageResource(R.drawable.unlogin);
				}
				final String uid = fans.getUser().getPersistenceId().getId();
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(XQFansListActivity.this, UserInfoActivity.class);
						intent.putExtra("object", uid);
						startActivity(intent);
					}
				});
			}
		}

	}

	@Override
	public void onClick(View v) {
		if (R.id.btn_attend == v.getId()) {
			new ProcessCare().execute();
		}

	}

	/**
	 * Joins the group in the background behind a "请稍候..." message.
	 */
	private class ProcessCare extends AbstractAsyncTask<Void, Void> {
		boolean isCare;

		public ProcessCare() {
			super(XQFansListActivity.this, "请稍候...", true, false);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// routeAttention's result becomes the task's result; the join event is logged only
			// when it returns true.
			isCare = m_Group.routeAttention();
			if (isCare) {
				onEventLog("XIANQUAN_ATTEND", m_Group.getPersistenceId().getRemoteId());
			}
			return isCare;
		}

		@Override
		protected void onSuccess() {
			// Resets to page 0 so the reload below replaces the list with the first page.
			m_Page = 0;
			new ProcessFansList(XQFansListActivity.this, null, false).execute();
			// The count is raised locally by one and flushed rather than fetched again, then shown
			// in the header.
			m_Group.setFansAmount(m_Group.getFansAmount() + 1);
			m_Group.markTimestamp();
			m_Group.flush();
			m_TvXqFans.setText("线粉  " + m_Group.getFansAmount());
			showDialog(DIALOG_SHARE);
		}

		@Override
		protected void onFailure() {
			showmsg("加入线圈失败");
		}
	}

	@Override
	public Bitmap asyncImage(Object... params) {
		boolean hasnonet = hasNoNet();
		return ((User) params[0]).loadThumbNailIconImage(hasnonet);
	}

	@Override
	public void onloaded(Bitmap bitmap, Object... params) {
		// params[1] is the ImageView passed when the task was built; a null bitmap falls back to
		// the placeholder and is not cached.
		ImageView img = (ImageView) params[1];
		if (bitmap != null) {
			putCache(((User) params[0]).getPersistenceId().getId(), bitmap);
			img.setImageBitmap(bitmap);
		} else {
			img.setImageResource(R.drawable.unlogin);
		}
	}

	/**
	 * Shares the group's page to WeChat when it is installed and supported; the URL carries the
	 * route id and the current time as formatted by PageHelp.
	 */
	private void share() {
		BuyApplication by = getBuyApplication();
		SendToWX sw = by.getSendToWX();
		if (!sw.checkWX()) {
			showmsg("未安装微信，或微信版本不支持分享到朋友圈");
		} else {
			Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.icon_xq);
			String sdate = PageHelp.formatLongTime(new Date());
			String url = "http://share.app.example/sns/wxshare/focus.jspx?id=" + m_XqRId + "&date=" + sdate;
			String text = "做线粉，享优惠，低价购买长途车票";
			String des = "我刚成为了" + m_Group.getName() + "的线粉，可以以超低价购买这条线路的长途车票哦！大家快来下载线圈客户端，加入线圈做线粉，购票更省钱，每笔订单至少返现1元！";
			sw.sendWebPage(bm, url, text, des, true);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (DIALOG_SHARE == id) {
			AlertDialog dialog = new AlertDialog(this);
			dialog.setContentText("恭喜你成为这个线圈的线粉，可以享受这个线圈的线粉福利了！是否立即将这个消息分享到朋友圈？");
			dialog.setNegativeText("以后再说");
			dialog.setPostiveText("立即分享");
			dialog.setOnPositiveClickListener(new AlertDialog.OnPositiveClickListener() {
				@Override
				public void onPositiveClick(View view, AlertDialog alertDialog) {
					share();

				}
			});
			dialog.setOnNegativeClickListener(new AlertDialog.OnNegativeClickListener() {
				@Override
				public void onNegativeClick(View view, AlertDialog alertDialog) {
					// removeDialog drops the cached dialog so the next showDialog builds a fresh
					// one.
					removeDialog(DIALOG_SHARE);
				}
			});
			return dialog.create_2();
		}
		// Other ids go to the default handling.
		return super.onCreateDialog(id);
	}
}
