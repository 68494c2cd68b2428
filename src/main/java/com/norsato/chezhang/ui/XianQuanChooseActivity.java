/*
 * Shows a list of route groups whose ids arrive in the launching intent under "xianquan_ids", and
 * lets the user pick one. onCreate wires the list to an adapter and starts ProcessXianquansInfo
 * only when that id list is non-empty. The task's onSuccess hands the loaded groups to the adapter
 * and hides the no-data view. Tapping a row opens XianquanActivity with request code 2, and a
 * result returned under that code is passed on through setResults. Row icons show the group
 * conductor's avatar from the shared cache; on a miss they fall back to an AsyncImage load whose
 * callbacks fill that cache.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 从传入的线圈中选择一个
 * 
 */
public class XianQuanChooseActivity extends FragmentBaseActivity implements
		AdapterView.OnItemClickListener, AsyncImage.OnAsyncListener {

	private ListView m_LvXianqaun;
	private XianquanAdapter m_XianquanAdapter;
	private List<RouteGroup> m_Xianquans;
	private ArrayList<String> m_XianquanIds;
	private SnsService m_SnsService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groups_choose);
		m_Res = getResources();
		initHeader("请选择线圈", true);
		Intent intent = getIntent();
		m_SnsService = m_DataSource.getService(SnsService.class);
		m_LvXianqaun = (ListView) findViewById(R.id.lv_groups);
		m_LvXianqaun.setOnItemClickListener(this);
		m_XianquanAdapter = new XianquanAdapter();
		m_LvXianqaun.setAdapter(m_XianquanAdapter);
		
		m_XianquanIds = intent.getStringArrayListExtra("xianquan_ids");
		// With no ids nothing is loaded, so the adapter keeps its empty list and tv_nodata is
		// never hidden.
		if(m_XianquanIds != null && m_XianquanIds.size() > 0){
			new ProcessXianquansInfo(this, null).execute();
		}
	}

	protected class ProcessXianquansInfo extends
			AbstractAsyncTask<String, Boolean> {
		List<RouteGroup> xianQuans;

		public ProcessXianquansInfo(Activity activity, String msg) {
			super(activity, msg, true, true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			xianQuans = m_SnsService.loadGroupMsgList(m_XianquanIds);
			// The boolean only reports whether the service returned a list: null counts as
			// failure, while an empty list still counts as success.
			return xianQuans != null ? true : false;
		}

		@Override
		protected void onSuccess() {
			super.onSuccess();
			m_Xianquans = xianQuans;
			m_XianquanAdapter.setData(m_Xianquans);

			View view = findViewById(R.id.tv_nodata);
			if (view != null) {
				view.setVisibility(View.GONE);
			}
		}

	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		RouteGroup group = (RouteGroup) ((Adapter) parent.getAdapter())
				.getItem(position);
		group.markTimestamp();
		Intent intent = new Intent(this, XianquanActivity.class);
		// The group is passed by persistence id under "object", and the request code 2 is the one
		// onActivityResult checks for.
		intent.putExtra("object", group.getPersistenceId().getId());
		intent.putExtra("ask_att", true);
		startActivityForResult(intent, 2);
	}

	@Override
	public Bitmap asyncImage(Object... args) {
		// args[0] is the User given to the AsyncImage constructor in updateCV; returning null
		// while offline makes onloaded show the placeholder.
		return (hasNoNet()) ? null : ((User) args[0]).loadIconImage(true);
	}

	@Override
	public void onloaded(Bitmap bitmap, Object... args) {
		// args[1] is the ImageView given at construction, i.e. the row's icon.
		ImageView img = (ImageView) args[1];
		if (bitmap != null) {
			// The cache key is the user's persistence id, the same key updateCV reads, so later
			// binds of that user skip the download.
			putCache(((User) args[0]).getPersistenceId().getId(), bitmap);
			img.setImageBitmap(bitmap);
		} else {
			img.setImageResource(R.drawable.unlogin);
		}
	}

	/**
	 * 线圈adapter
	 */
	private class XianquanAdapter extends BaseAdapter {
		/**
		 * Starts as an empty list so getCount is 0 before any data arrives; setData swaps in the
		 * caller's list reference.
		 */
		private List<RouteGroup> list = Collections.emptyList();
		LayoutInflater inflater = getLayoutInflater();

		public void setData(List<RouteGroup> list) {
			// A null list is ignored and the previous rows stay.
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
			RouteGroup rg = list.get(position);
			Holder hd;
			// Row views are recycled: a Holder is created once per inflated view and later fetched
			// back from the view's tag.
			if (cv == null) {
				cv = inflater.inflate(R.layout.myattention_item, null);
				hd = new Holder(cv);
				cv.setTag(hd);
			} else {
				hd = (Holder) cv.getTag();
			}
			// The icon tag is rewritten on every bind, so a recycled view carries the current
			// group's id.
			hd.icon.setTag(rg.getPersistenceId().getId());
			return hd.updateCV(rg, cv);
		}

		private class Holder {
			private ImageView icon;
			private TextView title;
			private TextView content;
			private TextView msgnum;
			
			public Holder(View cv) {
				icon = (ImageView) cv.findViewById(R.id.iv_attention_usericon);
				title = (TextView) cv.findViewById(R.id.tv_attention_title);
				content = (TextView) cv
						.findViewById(R.id.tv_attention_content);
				msgnum = (TextView)cv.findViewById(R.id.tv_groupmsg_num);
			}

			public View updateCV(RouteGroup rg, View cv) {
				title.setText(rg.getName());
				content.setText(new StringBuilder()
						.append(rg.getFansAmount()).append("\t线粉\t|\t")
						.append(rg.getContribute()).append("\t贡献总值").toString());				
				msgnum.setVisibility(View.GONE);//隐藏线圈消息气泡
				User user = rg.getConductor();//显示线长头像
				// Only a conductor with an icon id gets a cache lookup or a download; any other
				// case shows the placeholder.
				if (user != null && user.getIconId() != null) {							
					Bitmap bmp = getCache(user.getPersistenceId().getId());
					if (bmp != null) {
						icon.setImageBitmap(bmp);
					} else {
						// The placeholder is set before the async load starts, so a recycled row
						// does not keep showing the previous row's avatar in the meantime.
						icon.setImageResource(R.drawable.unlogin);
						AsyncImage ai = new AsyncImage(
								XianQuanChooseActivity.this, user, icon);
						ai.setListener(XianQuanChooseActivity.this);
						ai.execute();
					}
				} else {
					icon.setImageResource(R.drawable.unlogin);
				}
				return cv;
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result of the group screen opened in onItemClick is forwarded; other request
		// codes are ignored.
		if (requestCode == 2) {
			setResults(resultCode, data);			
		}
	}
}
