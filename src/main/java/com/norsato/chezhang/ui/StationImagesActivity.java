/*
 * Shows the photos of one station on four pager pages: interior, vehicle, surroundings and all
 * images, at indices 0 to 3 in that order. onCreate looks up the station from the key passed in
 * the "object" extra, builds one grid and adapter per page, and starts an ImageListLoader that
 * fills the list for the tab current when the loader is created. currentTab is the shared state:
 * moveBar updates it, and item clicks, the upload image type and each new list loader read it to
 * choose their list or category. Each grid cell gets its thumbnail through a BitmapLoader, which
 * checks a cache first and drops results for cells that were recycled in the meantime.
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
import com.norsato.chezhang.traffic.StationInRoute;
import com.norsato.chezhang.ui.background.StationImagesUploadService;

import java.util.ArrayList;
import java.util.List;

public class StationImagesActivity extends FragmentBaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private String stationData;
    private StationInRoute station;

    private TextView busTab;
    private TextView insideTab;
    private TextView aroundTab;
    private TextView allTab;

    private View moveBarView;

    /**
     * Translate animations for the tab bar, keyed by from * 10 + at; with tabs 0 to 3 each pair
     * gets its own key, e.g. moving from 2 to 0 gives key 20.
     */
    private SparseArray<Animation> animationCache = new SparseArray<Animation>();

    /**
     * Index 0 is inside, 1 bus, 2 around and 3 all, matching the page order; in this class only
     * moveBar changes it.
     */
    private int currentTab = 0; //当前所在标签页

    private GridView busGrid;
    private GridView insideGrid;
    private GridView aroundGrid;
    private GridView allGrid;

    private ImageGridAdapter busAdapter;
    private ImageGridAdapter insideAdapter;
    private ImageGridAdapter aroundAdapter;
    private ImageGridAdapter allAdapter;

    private View busPage;
    private View insidePage;
    private View aroundPage;
    private View allPage;

    /**
     * Lists used by item clicks on each page; each stays null until an ImageListLoader for that
     * tab succeeds.
     */
    private List busImages;
    private List insideImages;
    private List aroundImages;
    private List allImages;

    private ViewPager.OnPageChangeListener pageChangeListener = new StationImagesPageListener(this);

    private ViewPager pager;
    List<View> pages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.station_images);
        initHeader("站点照片", true);

        // The extra is a key into m_DataSource, not the station itself; the same key is forwarded
        // to the upload screen.
        stationData = getIntent().getStringExtra("object");
        station = (StationInRoute) m_DataSource
                .getObject(stationData);
        // With no station nothing else can work, so the activity closes before any view is set up.
        if (station == null) {
            showmsg("站点数据丢失");
            finish();
            showAnimationOut();
        } else {
            initView();
            m_Res = getResources();

            busTab = (TextView) findViewById(R.id.tv_bus);
            insideTab = (TextView) findViewById(R.id.tv_inside);
            aroundTab = (TextView) findViewById(R.id.tv_around);
            allTab = (TextView) findViewById(R.id.tv_all);

            busTab.setOnClickListener(this);
            insideTab.setOnClickListener(this);
            aroundTab.setOnClickListener(this);
            allTab.setOnClickListener(this);

            moveBarView = findViewById(R.id.v_moveBar);
            // The bar is one tab wide, a quarter of the screen, so an offset of index * width puts
            // it under that tab; e.g. a 1080 px screen gives 270 px, and tab 2 sits at 540.
            int width = getMetrics().widthPixels / 4;
            ViewGroup.LayoutParams p = moveBarView.getLayoutParams();
            p.width = width;
            moveBarView.setLayoutParams(p);

            moveBarView.setTag(0);
            findViewById(R.id.btn_upload_image).setOnClickListener(this);

            // The loader ignores this argument and loads by currentTab, which is still 0 here, so
            // the interior list is fetched first.
            new ImageListLoader(this, null).execute(ImageInfo.STATION_CLASSIFY_INSIDE.id);
        }
    }

    @Override
    public void onClick(View v) {
        // Tab indices follow the page order set in initView, not the order in which the tab fields
        // are declared.
        if (insideTab == v) {
            moveBar(0);
            pager.setCurrentItem(0);

        } else if (busTab == v) {
            moveBar(1);
            pager.setCurrentItem(1);

        } else if (aroundTab == v) {
            moveBar(2);
            pager.setCurrentItem(2);

        } else if (allTab == v) {
            moveBar(3);
            pager.setCurrentItem(3);

        } else if (R.id.btn_upload_image == v.getId()) {
            Intent it = new Intent(this, ImageUploadActivity.class);
            it.putExtra("title", "站点图片上传");
            station.flush();
            it.putExtra("object", stationData);
            it.putExtra("background_service", StationImagesUploadService.class.getName());
            // For the all tab this is -1, because that page has no single category.
            it.putExtra("image_type", getStationImageType());
            startActivity(it);
        }

    }

    /**
     * Nothing happens when at equals the current tab, so a repeated call for the same index starts
     * no animation.
     */
    final void moveBar(final int at) {
        final int from = currentTab;
        if ((from == at) == false) {
            currentTab = at;
            moveBarView.startAnimation(getAnimation(from, at));
        }
    }

    private void initView() {
        pager = (ViewPager) findViewById(R.id.imageviewpager);
        LayoutInflater flater = getLayoutInflater();
        flater = LayoutInflater.from(this);
        busPage = flater.inflate(R.layout.images_gridview, null);

        insidePage = flater.inflate(R.layout.images_gridview, null);
        aroundPage = flater.inflate(R.layout.images_gridview, null);
        allPage = flater.inflate(R.layout.images_gridview, null);

        busGrid = (GridView) busPage.findViewById(R.id.gv_images);
        busGrid.setOnItemClickListener(this);
        busAdapter = new ImageGridAdapter();
        busGrid.setAdapter(busAdapter);

        insideGrid = (GridView) insidePage.findViewById(R.id.gv_images);
        insideGrid.setOnItemClickListener(this);
        insideAdapter = new ImageGridAdapter();
        insideGrid.setAdapter(insideAdapter);

        aroundGrid = (GridView) aroundPage.findViewById(R.id.gv_images);
        aroundGrid.setOnItemClickListener(this);
        aroundAdapter = new ImageGridAdapter();
        aroundGrid.setAdapter(aroundAdapter);

        allGrid = (GridView) allPage.findViewById(R.id.gv_images);
        allGrid.setOnItemClickListener(this);
        allAdapter = new ImageGridAdapter();
        allGrid.setAdapter(allAdapter);

        // This order defines the tab indices: inside 0, bus 1, around 2, all 3; busPage is
        // inflated first but placed second.
        pages = new ArrayList<View>();
        pages.add(insidePage);
        pages.add(busPage);
        pages.add(aroundPage);
        pages.add(allPage);
        StationImagesPagerAdapter adapter = new StationImagesPagerAdapter(this);
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(pageChangeListener);
    }

    private Animation getAnimation(int from, int at) {
        final int key = from * 10 + at;
        Animation anim = animationCache.get(key);
        if (anim == null) {
            final int width = getMetrics().widthPixels / 4;

            // The x values are offsets from the bar's laid-out position; e.g. with width 270,
            // moving from 1 to 3 translates from 270 to 810.
            anim = new TranslateAnimation(from * width, width * at, 0, 0);
            // Fill-after keeps the bar at its end offset, and the next animation starts from from
            // * width, which matches because currentTab records where the bar stopped.
            anim.setFillAfter(true);
            anim.setDuration(300);
            anim.setInterpolator(AnimationUtils.loadInterpolator(this,
                    android.R.anim.decelerate_interpolator));
            animationCache.put(key, anim);
        }
        return anim;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ImageInfo tag;
        // The list is chosen by currentTab, not by parent, so position indexes the list of the
        // page the bar marks.
        if (currentTab == 0) {
            tag = (ImageInfo) insideImages.get(position);
        } else if (1 == currentTab) {
            tag = (ImageInfo) busImages.get(position);
        } else if (2 == currentTab) {
            tag = (ImageInfo) aroundImages.get(position);
        } else {
            tag = (ImageInfo) allImages.get(position);
        }

        Intent it = new Intent(this, ImageDetialActivity.class);
        it.putExtra("object", tag.toString());
        it.putExtra("unite_id", station.getGisStation());
        startActivity(it);
    }

    /**
     * Each page gets its own adapter, which starts with an empty list so the grid shows nothing
     * until setData receives a loaded list.
     */
    public final class ImageGridAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        List images;

        public ImageGridAdapter() {
            inflater = getLayoutInflater();
            images = new ArrayList();
        }

        public final void setData(List data) {
            // A null list is ignored, which leaves the previous contents on screen.
            if (data != null) {
                images = data;
                notifyDataSetChanged();
            }
        }

        @Override
        public final int getCount() {
            return images.size();
        }

        @Override
        public final ImageInfo getItem(int position) {
            return (ImageInfo) images.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            ImageViewHolder viewHolder;

            ImageInfo tg = (ImageInfo) images.get(position);
            ImageView iv;
            TextView tv;
            // A bitmap load starts when a row view is shown for another image than before. A
            // recycled convertView is then cleared and loads the new item's image.
            if (convertView == null) {
                viewHolder = new ImageViewHolder();
                convertView = inflater.inflate(R.layout.image_item, null);
                iv = (ImageView) convertView.findViewById(R.id.image);
                tv = (TextView) convertView.findViewById(R.id.tv_loading);
                viewHolder.image = iv;
                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ImageViewHolder) convertView.getTag();
                iv = viewHolder.image;
                // The holder keeps only the image view; the loading text is looked up again on
                // each call.
                tv = (TextView) convertView.findViewById(R.id.tv_loading);
            }
            // The image view's tag holds the id of the image it shows or is loading, so an equal
            // tag means the right load has already run or is still running.
            if (iv.getTag() == null || !iv.getTag().equals(tg.getImageId())) {
                // Clearing the bitmap first keeps a recycled cell from showing the previous item's
                // bitmap while the new one loads.
                iv.setImageBitmap(null);
                iv.setTag(tg.getImageId());
                new BitmapLoader(iv, tv, tg.getImageId()).execute();
            }
            return convertView;
        }

        private final class ImageViewHolder {
            ImageView image;
        }
    }

    /**
     * Fetches one thumbnail for a grid cell off the UI thread; the image id is passed in as url.
     */
    private final class BitmapLoader extends AbstractAsyncTask<Void, Void> {
        private ImageView imageView;
        private TextView tv;
        Bitmap bitmap;
        private String url;

        public BitmapLoader(Activity acty, String errmsg, boolean slient,
                boolean preLoad) {
            super(acty, errmsg, slient, preLoad);
        }

        public BitmapLoader(ImageView imageView, TextView tv, String url) {
            this(StationImagesActivity.this, null, false, false);
            this.imageView = imageView;
            this.url = url;
            this.tv = tv;
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // The cache is checked first; on a miss the thumbnail is loaded with the id as both
            // the first and second argument, plus hasNoNet(), and then stored under the same id.
            bitmap = getCache(url);
            if (bitmap == null) {
                bitmap = m_SystemService.loadThumbNailImage(url, url, hasNoNet());
                putCache(url, bitmap);
            }
            // Success is reported only when a bitmap was obtained.
            return bitmap != null;
        }

        @Override
        protected final void onSuccess() {
            // If the cell was recycled for another image during the load, its tag no longer
            // matches and this stale bitmap is dropped.
            if (url.equals(imageView.getTag()) == false) {
                return;
            }
            imageView.setImageBitmap(bitmap);
            // The loading text is hidden only once a bitmap has been set.
            tv.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps the current tab to an image category for uploads; tab 3 (all) has no category and
     * yields -1.
     */
    private int getStationImageType() {
        if (currentTab == 0) {
            return ImageInfo.STATION_CLASSIFY_INSIDE.id;
        } else if (1 == currentTab) {
            return ImageInfo.STATION_CLASSIFY_VEHIClE.id;
        } else if (2 == currentTab) {
            return ImageInfo.STATION_CLASSIFY_NEAR.id;
        } else {
            return -1;
        }
    }

    /**
     * Which list is fetched, and which field and adapter receive it, are both decided by the
     * currentTab value when the loader is created.
     */
    protected final class ImageListLoader extends AbstractAsyncTask<Integer, Void> {

        /**
         * Because the tab is fixed when the loader is created, switching tabs while it runs still
         * sends the result to the page it was started for.
         */
        private final int tab = currentTab;

        /**
         * errmsg is ignored; null is passed in its place.
         */
        public ImageListLoader(Activity acty, String errmsg) {
            super(acty, null, false, true);
        }

        List loadedImages;

        @Override
        protected final Boolean doInBackground(Integer... params) {
            // The Integer params are never read; tab alone picks the load method, and any index
            // above 2 loads all images.
            if (tab == 0) {
                loadedImages = station.loadInteriorImages();
            } else if (1 == tab) {
                loadedImages = station.loadVehicleImages();
            } else if (2 == tab) {
                loadedImages = station.loadSurroundingsImages();
            } else {
                loadedImages = station.loadAllImages();
            }
            return loadedImages != null;
        }

        @Override
        protected final void onSuccess() {
            super.onSuccess();

            // The field and the adapter both get the same list: the field serves onItemClick, and
            // the adapter feeds the grid.
            if (tab == 0) {
                insideImages = loadedImages;
                insideAdapter.setData(loadedImages);
            } else if (1 == tab) {
                busImages = loadedImages;
                busAdapter.setData(loadedImages);
            } else if (2 == tab) {
                aroundImages = loadedImages;
                aroundAdapter.setData(loadedImages);
            } else {
                allImages = loadedImages;
                allAdapter.setData(loadedImages);
            }
        }
    }
}
