/*
 * Shows a list of recommended apps fetched in the background from the advertising service, after
 * dropping one fixed package from the result. onResume starts the fetch task only while the shared
 * list is null or empty. Its success hands the list to the adapter, and its failure shows the tip
 * view. Each row loads its icon with a separate task keyed by the image id kept in the ImageView
 * tag. Each row's button launches the app by package and class name when it is installed, or
 * otherwise opens a market details page, and tapping a row opens WebViewActivity with the app's
 * URL.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.advertise.AdvertiseService;
import com.norsato.chezhang.advertise.RecmdApp;
import com.norsato.tern.util.Misc;

import java.util.Collections;
import java.util.List;

public class RecommendAppActivity extends FragmentBaseActivity implements AdapterView.OnItemClickListener {
	private TextView m_Tip;
	private ListView m_AppListView;
	private RecAppAdapter recAdapter;
	/**
	 * Written by the background task and then handed by reference to the adapter, so after a
	 * successful load this field and the adapter share one list.
	 */
	private List<RecmdApp> m_Applist;
	private AdvertiseService m_AdvService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_AdvService = m_DataSource.getService(AdvertiseService.class);
		setContentView(R.layout.recommendapp);
		initHeader(R.string.recommendapp, true);
		m_Tip = (TextView) findViewById(R.id.tv_recapp_tip);
		m_AppListView = (ListView) findViewById(R.id.lv_applist);
		m_AppListView.setOnItemClickListener(this);
		recAdapter = new RecAppAdapter();
		m_AppListView.setAdapter(recAdapter);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// A missing or empty list, for example after an earlier failure, triggers a fresh load; a
		// non-empty list is only redrawn, which also re-runs checkApp for every visible button in
		// getView.
		if (m_Applist == null || m_Applist.isEmpty()) {
			new ProcessRecApp().execute();
		} else {
			recAdapter.notifyDataSetChanged();
		}
	}

	private class ProcessRecApp extends AbstractAsyncTask<String, Boolean> {
		public ProcessRecApp(Activity activity, String msg, boolean showloading, boolean cancelable) {
			super(activity, msg, true, true);
		}

		public ProcessRecApp() {
			this(RecommendAppActivity.this, "请稍候", true, true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Runs off the UI thread and assigns the field directly, so onSuccess reads this same
			// list.
			m_Applist = m_AdvService.loadRecomApps(RecommendAppActivity.this,
					1);
			
			if(m_Applist!=null){
				for(RecmdApp recmdApp:m_Applist){
					if("com.norsato.station.gtg".equals(recmdApp.getPackgePath())){//过滤掉该包名的应用
						// Removing inside the for-each loop works only because the break follows
						// at once; going on iterating after the remove could make the iterator
						// fail, and only the first matching entry is dropped.
						m_Applist.remove(recmdApp);//list的remove方法是判断有没有某个对象,不是对象坐标,所以可以调用
						break;
					}
				}
			}
			
			// Success needs at least one app left after filtering, so a list that held only the
			// filtered package counts as a failure and shows the tip.
			return (m_Applist != null && m_Applist.size() > 0) ? true : false;
		}

		@Override
		protected void onSuccess() {
			m_Tip.setVisibility(View.GONE);
			recAdapter.setData(m_Applist);
		}

		@Override
		protected void onFailure() {
			m_Tip.setVisibility(View.VISIBLE);
		}
	}

	private class RecAppAdapter extends BaseAdapter {
		private LayoutInflater inflater = getLayoutInflater();
		/**
		 * Starts as an empty list so getCount returns 0 before data arrives; setData ignores null
		 * so the list is never null.
		 */
		List<RecmdApp> list = Collections.emptyList();

		public void setData(final List<RecmdApp> list) {
			if (list != null) {
				this.list = list;
				notifyDataSetChanged();
			}
		}

		public int getCount() {
			return list.size();
		}

		public RecmdApp getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final RecmdApp app = list.get(position);
			Holder holder = null;
			if (convertView == null) {
				holder = new Holder();
				convertView = inflater.inflate(R.layout.recommendapp_item, null);
				holder.line = convertView.findViewById(R.id.v_recapp_line);
				holder.title = (TextView) convertView.findViewById(R.id.tv_recapp_title);
				holder.content = (TextView) convertView.findViewById(R.id.tv_recapp_content);
				holder.fullline = convertView.findViewById(R.id.v_full_line);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			holder.title.setText(app.getName());
			holder.content.setText(app.getAppInfo());
			ImageView icon = (ImageView) convertView.findViewById(R.id.iv_recapp_icon);
			String imageId = app.getImageId();
			// The ImageView tag records which image id the view shows or is loading, so a recycled
			// row with the same id skips reloading, while a new id clears the old picture and
			// starts a load; a null id starts a load every time.
			if (imageId == null || !imageId.equals(icon.getTag())) {
				icon.setTag(imageId);
				icon.setImageDrawable(null);
				new ProcessLoadProvider(icon, imageId).execute();
			}

			holder.btn = (TextView) convertView.findViewById(R.id.btn_startapp);
			final String pkg = app.getPackgePath();
			final String ac = app.getAppMark();
			// Launching needs both a non-empty package and activity name and an installed package;
			// anything else gets the download style and the market link.
			if (checkApp(pkg, ac)) {//如果安装了该软件，点按钮启动该应用
				holder.btn.setBackgroundResource(R.drawable.style_btn_start);
				holder.btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setComponent(new ComponentName(pkg, ac));//通过包名和类名，启动指定app
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//启动新任务
						startActivity(intent);
						
					}
				});
			} else {
				holder.btn.setBackgroundResource(R.drawable.style_btn_down);
				holder.btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Uri uri  = Uri.parse("market://details?id="+pkg);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
						
					}
				});
			}
			
			// Only the last row shows the full-width divider, e.g. with 3 items position 2 hides
			// the short line and shows the full one; both branches set visibility because rows are
			// recycled.
			if(list.size() - 1 == position){
				holder.line.setVisibility(View.GONE);
				holder.fullline.setVisibility(View.VISIBLE);
			}else{
				holder.line.setVisibility(View.VISIBLE);
				holder.fullline.setVisibility(View.GONE);				
			}
			return convertView;
		}

		private class Holder {
			TextView btn;
			View line,fullline;
			TextView title;
			TextView content;
		}
	}

	/**
	 * Returns true only when both names are non-empty and the package manager finds the package;
	 * the activity name itself is never looked up.
	 */
	public boolean checkApp(String packName, String actvityName) {// 检测指定的包是否已安装
		boolean bCool = false;
		if (!Misc.isEmpty(packName) && !Misc.isEmpty(actvityName)) {
			PackageInfo packageInfo = null;
			try {
				packageInfo = getPackageManager().getPackageInfo(packName, 0);//获得指定包名的包信息
			} catch (PackageManager.NameNotFoundException e) {
				packageInfo = null;
				e.printStackTrace();
			}
			if (packageInfo != null) {
				bCool = true;
			}
		}
		return bCool;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Reads the item from the adapter, which is the same list that the rows show.
		RecmdApp app = (RecmdApp)parent.getAdapter().getItem(pos);
		Intent intent = new Intent(RecommendAppActivity.this,WebViewActivity.class);
		intent.putExtra("url", app.getUrl());//将地址传递给Activity
		startActivity(intent);
		
	}
	
	
	private class ProcessLoadProvider extends AbstractAsyncTask<Void, Integer> {
		private ImageView view;
		private String src;
		Bitmap bm;

		public ProcessLoadProvider(Activity activity, String msg, boolean showloading, boolean cancelable) {
			super(activity, msg, showloading, cancelable);
		}

		public ProcessLoadProvider(ImageView view, String adsrc) {
			// No loading dialog and not cancelable, since one of these tasks runs for each row
			// that needs an icon.
			this(RecommendAppActivity.this, null, false, false);
			this.view = view;
			this.src = adsrc;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			bm = m_AdvService.loadAdImage(RecommendAppActivity.this,src);
			return bm != null ? true : false;
		}

		@Override
		protected void onSuccess() {
			// Runs only when a bitmap was returned. On failure the ImageView stays empty.
			if (isCurrent()) {
				view.setImageBitmap(bm);
			}
		}

		@Override
		protected void onFailure() {
			if (isCurrent()) {
				// Clearing the tag lets the next getView for this id retry the load instead of
				// matching the tag and skipping it.
				view.setTag(null);
			}
		}

		private boolean isCurrent() {
			// Confirms the view still belongs to this request, since a recycled row may have been
			// given another image id in the meantime, in which case the result is dropped.
			return src == null ? view.getTag() == null : src.equals(view.getTag());
		}
	}
}
