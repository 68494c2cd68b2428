/*
 * Lists route groups in a pull-to-refresh list, either nationwide or local depending on the
 * "grouptype" extra. A refresh resets paging; in local mode it first asks FindLocation for a
 * position, and onfind turns that position into m_Point and loads page one. Loading more reuses
 * m_Point and m_Page. ProcessActiveGroup fetches one page off the UI thread, and its onPostExecute
 * feeds the adapter and sets the footer state. Rows load chief avatars through AsyncImage, which
 * calls asyncImage and onloaded to fill the shared bitmap cache and the image view.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.sns.RouteGroup;
import com.norsato.chezhang.sns.SnsService;
import com.norsato.chezhang.ui.background.AsyncImage;
import com.norsato.chezhang.user.User;
import com.norsato.gis.EarthPointExt;
import com.norsato.location.MyLocation;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.FindLocation;
import com.norsato.ui.app.RefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActiveGroupActivity extends FragmentBaseActivity implements
		RefreshListView.PullToRefreshListener, RefreshListView.OnloadMoreListener,
		FindLocation.LocationListener, AdapterView.OnItemClickListener,
		AsyncImage.OnAsyncListener {

	/**
	 * A page shorter than this means the server has no more groups.
	 */
	private static final int PAGESIZE = 10;

	private ListView m_LvGroup;

	private ActiveGroupAdapter m_LvAdapter;

	private List<RouteGroup> m_RouteGroups;

	private SnsService m_SnsService;

	private EarthPointExt m_Ep;

	/**
	 * m_Page is the next 1-based page to fetch. m_Count is the number of location retries left:
	 * three null results each trigger getPoi again, and the fourth shows the failure message.
	 */
	private int m_Page, m_Count = 3;

	private boolean isAllGroup;

	private String m_Point;

	// 下拉刷新布局
	private RefreshListView m_Refreshview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activegroup);

		m_SnsService = m_DataSource.getService(SnsService.class);
		m_Res = getResources();
		m_RouteGroups = new ArrayList<RouteGroup>();

		m_Refreshview = ((RefreshListView) findViewById(R.id.refreshable_view))
				.init().initFooter();
		m_Refreshview.setOnRefreshListener(this, R.layout.activegroup);
		m_Refreshview.setOnLoadMoreListener(this, true);
		m_Page = 1;

		initHeader("活跃线圈", true);
		// Only the exact value "all" selects nationwide groups; any other value, including a
		// missing extra, selects local groups.
		String type = Misc.toString(getIntent().getStringExtra("grouptype"));

		m_LvGroup = (ListView) findViewById(R.id.lv_activegroup);
		m_LvAdapter = new ActiveGroupAdapter();
		m_LvGroup.setAdapter(m_LvAdapter);
		m_LvGroup.setOnItemClickListener(this);
		isAllGroup = "all".equals(type);
		m_TvHeaderTitle.setText(isAllGroup ? "活跃线圈" : "同城线圈");
		m_Refreshview.performRefreshing();
	}

	/**
	 * 获取位置
	 */
	private void getPoi() {
		FindLocation task = new FindLocation(this);
		task.setAccuracy(5000);
		task.setLoactionListener(this);
		task.find();
	}

	@Override
	public void onloaded(Bitmap bitmap, Object... obj) {
		// The objects arrive in the order setHeader passed them to AsyncImage: the user, then the
		// row's image view.
		User user = (User) obj[0];
		ImageView header = (ImageView) obj[1];
		if (bitmap != null) {
			// The cache key is the user's persistence id, so setHeader finds this bitmap the next
			// time the row is bound.
			putCache(user.getPersistenceId().getId(), bitmap);
			header.setImageBitmap(bitmap);
		}
	}

	@Override
	public Bitmap asyncImage(Object... obj) {
		User user = (User) obj[0];
		return user.loadThumbNailIconImage(true);
	}

	@Override
	public void onLoadMore(ListView listview) {
		if (isAllGroup) {
			loadAllGroups(true);
		} else {
			// Loading more in local mode reuses the last m_Point and does not locate again.
			loadLocalGroups(true, m_Point);
		}
	}

	@Override
	public void onRefresh(ListView listview) {
		if (isAllGroup) {
			loadAllGroups(false);
		} else {
			getPoi();
		}
	}

	/**
	 * 全国活跃线圈的处理
	 */
	private void loadAllGroups(boolean loadMore) {
		new ProcessActiveGroup(loadMore).execute();
	}

	/**
	 * 同城活跃线圈的处理
	 */
	private void loadLocalGroups(boolean loadMore, String point) {
		new ProcessActiveGroup(loadMore).execute(point);
	}

	@Override
	public void onfind(MyLocation location) {
		if (location == null) {
			// The counter is decremented before the test, so starting at 3 allows retries while it
			// reads 2, 1 and 0.
			m_Count--;
			if (m_Count >= 0) {
				getPoi();
				return;
			}
			/* 定位不到的时候才错误提示 **/
			showmsg("亲，定位失败啦~");
		} else {
			m_Ep = EarthPointExt.valueOf(location.lon, location.lat,
					(int) location.accuracy);
		}
		// Stops here so no views are touched or tasks started once the activity is ending.
		if (isFinishing() || isDestroyed()) {
			return;
		}
		// After a failed location, m_Ep still holds the previous fix, or null if there never was
		// one, and the load proceeds with that.
		m_Point = getLocation(m_Ep);
		loadLocalGroups(false, m_Point);
	}

	@Override
	public void oncanceled() {

	}

	private class ProcessActiveGroup extends
			AsyncTask<String, Void, List<RouteGroup>> {

		private boolean loadMore;

		public ProcessActiveGroup(boolean loadMore) {
			this.loadMore = loadMore;
		}

		@Override
		protected List<RouteGroup> doInBackground(String... params) {
			// A fresh load always restarts at page 1 before fetching.
			if (!loadMore) {
				m_Page = 1;
			}
			if (isAllGroup) {
				m_RouteGroups = m_SnsService.chiefRoutes(m_Page);
				return m_RouteGroups;
			}
			m_RouteGroups = m_SnsService.localChiefRoutes(params[0], m_Page);
			return m_RouteGroups;
		}

		@Override
		protected void onPostExecute(List<RouteGroup> result) {
			// Results from a task that needExcute rejects are dropped without touching the views.
			if (!needExcute(this)) {
				return;
			}
			m_Refreshview.finishRefreshing();
			// The empty or error message is cleared only on a fresh load; loading more leaves it
			// as it is.
			if (!loadMore)
				m_Refreshview.hideMsg();
			if (result != null) {
				if (result.size() > 0) {
					m_LvAdapter.setData(result, loadMore);
					// After a fresh load the footer is shown as loading more; after a load-more
					// only the loading state is ended.
					if (!loadMore) {
						m_Refreshview.setFooterText("正在加载更多");
						m_Refreshview.showFooter();
					} else {
						m_Refreshview.finishLoadMore();
					}
					// For example, page 1 with 7 results hides the footer, while page 3 with 7
					// results shows "已加载全部"; both block further loading. A full page of 10 keeps
					// loading enabled. m_Page advances only after a non-empty page.
					if (PAGESIZE > result.size()) {
						if (1 == m_Page) {
							m_Refreshview.hideFooter();
						} else
							m_Refreshview.setFooterText("已加载全部");
						m_Refreshview.hasNoMoreData(true);
					} else {
						m_Refreshview.hasNoMoreData(false);
					}
					m_Page++;
				} else {
					if (loadMore) {
						m_Refreshview.finishLoadMore();
						m_Refreshview.setFooterText("已加载全部");
					} else {
						// 提示无活跃线圈
						m_Refreshview.showMsg("暂无活跃线圈~");
					}
					m_Refreshview.hasNoMoreData(true);
				}
			} else {
				// A null result means the fetch failed; on a fresh load the message also mentions
				// location failure when m_Point was never set.
				if (loadMore) {
					m_Refreshview.setFooterText("加载线圈失败");
					m_Refreshview.hideFooter();
				} else {
					String str = "加载线圈失败";
					if (m_Point == null) {
						str += "，定位失败";
					}
					// 提示错误加载失败
					m_Refreshview.showMsg(str);
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long arg3) {
		RouteGroup r = (RouteGroup) ((Adapter) parent.getAdapter())
				.getItem(position);

		// The group is timestamped before its id is passed to XianquanActivity under the "object"
		// key.
		r.markTimestamp();
		Intent intent = new Intent(this, XianquanActivity.class);
		intent.putExtra("object", r.getPersistenceId()
				.getId());
		startActivity(intent);
	}

	private class ActiveGroupAdapter extends BaseAdapter {

		private List<RouteGroup> list;

		private LayoutInflater inflater;

		private ActiveGroupAdapter() {
			inflater = getLayoutInflater();
			// The adapter starts with an empty list, so getCount is 0 until the first setData.
			list = Collections.emptyList();
		}

		/**
		 * Loading more appends to the current list, while a fresh load replaces it with the
		 * caller's list itself; a null list is ignored and no change is announced.
		 */
		public void setData(List<RouteGroup> list, boolean loadMore) {
			if (list != null) {
				if (loadMore)
					this.list.addAll(list);
				else
					this.list = list;
			} else {
				return;
			}
			notifyDataSetChanged();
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

		@Override
		public View getView(int position, View cv, ViewGroup parent) {
			final RouteGroup gp = list.get(position);
			Holder hd;
			// A Holder is built only when a row is first inflated and is then reused through the
			// view tag.
			if (cv == null) {
				cv = inflater.inflate(R.layout.activegroup_item, null);
				hd = new Holder(cv, gp);
				cv.setTag(hd);
			} else {
				hd = (Holder) cv.getTag();
			}
			// The divider line is hidden on the last row only.
			hd.line.setVisibility(position == getCount() - 1 ? View.GONE
					: View.VISIBLE);
			return hd.updateCV(gp, cv);
		}

		private class Holder {
			private ImageView header;
			private TextView title, name, info, commLabel, usualLabel;
			private View line;

			public Holder(View cv, RouteGroup gp) {
				header = (ImageView) cv.findViewById(R.id.img_user_icon);
				title = (TextView) cv.findViewById(R.id.tv_name_title);
				name = (TextView) cv.findViewById(R.id.tv_route_subject);
				info = (TextView) cv.findViewById(R.id.tv_attend_msg);
				line = cv.findViewById(R.id.v_line);
				commLabel = (TextView) cv.findViewById(R.id.tv_comm_label);
				usualLabel = (TextView) cv.findViewById(R.id.tv_usual_label);
			}

			public View updateCV(RouteGroup gp, View cv) {
				User chief = gp.getConductor();
				title.setVisibility(View.GONE);
				setHeader(chief);
				name.setText(gp.getName());
				// For example, 12 fans and 30 contribution give "12\t线粉\t|\t30\t贡献值".
				info.setText(gp.getFansAmount() + "\t线粉\t|\t"
						+ gp.getContribute() + "\t贡献值");
				// Only the first tag of each kind is shown, and the label is hidden when there is
				// none.
				if (gp.getCommTags() != null && gp.getCommTags().length > 0) {
					commLabel.setText(gp.getCommTags()[0]);
					commLabel.setVisibility(View.VISIBLE);
				} else {
					commLabel.setVisibility(View.GONE);
				}
				if (gp.getUsualTags() != null && gp.getUsualTags().length > 0) {
					usualLabel.setText(gp.getUsualTags()[0]);
					usualLabel.setVisibility(View.VISIBLE);
				} else {
					usualLabel.setVisibility(View.GONE);
				}
				return cv;
			}

			private void setHeader(User chief) {
				// Rows without a chief or icon get the placeholder. Otherwise a cached bitmap is
				// used, or the placeholder is shown while AsyncImage loads the icon and onloaded
				// swaps it in.
				if (chief == null || chief.getIconId() == null) {
					header.setImageResource(R.drawable.unlogin);
					return;
				}
				Bitmap bmp = getCache(chief.getPersistenceId().getId());
				if (bmp != null) {
					header.setImageBitmap(bmp);
				} else {
					header.setImageResource(R.drawable.unlogin);
					AsyncImage ai = new AsyncImage(ActiveGroupActivity.this,
							chief, header);
					ai.setListener(ActiveGroupActivity.this);
					ai.execute();
				}

			}
		}
	}
}
