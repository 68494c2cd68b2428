/*
 * Shows a user's profile, found by the id in the "object" extra, together with the route groups
 * that user has joined. onCreate goes back if there is no such user and otherwise runs initPage.
 * When there is network, initPage starts a pull-to-refresh, which leads to onRefresh, loadRoute
 * and ProcessRoute, and loads the thumbnail. useCacheBitmap first checks a bitmap cache keyed by
 * user id and otherwise starts AsyncImage; asyncImage and onloaded both tell the full-size request
 * from the thumbnail by a three-element argument array. Tapping the icon shows the full-size image
 * in a full-screen dialog.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.sns.RouteGroup;
import com.norsato.chezhang.ui.background.AsyncImage;
import com.norsato.chezhang.user.User;
import com.norsato.scaleView.GestureImageView;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.RefreshListView;

import java.util.Collections;
import java.util.List;

public class UserInfoActivity extends FragmentBaseActivity implements AsyncImage.OnAsyncListener,
		RefreshListView.PullToRefreshListener, AdapterView.OnItemClickListener, View.OnClickListener {

	private User m_User;

	private ImageView m_IvUserIcon;

	private TextView m_TvUserName;

	private TextView m_TvDescription;

	private TextView m_Care;

	private ListView m_LvRoute;

	private RouteAdapter m_RouteAdapter;

	private RefreshListView m_RefreshView;

	/**
	 * True when the logged-in user's id equals the shown user's id; it picks the header and
	 * message wording.
	 */
	private boolean m_Isme;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String uid = Misc.toString(getIntent().getStringExtra("object"));
		m_User = (User) m_DataSource.getPersister(User.class).get(uid);
		if (m_User == null) {
			showmsg("该用户不存在");
			// initPage is skipped here, so the view fields stay null while the activity closes.
			onBackPressed();
		} else {
			setContentView(R.layout.userinfo);
			initPage();
		}
	}

	private void initPage() {
		// Without a login the page is always treated as someone else's.
		if (m_LoginUser == null)
			m_Isme = false;
		else
			m_Isme = m_LoginUser.getPersistenceId().getId().equals(m_User.getPersistenceId().getId());

		String username;
		if (m_Isme)
			username = "我的信息";
		else
			username = m_User.getDisplayName() + "的信息";
		initHeader(username, true);

		m_RefreshView = (RefreshListView) findViewById(R.id.refreshable_view);
		m_RefreshView.init();
		m_RefreshView.setOnRefreshListener(this, R.layout.userinfo);

		m_LvRoute = (ListView) findViewById(R.id.lv_route);
		m_LvRoute.setOnItemClickListener(this);

		m_RouteAdapter = new RouteAdapter();
		m_LvRoute.setAdapter(m_RouteAdapter);

		m_IvUserIcon = (ImageView) findViewById(R.id.iv_usericon);
		m_TvUserName = (TextView) findViewById(R.id.tv_username);
		m_TvDescription = (TextView) findViewById(R.id.tv_intro);
		m_Care = (TextView) findViewById(R.id.tv_care);
		m_TvUserName.setText(m_User.getDisplayName());

		m_IvUserIcon.setOnClickListener(this);

		if (Misc.isEmpty(m_User.getInfo()))
			hideView(m_TvDescription);
		else
			m_TvDescription.setText(m_User.getInfo());
		m_Care.setText(new StringBuilder(String.valueOf(m_Isme ? "我" : "TA")).append("加入的线圈").toString());
		// Without network neither the route list nor the thumbnail loads.
		if (!hasNoNet()) {
			// Drives onRefresh, and through it loadRoute, just as a pull gesture does.
			m_RefreshView.performRefreshing();
			useCacheBitmap(m_User, m_IvUserIcon, 0);
		}
	}

	private void loadRoute() {
		new ProcessRoute().execute();
	}

	/**
	 * Type 1 asks for the full-size image for the dialog; any other type first shows the
	 * placeholder and then the thumbnail. Cache keys match onloaded: for id "42", type 1 uses
	 * "big42" and the thumbnail uses "42".
	 */
	private void useCacheBitmap(User user, ImageView iv, int type) {
		if (type != 1)
			iv.setImageResource(R.drawable.unlogin);

		if (user != null) {
			Bitmap bmp = getCache(new StringBuilder(String.valueOf(type == 1 ? "big" : ""))
					.append(user.getPersistenceId().getId()).toString());
			if (bmp != null)
				if (type == 1) {
					showBigHeader(bmp);
					hideLoading();
				} else
					iv.setImageBitmap(bmp);
			else {
				// Offline, a thumbnail keeps its placeholder, and a full-size request clears the
				// loading indicator so it does not stay up.
				if (!hasNoNet()) {
					AsyncImage ai;
					if (type == 1)
						ai = new AsyncImage(this, user, iv, 1);
					else
						ai = new AsyncImage(this, user, iv);
					ai.setListener(this);
					ai.execute();
				} else if (type == 1) {
					hideLoading();
				}
			}

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent Data) {
		if (requestCode == REQUEST_LOGIN) {
			if (resultCode == Activity.RESULT_OK) {
				updateLoginUser();
				initPage();
			} else {
				onBackPressed();
			}
		}
	};

	@Override
	public void onloaded(Bitmap bitmap, Object... obj) {
		ImageView iv = (ImageView) obj[1];
		// Runs whether or not a bitmap arrived, clearing the indicator that onClick showed.
		hideLoading();
		if (bitmap != null) {
			if (obj.length == 3) {
				putCache(new StringBuilder("big").append(((User) obj[0]).getPersistenceId().getId()).toString(), bitmap);
				showBigHeader(bitmap);
			} else {
				putCache(((User) obj[0]).getPersistenceId().getId(), bitmap);
				iv.setImageBitmap(bitmap);
				// The shadow background is applied only once a real thumbnail is in place.
				iv.setBackgroundResource(R.drawable.style_bg_imageshadow);
			}

		}
	}

	/**
	 * Builds a new full-screen dialog on each call; a tap on the image or the back key closes it.
	 */
	private void showBigHeader(Bitmap bmp) {
		final Dialog dialog = new Dialog(this, R.style.theme_list_dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window win = dialog.getWindow();
		WindowManager.LayoutParams wlp = win.getAttributes();
		wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
		win.setAttributes(wlp);

		GestureImageView iv = (GestureImageView) getLayoutInflater().inflate(R.layout.include_image, null);
		iv.setImageBitmap(bmp);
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

	@Override
	public Bitmap asyncImage(Object... obj) {
		// The array size picks the full-size icon or the thumbnail to load for obj[0].
		return obj.length == 3 ? ((User) obj[0]).loadIconImage(true) : ((User) obj[0]).loadThumbNailIconImage(true);
	}

	@Override
	public void onRefresh(ListView listview) {
		loadRoute();
	}

	private class ProcessRoute extends AsyncTask<Void, Void, List<RouteGroup>> {
		@Override
		protected List<RouteGroup> doInBackground(Void... params) {
			return m_User.getFavorRoutes();
		}

		@Override
		protected void onPostExecute(List<RouteGroup> result) {
			// Refreshing is always finished, so the pull indicator stops even when loading fails.
			m_RefreshView.finishRefreshing();
			m_RefreshView.hideMsg();
			// A null result, or needExcute returning false, shows the reload hint in place of the
			// list.
			if (result != null && needExcute(this)) {
				// An empty list shows the "none joined" message and leaves the adapter's earlier
				// rows.
				if (result.size() == 0) {
					m_RefreshView.showMsg(new StringBuilder(String.valueOf(m_Isme ? "你" : "TA")).append("还没有加入任何线圈哦！")
							.toString());
				} else {
					m_RouteAdapter.setData(result);
				}
			} else {
				m_RefreshView.showMsg("线圈列表加载失败了\n下拉可以重新加载！");
			}
		}
	}

	private class RouteAdapter extends BaseAdapter {

		private List<RouteGroup> m_Routes = Collections.emptyList();

		LayoutInflater inflater;

		public RouteAdapter() {
			inflater = getLayoutInflater();
		}

		public void setData(List<RouteGroup> list) {
			if (list != null) {
				m_Routes = list;
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return m_Routes.size();
		}

		@Override
		public Object getItem(int position) {
			return m_Routes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View cv, ViewGroup parent) {
			RouteGroup rg = m_Routes.get(position);
			// A fresh row is inflated on every call and cv is never reused, so each row starts
			// with the placeholder before the conductor's thumbnail loads; a null conductor keeps
			// the placeholder.
			View view = inflater.inflate(R.layout.myattention_item, null);
			ImageView usericon = (ImageView) view.findViewById(R.id.iv_attention_usericon);
			TextView title = (TextView) view.findViewById(R.id.tv_attention_title);
			TextView content = (TextView) view.findViewById(R.id.tv_attention_content);
			usericon.setImageResource(R.drawable.unlogin);
			title.setText(rg.getName());
			// For example, 12 fans and a contribution of 30 give "12关注  |  30 贡献总值".
			content.setText(new StringBuilder(String.valueOf(rg.getFansAmount())).append("关注").append("  |  ")
					.append(rg.getContribute()).append(" 贡献总值").toString());
			User chief = rg.getConductor();
			useCacheBitmap(chief, usericon, 0);
			return view;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The group comes from the adapter and is timestamped before its id is passed under the
		// same "object" extra key.
		RouteGroup rg = (RouteGroup) ((Adapter) parent.getAdapter()).getItem(position);
		rg.markTimestamp();
		Intent intent = new Intent(this, XianquanActivity.class);
		intent.putExtra("object", rg.getPersistenceId().getId());
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// Only taps on the profile icon are handled.
		if (m_IvUserIcon == v) {
			// The loading indicator is cleared by onloaded, when the large image comes from the
			// cache, or when no load can start without network.
			showLoading();
			useCacheBitmap(m_User, m_IvUserIcon, 1);
		}
	}
}
