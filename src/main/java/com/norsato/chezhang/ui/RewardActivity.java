/*
 * Shows the logged-in user's reward log as a paged pull-to-refresh list and opens the record
 * behind a tapped entry. onCreate wires the RefreshListView and adapter, then either shows locally
 * cached logs or starts a refresh. Refresh and load-more callbacks both go through loadRewards,
 * whose ProcessLogs task fetches page m_Page in the background and then, on the UI thread, updates
 * the adapter, the footer state and the empty view. m_Page is shared by onCreate, the background
 * fetch and the result step: a refresh resets it to 1 and each non-empty page advances it. Without
 * a login the login screen is started, and its result either refreshes the list or closes this
 * screen.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.sns.AppealMessage;
import com.norsato.chezhang.sns.Comment;
import com.norsato.chezhang.sns.SnsService;
import com.norsato.chezhang.user.RewardLog;
import com.norsato.ui.app.MyTabActivity;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.app.RefreshListView;

import java.util.Collections;
import java.util.List;

public class RewardActivity extends FragmentBaseActivity implements AdapterView.OnItemClickListener, RefreshListView.PullToRefreshListener, RefreshListView.OnloadMoreListener, View.OnClickListener {
	public static final String NEEDREFRESH = "needrefresh";
	/**
	 * Number of logs counted as a full page: a page with fewer entries is taken to be the last
	 * one.
	 */
	private static final int PAGESIZE = 15;

	private LayoutInflater m_Inflater;
	private RefreshListView m_Refreshview;
	private ListView m_List;
	private RewardAdapter m_Adapter;
	/**
	 * Next page number to request, starting at 1.
	 */
	private int m_Page;
	private SnsService m_SnsService;

	private View m_VNoReward;
	private View m_VJoinGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_Inflater = getLayoutInflater();
		setContentView(R.layout.reward);
		m_SnsService = m_DataSource.getService(SnsService.class);

		m_VNoReward = findViewById(R.id.v_noreward);
		m_VJoinGroup = findViewById(R.id.tv_joingroup);
		m_VJoinGroup.setOnClickListener(this);

		m_Refreshview = ((RefreshListView) findViewById(R.id.refreshable_view)).init().initFooter();
		m_Refreshview.setOnRefreshListener(this, R.layout.reward);
		m_Refreshview.setOnLoadMoreListener(this, true);
		m_Page = 1;

		initHeader("线圈奖励", true);
		showReward();

		m_List = (ListView) findViewById(R.id.lv_reward);
		m_List.setOnItemClickListener(this);
		m_Adapter = new RewardAdapter();
		m_List.setAdapter(m_Adapter);

		if (hasLogin()) {
			List<RewardLog> rewards = m_LoginUser.localRewardLogs();
			// A refresh is forced when nothing is cached or the caller set NEEDREFRESH; otherwise
			// the cached list is shown at once with no network call.
			if (rewards.isEmpty() || getIntent().getBooleanExtra(NEEDREFRESH, false)) {
				m_Refreshview.performRefreshing();
			} else {
				m_Refreshview.hideMsg();
				m_Adapter.updateData(rewards, false);
				// A cached list of at least PAGESIZE entries may have further pages, so the footer
				// is armed for load-more; e.g. 15 cached logs show the footer, while 9 hide it.
				if (PAGESIZE <= rewards.size()) {
					m_Refreshview.showFooter();
					m_Refreshview.setFooterText("正在加载更多");
					m_Refreshview.hasNoMoreData(false);
				} else {
					m_Refreshview.hideFooter();
				}
				// The cache counts as page 1, so the first load-more requests page 2.
				m_Page++;
			}

		} else {
			goToLogin(REQUEST_LOGIN);
		}

	}

	private void loadRewards(boolean loadMore) {
		new ProcessLogs(loadMore).execute();
	}

	private class ProcessLogs extends AsyncTask<String, Void, List<RewardLog>> {
		private boolean loadMore;

		public ProcessLogs(boolean loadMore) {
			this.loadMore = loadMore;
		}

		@Override
		protected List<RewardLog> doInBackground(String... params) {
			// A refresh restarts from page 1; this write happens on the background thread, before
			// the fetch uses the value.
			if (!loadMore) {
				m_Page = 1;
			}
			return m_LoginUser.loadRewardLogs(m_Page);
		}

		protected void onPostExecute(List<RewardLog> result) {
			// Results are applied only when needExcute accepts this task.
			if (needExcute(this)) {
				if (loadMore) {
					m_Refreshview.finishLoadMore();
				} else {
					m_Refreshview.finishRefreshing();
					m_Refreshview.hideMsg();
				}
				if (result != null) {
					if (result.size() > 0) {
						m_Adapter.updateData(result, loadMore);
						if (!loadMore) {
							m_Refreshview.showFooter();
							m_Refreshview.setFooterText("正在加载更多");
						}
						// A short page ends paging: on page 1 the footer is hidden entirely, on
						// later pages it shows the all-loaded text. E.g. a refresh returning 8
						// logs hides the footer; a third page of 8 keeps it with the all-loaded
						// text.
						if (PAGESIZE > result.size()) {
							if (1 == m_Page) {
								m_Refreshview.hideFooter();
							} else {
								m_Refreshview.setFooterText("已加载全部");
							}
							m_Refreshview.hasNoMoreData(true);
						} else {
							m_Refreshview.hasNoMoreData(false);
						}
						// Advanced only after a non-empty page, so an empty or failed load asks
						// for the same page next time.
						m_Page++;
					} else {
						// An empty page during load-more just means the list ended; during refresh
						// it means the user has no rewards, so the empty view replaces the list.
						m_Refreshview.hasNoMoreData(true);
						if (loadMore) {
							showReward();
							m_Refreshview.setFooterText("已加载全部");
						} else {
							m_Refreshview.showMsg("你还没有获得过奖励~");
							showNoReward();
						}

					}

				} else {
					// A null result is treated as a failed load: load-more hides the footer,
					// refresh shows an error message in the list.
					if (loadMore) {
						m_Refreshview.setFooterText("加载失败");
						m_Refreshview.hideFooter();
					} else {
						m_Refreshview.showMsg("奖励日志加载失败");
					}
				}
			}
		}

	}

	/**
	 * Swaps the list for the empty view; showReward does the reverse.
	 */
	private void showNoReward() {
		hideView(m_Refreshview);
		showView(m_VNoReward);
	}

	private void showReward() {
		hideView(m_VNoReward);
		showView(m_Refreshview);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		RewardLog log = (RewardLog) ((Adapter) parent.getAdapter()).getItem(position);
		dealWithReward(log);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the login request from onCreate is handled; cancelling login closes this screen
		// because the list needs a logged-in user.
		if (REQUEST_LOGIN == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				updateLoginUser();
				m_Refreshview.performRefreshing();
			} else {
				finish();
			}

		}
	}

	@Override
	public void onRefresh(ListView pv) {
		loadRewards(false);
	}

	@Override
	public void onLoadMore(ListView pv) {
		loadRewards(true);
	}

	private class RewardAdapter extends BaseAdapter {

		/**
		 * Starts as an immutable empty list; a refresh replaces it with the list it receives,
		 * which is then kept as is, and load-more appends to that list, so load-more must follow a
		 * refresh that supplied a mutable list.
		 */
		private List<RewardLog> logs = Collections.emptyList();

		public void updateData(List<RewardLog> logs, boolean loadMore) {
			// A null list leaves the data as it was and sends no change notification.
			if (logs != null) {
				if (loadMore) {
					this.logs.addAll(logs);
				} else {
					this.logs = logs;
				}
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return logs.size();
		}

		@Override
		public RewardLog getItem(int position) {
			return logs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RewardLog log = logs.get(position);
			log.markTimestamp();
			log.flush();
			int last = getCount() - 1;
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = m_Inflater.inflate(R.layout.reward_item, null);
				holder.date = (TextView) convertView.findViewById(R.id.tv_date);
				holder.routename = (TextView) convertView.findViewById(R.id.tv_routename);
				holder.opeartion = (TextView) convertView.findViewById(R.id.tv_opeartion);
				holder.log = (TextView) convertView.findViewById(R.id.tv_log);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// The connector line depends on the row's position: top piece for the first row,
			// bottom for the last, middle otherwise; e.g. with 3 rows, positions 0, 1 and 2 get
			// top, mid and bottom. In a one-row list the top piece's line is hidden.
			View line;
			if (position == 0) {
				line = m_Inflater.inflate(R.layout.reward_item_line_top, null);
				if (getCount() == 1) {
					hideView(line.findViewById(R.id.v_line));
				}
			} else if (position == last) {
				line = m_Inflater.inflate(R.layout.reward_item_line_bottom, null);
			} else {
				line = m_Inflater.inflate(R.layout.reward_item_line_mid, null);
			}
			ViewGroup vg = (ViewGroup) convertView.findViewById(R.id.v_line);
			// The placeholder is emptied first, so a recycled row never holds two line pieces.
			vg.removeAllViews();
			vg.addView(line);
			// The shared builder is reset before and after use, because formatRewards reuses it in
			// the same bind.
			m_Sb.setLength(0);
			m_Sb.append(PageHelp.formatDate(log.getRewardTime()));
			m_Sb.append("\n");
			m_Sb.append(PageHelp.formatShortTime(log.getRewardTime()));
			holder.date.setText(m_Sb.toString());
			m_Sb.setLength(0);

			holder.routename.setText(log.getOperation());
			holder.opeartion.setText(log.getRouteGroup());

			holder.log.setText(formatRewards(log.getRewards()));

			return convertView;
		}

		/**
		 * Joins reward strings one per line with no trailing newline, e.g. {"a","b"} gives "a\nb";
		 * a null or empty array yields the fallback message instead.
		 */
		public String formatRewards(String[] rewards) {
			m_Sb.setLength(0);
			if (rewards != null && rewards.length != 0) {
				int length = rewards.length;
				int last = length - 1;
				for (int i = 0; i < rewards.length; i++) {
					m_Sb.append(rewards[i]);
					if (i != last)
						m_Sb.append("\n");
				}
				return m_Sb.toString();
			}
			return "糟了！奖励信息不见了~";
		}

		private class Holder {
			TextView date;
			TextView routename;
			TextView opeartion;
			TextView log;

		}
	}

	/**
	 * Scratch builder shared by getView and formatRewards; every use starts by resetting its
	 * length.
	 */
	private StringBuilder m_Sb = new StringBuilder();

	/**
	 * Sale logs open the order directly; comment and comment-praise logs both load the referenced
	 * comment first, appeal-accept logs load the appeal, and share, recommend-route and unknown
	 * types do nothing.
	 */
	private void dealWithReward(RewardLog log) {
		Intent intent;
		if (log.isType(RewardLog.TYPE_SALE)) {
			intent = new Intent(this, OrderActivity.class);
			intent.putExtra("object", log.getRefrence());
			startActivity(intent);
		} else if (log.isType(RewardLog.TYPE_COMMENT)) {
			new ProcessCommentLoading(this, null).execute(log.getRefrence());
		} else if (log.isType(RewardLog.TYPE_COMMMENT_PRAISE)) {
			new ProcessCommentLoading(this, null).execute(log.getRefrence());
		} else if (log.isType(RewardLog.TYPE_SHARE)) {
			// shares open nothing
		} else if (log.isType(RewardLog.TYPE_RELP_ACCEPT)) {
			new ProcessAppealLoading(this, null).execute(log.getRefrence());
		} else if (log.isType(RewardLog.TYPE_RECOMMEND_ROUTE_SUCCESS)) {

		}

	}

	/**
	 * Loads a comment by its reference off the UI thread; the Boolean result reports whether one
	 * was returned, and onSuccess dereferences the stored comment to open its detail screen.
	 */
	protected class ProcessCommentLoading extends AbstractAsyncTask<String, Boolean> {

		Comment comment;

		public ProcessCommentLoading(Activity context, String msg) {
			super(context, msg, true, true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			comment = m_SnsService.loadCommentMsg(params[0]);
			return comment != null ? true : false;
		}

		@Override
		protected void onSuccess() {
			super.onSuccess();
			comment.markTimestamp();
			Intent intent = new Intent(RewardActivity.this, RouteCommentDetailActivity.class);
			intent.putExtra("object", comment.getPersistenceId().getId());
			startActivity(intent);
		}

	}

	/**
	 * Same pattern as ProcessCommentLoading, but for an appeal message that opens the question
	 * detail screen as already attended.
	 */
	protected class ProcessAppealLoading extends AbstractAsyncTask<String, Boolean> {

		AppealMessage appeal;

		public ProcessAppealLoading(Activity context, String msg) {
			super(context, msg, true, true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			appeal = m_SnsService.loadAppealMsg(params[0]);
			return appeal != null ? true : false;
		}

		@Override
		protected void onSuccess() {
			super.onSuccess();
			appeal.markTimestamp();
			Intent it = new Intent(RewardActivity.this, QuestionDetailActivity.class);
			it.putExtra("hasAttend", true);
			it.putExtra("unite_id", appeal.getPersistenceId().getId());
			startActivity(it);
		}

	}

	@Override
	public void onClick(View v) {
		if (v == m_VJoinGroup) {
			Intent intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward, and the tab extra
			// selects the JoinXianquanActivity tab (tab 0).
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra(MyTabActivity.EXTRA_TAB_NAME, JoinXianquanActivity.class.getSimpleName());
			startActivity(intent);
			// Finishing removes this screen, so Back from the tab does not return to the reward
			// list.
			finish();
		}
	}

}
