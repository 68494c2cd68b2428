/*
 * Shows a pull-to-refresh list of route groups that match a destination passed in the launching
 * intent under "object". onCreate starts a refresh, which leads to onRefresh. If no location has
 * been found yet, getpoi starts a FindLocation, and onfind stores m_EP and then calls
 * processGroup. processGroup runs the search on a worker thread and posts the result to the UI
 * thread, which either fills RouteAdapter or shows the no-result panel with a feedback button.
 * Each row shows the group's chief avatar from a cache keyed by user id, and AsyncImage loads it
 * when it is missing.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.sns.RouteGroup;
import com.norsato.chezhang.sns.SnsService;
import com.norsato.chezhang.ui.background.AsyncImage;
import com.norsato.chezhang.user.User;
import com.norsato.gis.EarthPoint;
import com.norsato.gis.EarthPointExt;
import com.norsato.location.MyLocation;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.FindLocation;
import com.norsato.ui.app.RefreshListView;

import java.util.Collections;
import java.util.List;

//线圈老板
public class GroupSearch extends FragmentBaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AsyncImage.OnAsyncListener,
		RefreshListView.PullToRefreshListener, FindLocation.LocationListener {

	private SnsService m_SnsService;
	private View m_LvNoResult;
	private TextView m_NoResult, m_FeedBackTips;
	/**
	 * Both the search term and the text of the no-result messages.
	 */
	private String m_Dest;// 目的地-搜索线圈
	private ListView m_LvGroup;
	private View m_BtnCreate;
	private RefreshListView m_RefreshView;
	private Button m_BtnFeedBack;
	private RouteAdapter m_Adapter;
	/**
	 * Location found once by FindLocation; while it is null each refresh locates first, and later
	 * refreshes reuse it.
	 */
	private EarthPoint m_EP;
	private LayoutInflater m_Inflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_SnsService = m_DataSource.getService(SnsService.class);
		m_Res = getResources();
		m_Dest = Misc.toString(getIntent().getStringExtra("object"));
		setContentView(R.layout.group_search);
		initHeader(R.string.lootbusboss, true);
		m_Inflater = getLayoutInflater();
		m_RefreshView = ((RefreshListView) findViewById(R.id.refreshable_view))
				.init();
		m_RefreshView.setOnRefreshListener(this, R.layout.group_search);
		m_LvGroup = (ListView) findViewById(R.id.lv_group);
		m_LvGroup.setDividerHeight(0);
		m_BtnCreate = findViewById(R.id.tv_create);
		m_Adapter = new RouteAdapter();
		m_LvGroup.setAdapter(m_Adapter);
		m_LvGroup.setOnItemClickListener(this);
		m_BtnCreate.setOnClickListener(this);
		// Triggers onRefresh through the refresh view, so the first search begins as the screen
		// opens.
		m_RefreshView.performRefreshing();

		m_LvNoResult = findViewById(R.id.lv_no_result);
		m_NoResult = (TextView) findViewById(R.id.tv_no_result);
		m_FeedBackTips = (TextView) findViewById(R.id.tv_feedback_tips);
		m_BtnFeedBack = (Button) findViewById(R.id.btn_feedback);
		m_BtnFeedBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (m_BtnCreate == v) {
			Intent intent = new Intent(this, RouteCreateActivity.class);
			startActivity(intent);
		} else if (v == m_BtnFeedBack) {
			Intent intent = new Intent(this, FeedbackActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * With no network the spinner is closed at once and no search thread starts.
	 */
	private void processGroup() {
		if (hasNoNet()) {
			m_RefreshView.finishRefreshing();
			showmsg("请查看是否开启了网络");
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the UI thread because the service call is blocking; the -1 first
				// argument is passed as is.
				final List<RouteGroup> list = m_SnsService.searchChiefRoutes(
						-1, getLocation(m_EP), m_Dest);
				// A result that arrives after the activity has begun closing is dropped rather
				// than posted to views that are going away.
				if (isFinishing() || isDestroyed()) {
					return;
				}
				m_LvGroup.post(new Runnable() {
					@Override
					public void run() {
						m_RefreshView.finishRefreshing();
						m_RefreshView.hideMsg();
						// A null list means the search failed and an empty list means nothing
						// matched; on failure only a message is shown, so the previous rows stay
						// visible.
						if (list != null) {
							if (list.size() > 0) {
								m_Adapter.setData(list);
								m_LvGroup.setVisibility(View.VISIBLE);
								m_LvNoResult.setVisibility(View.GONE);
							} else {
								m_LvGroup.setVisibility(View.GONE);
								m_LvNoResult.setVisibility(View.VISIBLE);
								m_RefreshView.showMsg("没有找到" + m_Dest + "相关的线圈~");
								m_NoResult.setText("没有找到“" + m_Dest + "”相关的线圈哦!");
								String tips = "请<font color='#fa6648'>点击反馈按钮</font>,将你要找的线圈告诉我们。";
								m_FeedBackTips.setText(Html.fromHtml(tips));
							}
						} else {
							m_RefreshView.showMsg("查找线圈失败~");
						}
					}
				});
			}
		}).start();
	}

	private void getpoi() {
		FindLocation task = new FindLocation(this);
		// Results come back through onfind, or through oncanceled when locating gives up.
		task.setAccuracy(3000);
		task.setLoactionListener(this);
		task.find();
	}

	@Override
	public void onloaded(Bitmap bitmap, Object... obj) {
		User user = (User) obj[0];
		ImageView view = (ImageView) obj[1];
		if (bitmap != null) {
			// Only non-null bitmaps are cached, so a failed download is tried again the next time
			// the row is bound.
			putCache(user.getPersistenceId().getId(), bitmap);
			view.setImageBitmap(bitmap);
		}
	}

	@Override
	public Bitmap asyncImage(Object... obj) {
		return ((User) obj[0]).loadIconImage(true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The clicked group is read back from the adapter by position and handed on by its id
		// under the same "object" key this screen reads.
		RouteGroup gp = (RouteGroup) ((Adapter) parent.getAdapter())
				.getItem(position);
		gp.markTimestamp();
		Intent intent = new Intent(this, XianquanActivity.class);
		intent.putExtra("object", gp.getPersistenceId().getId());
		startActivity(intent);
	}

	// 下拉刷新数据
	@Override
	public void onRefresh(ListView listview) {
		if (m_EP == null) {
			getpoi();
		} else {
			processGroup();
		}

	}

	/**
	 * Starts with an empty list so getCount is 0 until the first successful search.
	 */
	private class RouteAdapter extends BaseAdapter {
		private List<RouteGroup> list = Collections.emptyList();

		public void setData(List<RouteGroup> list) {
			// A null list is ignored, and the rows already shown are kept.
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
		public RouteGroup getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View cv, ViewGroup parent) {
			RouteGroup gp = list.get(position);
			Holder hd;
			// A new row is inflated and its Holder stored in the tag; a recycled row reuses its
			// tag, so every row from this adapter carries a Holder.
			if (cv == null) {
				cv = m_Inflater.inflate(R.layout.boss_group_child_item, null);
				hd = new Holder(cv, gp);
				cv.setTag(hd);
			} else {
				hd = (Holder) cv.getTag();
			}
			return hd.updateCV(gp, cv);
		}

		private class Holder {
			private ImageView header;
			private TextView title;
			private TextView name;
			private TextView info;
			private TextView commLabel;
			private TextView usualLabel;

			public Holder(View cv, RouteGroup gp) {
				header = (ImageView) cv.findViewById(R.id.img_user_icon);
				title = (TextView) cv.findViewById(R.id.tv_name_title);
				name = (TextView) cv.findViewById(R.id.tv_route_subject);
				info = (TextView) cv.findViewById(R.id.tv_attend_msg);
				commLabel = (TextView) cv.findViewById(R.id.tv_comm_label);
				usualLabel = (TextView) cv.findViewById(R.id.tv_usual_label);
			}

			public View updateCV(RouteGroup gp, View cv) {
				User chief = gp.getConductor();
				boolean hasChief = chief != null ? true : false;
				// The title turns blue when the group has a chief, and uses the main color
				// otherwise.
				int color = m_Res
						.getColor(hasChief ? R.color.col_importment_blue
								: R.color.main_color);
				title.setTextColor(color);
				setHeader(chief);
				name.setText(gp.getName());
				info.setText(gp.getFansAmount() + "\t线粉\t|\t"
						+ gp.getContribute() + "\t贡献值");
				//设置属性
				if(gp.getCommTags()!=null&&gp.getCommTags().length>0){
					// Only the first common tag is shown, and the label is hidden when there are
					// none.
					commLabel.setText(gp.getCommTags()[0]);
					commLabel.setVisibility(View.VISIBLE);
				}else{
					commLabel.setVisibility(View.GONE);
				}
				if(gp.getUsualTags()!=null&&gp.getUsualTags().length>0){
					// The usual-tag label follows the same rule: first tag only, hidden when
					// absent.
					usualLabel.setText(gp.getUsualTags()[0]);
					usualLabel.setVisibility(View.VISIBLE);
				}else{
					usualLabel.setVisibility(View.GONE);
				}
				// Clears any pressed state left over on a recycled row.
				cv.setPressed(false);
				return cv;
			}

			private void setHeader(User user) {
				// Users without an icon id get the placeholder, and no load is started.
				if (user == null || user.getIconId() == null) {
					header.setImageResource(R.drawable.unlogin);
					return;
				}
				Bitmap bmp = getCache(user.getPersistenceId().getId());
				if (bmp != null) {
					header.setImageBitmap(bmp);
				} else {
					// The placeholder is set before the async load so a recycled row does not keep
					// the previous user's avatar while the new one loads.
					header.setImageResource(R.drawable.unlogin);
					AsyncImage ai = new AsyncImage(GroupSearch.this, user,
							header);
					ai.setListener(GroupSearch.this);
					ai.execute();
				}
			}
		}
	}

	@Override
	public void oncanceled() {
		// Locating failed, so the spinner is closed and a failure message shown; no search is run.
		m_RefreshView.finishRefreshing();
		m_RefreshView.showMsg("定位失败！");

	}

	@Override
	public void onfind(MyLocation location) {
		if (location != null) {
			// The point is built from longitude, latitude and the accuracy truncated to an int,
			// and is kept for later refreshes even if the activity is closing.
			m_EP = EarthPointExt.valueOf(location.lon, location.lat,
					(int) location.accuracy);
			if (isFinishing() || isDestroyed()) {
				return;
			}
			processGroup();
		} else {
			m_RefreshView.finishRefreshing();
			m_RefreshView.showMsg("定位失败！");
		}
	}
}
