/*
 * Shows one vehicle's photos in four tabs (outside, inside, other, all). Each tab is a GridView
 * page in a ViewPager, with an animated bar under the tab labels. The vehicle is fetched from the
 * data source with the "object" extra, and the screen closes at once if it is missing. Tab taps
 * move both the bar and the pager, while page swipes go through ImagePageChangeListener.
 * currentTab is shared state: it decides which list LoadImagesTask fetches, the upload image type
 * and which list an item click reads. Each grid cell starts its own LoadBitmapTask, and the image
 * view's tag keeps a late result from landing on a recycled cell.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.sns.ImageInfo;
import com.norsato.chezhang.traffic.CommunityVehicle;
import com.norsato.chezhang.ui.background.VehicleImagesUploadService;

import java.util.ArrayList;
import java.util.List;

public class BusImagesActivity extends FragmentBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private TextView outsideTab, insideTab, otherTab, allTab;
	private View page1View, page2View, page3View, page4View;
	private View moveBar;
	/**
	 * Tab index 0 to 3, in the order outside, inside, other, all. It matches page order in pages
	 * and the branches in the loader, the upload type and the item click.
	 */
	private int currentTab = 0;
	private ViewPager viewPager;
	List pages;
	private GridView grid1, grid2, grid3, grid4;
	/**
	 * Each list stays null until its tab's load succeeds. Adapters start with empty lists, so a
	 * grid has no cells to click before its list is set.
	 */
	private List images1, images2, images3, images4;
	private ImageAdapter adapter1, adapter2, adapter3, adapter4;
	/**
	 * Cached bar animations keyed by start*10+end. This is unique while indices stay 0 to 3; for
	 * example, a move from 1 to 3 uses key 13.
	 */
	private SparseArray<Animation> animationCache = new SparseArray<Animation>();
	private CommunityVehicle vehicle;
	private String vehicleObject;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bus_images);
		initHeader("车辆照片", true);
		vehicleObject = getIntent().getStringExtra("object");
		vehicle = (CommunityVehicle) m_DataSource.getObject(vehicleObject);
		// A missing vehicle ends the activity before any views are wired, so the other fields stay
		// null.
		if (vehicle == null) {
			showmsg("线路数据丢失");
			finish();
			showAnimationOut();
		} else {
			initView();
			m_Res = this.getResources();
			outsideTab = (TextView) findViewById(R.id.tv_outside);
			insideTab = (TextView) findViewById(R.id.tv_inside);
			otherTab = (TextView) findViewById(R.id.tv_other);
			allTab = (TextView) findViewById(R.id.tv_all);
			outsideTab.setOnClickListener(this);
			insideTab.setOnClickListener(this);
			otherTab.setOnClickListener(this);
			allTab.setOnClickListener(this);
			findViewById(R.id.btn_upload_image).setOnClickListener(this);
			moveBar = findViewById(R.id.v_moveBar);
			// The bar is one tab wide, a quarter of the screen; on a 1080-pixel-wide screen that
			// is 270.
			int itemWidth = getMetrics().widthPixels / 4;
			ViewGroup.LayoutParams params = moveBar.getLayoutParams();
			params.width = itemWidth;
			moveBar.setLayoutParams(params);
			moveBar.setTag(0);
			// currentTab is still 0 here, so the first load fills the outside tab.
			new LoadImagesTask(this, null).execute();
		}
	}

	@Override
	public void onClick(View view) {
		if (outsideTab == view) {
			moveBar(0);
			viewPager.setCurrentItem(0);
		} else if (insideTab == view) {
			moveBar(1);
			viewPager.setCurrentItem(1);
		} else if (otherTab == view) {
			moveBar(2);
			viewPager.setCurrentItem(2);
		} else if (allTab == view) {
			moveBar(3);
			viewPager.setCurrentItem(3);
		} else if (R.id.btn_upload_image == view.getId()) {
			Intent intent = new Intent(this, ImageUploadActivity.class);
			String title = "车辆图片上传";
			intent.putExtra("title", title);
			vehicle.flush();
			intent.putExtra("object", vehicleObject);
			intent.putExtra("background_service", VehicleImagesUploadService.class.getName());
			// The "all" tab has no image type, so -1 is sent.
			intent.putExtra("image_type", getVehicleImageType());
			startActivity(intent);
		}
	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ImagePageChangeListener(this);

	/**
	 * Animates from the previous index to the new one and records it. Tapping the current tab
	 * leaves the bar untouched.
	 */
	final void moveBar(int i) {
		Integer pos = currentTab;
		if (pos != i) {
			currentTab = i;
			moveBar.startAnimation(getAnimation(pos, i));
		}

	}

	private void initView() {
		viewPager = (ViewPager) findViewById(R.id.imageviewpager);
		LayoutInflater mInflater = getLayoutInflater();
		mInflater = LayoutInflater.from(this);
		page1View = mInflater.inflate(R.layout.images_gridview, null);
		page2View = mInflater.inflate(R.layout.images_gridview, null);
		page3View = mInflater.inflate(R.layout.images_gridview, null);
		page4View = mInflater.inflate(R.layout.images_gridview, null);
		grid1 = (GridView) page1View.findViewById(R.id.gv_images);
		grid1.setOnItemClickListener(this);
		adapter1 = new ImageAdapter();
		grid1.setAdapter(adapter1);
		grid2 = (GridView) page2View.findViewById(R.id.gv_images);
		grid2.setOnItemClickListener(this);
		adapter2 = new ImageAdapter();
		grid2.setAdapter(adapter2);
		grid3 = (GridView) page3View.findViewById(R.id.gv_images);
		grid3.setOnItemClickListener(this);
		adapter3 = new ImageAdapter();
		grid3.setAdapter(adapter3);
		grid4 = (GridView) page4View.findViewById(R.id.gv_images);
		grid4.setOnItemClickListener(this);
		adapter4 = new ImageAdapter();
		grid4.setAdapter(adapter4);
		// Added in tab order, so page index equals tab index.
		pages = new ArrayList();
		pages.add(page1View);
		pages.add(page2View);
		pages.add(page3View);
		pages.add(page4View);
		ImagePagerAdapter pagerAdapter = new ImagePagerAdapter(this);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(pageChangeListener);
	}

	private Animation getAnimation(int start, int end) {
		int key = start * 10 + end;
		Animation animation = animationCache.get(key);
		if (animation == null) {
			int itemWidth = getMetrics().widthPixels / 4;
			// Offsets are measured from the bar's layout position at tab 0. With 270-pixel tabs, a
			// move from 0 to 2 goes from 0 to 540. setFillAfter keeps the bar at the end point
			// because its layout never moves.
			animation = new TranslateAnimation(itemWidth * start, itemWidth * end, 0, 0);
			animation.setFillAfter(true);
			animation.setDuration(300);
			animation.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.decelerate_interpolator));
			animationCache.put(key, animation);
		}
		return animation;
	}

	protected final class LoadImagesTask extends AbstractAsyncTask<String, Void> {

		List loadedItems;
		/**
		 * The tab is captured when the task is built, so switching tabs during a load does not
		 * send the result elsewhere.
		 */
		private final int tab = currentTab;

		public LoadImagesTask(Activity parent, String msg) {
			super(parent, null, false, true);
		}

		@Override
		protected final Boolean doInBackground(String... params) {
			if (tab == 0) {
				loadedItems = vehicle.loadBusImageOutside();
			} else if (1 == tab) {
				loadedItems = vehicle.loadBusImageInside();
			} else if (2 == tab) {
				loadedItems = vehicle.loadBusImageOther();
			} else {
				loadedItems = vehicle.loadBusImage();
			}
			// A null list from the vehicle is reported as failure.
			return loadedItems != null ? true : false;
		}

		@Override
		protected final void onSuccess() {
			super.onSuccess();
			// The result goes to the list and adapter of the tab that was current when the load
			// was created.
			if (tab == 0) {
				images1 = loadedItems;
				adapter1.setData(loadedItems);
			} else if (1 == tab) {
				images2 = loadedItems;
				adapter2.setData(loadedItems);
			} else if (2 == tab) {
				images3 = loadedItems;
				adapter3.setData(loadedItems);
			} else {
				images4 = loadedItems;
				adapter4.setData(loadedItems);
			}
		}

	}

	private int getVehicleImageType() {
		if (currentTab == 0) {
			return ImageInfo.VEHICLE_CLASSIFY_FACADE.id;
		} else if (1 == currentTab) {
			return ImageInfo.VEHICLE_CLASSIFY_INSIDE.id;
		} else if (2 == currentTab) {
			return ImageInfo.VEHICLE_CLASSIFY_NEAR.id;
		}
		// Reached only for tab 3, the "all" tab.
		return -1;
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		// Picks the list of the current tab; position is the cell's index in that tab's grid,
		// which shows the same list.
		ImageInfo tag = currentTab == 0 ? (ImageInfo) images1.get(position)
				: 1 == currentTab ? (ImageInfo) images2.get(position) : 2 == currentTab ? (ImageInfo) images3.get(position) : (ImageInfo) images4
						.get(position);
		Intent intent = new Intent(this, ImageDetialActivity.class);
		intent.putExtra("object", tag.toString());
		intent.putExtra("unite_id", vehicle.getPersistenceId().getId());
		startActivity(intent);
	}

	public final class ImageAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		List items;

		public ImageAdapter() {
			inflater = getLayoutInflater();
			items = new ArrayList();
		}

		public final void setData(List items2) {
			// A null argument is ignored and the previous list is kept, so getCount never sees
			// null.
			if (items2 != null) {
				this.items = items2;
				notifyDataSetChanged();
			}
		}

		@Override
		public final int getCount() {
			return items.size();
		}

		@Override
		public final ImageInfo getItem(int position) {
			return (ImageInfo) items.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			ImageInfo item = (ImageInfo) items.get(position);
			View view = convertView;
			ImageItemHolder holder;
			if (view == null) {
				holder = new ImageItemHolder();
				view = inflater.inflate(R.layout.image_item, null);
				ImageView imageView = (ImageView) view.findViewById(R.id.image);
				TextView textView = (TextView) view.findViewById(R.id.tv_loading);
				holder.imageView = imageView;
				holder.loadingView = textView;
				view.setTag(holder);
			} else {
				holder = (ImageItemHolder) view.getTag();
			}
			// The image view's tag holds the id it shows or is loading. A new load starts only
			// when a recycled cell gets a different id. In that case the old bitmap is cleared and
			// the loading text is shown until the result arrives.
			if (holder.imageView.getTag() == null || !holder.imageView.getTag().equals(item.getImageId())) {
				holder.imageView.setTag(item.getImageId());
				holder.imageView.setImageBitmap(null);
				holder.loadingView.setVisibility(View.VISIBLE);
				new LoadBitmapTask(holder.imageView, holder.loadingView, item.getImageId()).execute();
			}
			return view;
		}

		private final class ImageItemHolder {

			ImageView imageView;
			TextView loadingView;

		}

	}

	private final class LoadBitmapTask extends AbstractAsyncTask<Void, Void> {

		private ImageView imageView;
		private String imageUrl;
		private TextView loadingView;
		Bitmap bitmap;

		public LoadBitmapTask(Activity p, String msg, boolean blockui, boolean cancelable) {
			super(p, msg, blockui, cancelable);
		}

		public LoadBitmapTask(ImageView imageView, TextView textView, String imageUrl) {
			this(BusImagesActivity.this, null, false, false);
			this.imageView = imageView;
			this.imageUrl = imageUrl;
			loadingView = textView;
		}

		@Override
		protected final Boolean doInBackground(Void... params) {
			bitmap = m_SystemService.loadThumbNailImage(imageUrl, imageUrl, hasNoNet());
			return bitmap != null ? true : false;
		}

		@Override
		protected final void onSuccess() {
			// Drops the result if the cell has since been given another image id. When imageUrl is
			// null, the check is skipped and the result is shown.
			if (imageUrl != null && !imageUrl.equals(imageView.getTag())) {
				return;
			}
			imageView.setImageBitmap(bitmap);
			imageView.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.GONE);
		}
	}

}
