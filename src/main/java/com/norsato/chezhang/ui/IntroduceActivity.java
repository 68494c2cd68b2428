/*
 * Shows a swipeable introduction of five full-screen images and leaves through a start button on
 * the final page. onCreate clears the first-start preference flag. initpage then inflates one page
 * view per entry of pageImages, caches them in pageViews and hands them to IntroPagerAdapter,
 * which only adds and removes those cached views. Leaving, by the button or by Back, returns to
 * the previous screen when the launching intent set the "object" extra to true, and otherwise
 * opens MainActivity and finishes this one.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.norsato.chezhang.R;

import java.util.ArrayList;
import java.util.List;

public class IntroduceActivity extends FragmentBaseActivity implements View.OnClickListener {
    private Button goButton;
    private ViewPager viewPager;
    /**
     * Holds the inflated page views in display order; its size is the adapter's page count, and
     * index i matches pageImages[i].
     */
    private List pageViews = new ArrayList();
    private IntroPagerAdapter pagerAdapter;
    private int[] pageImages = new int[]{R.drawable.introduce_1, R.drawable.introduce_2, R.drawable.introduce_3, R.drawable.introduce_4, R.drawable.introduce_5};
    /**
     * True only when the launching intent passes true in the "object" extra; it decides whether
     * leaving goes back or opens MainActivity.
     */
    private boolean backToCaller;
    private LayoutInflater inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.functionintroduce);
        viewPager = (ViewPager) findViewById(R.id.pg_app);
        backToCaller = getIntent().getBooleanExtra("object", false);
        inflater = getLayoutInflater();
        // The flag is written only while it is still true or absent, so after this visit the intro
        // counts as seen.
        if (m_Sp.getBoolean("firststart", true)) {
            m_Sp.edit().putBoolean("firststart", false).commit();
        }
        initpage();
    }

    private void initpage() {

        int length = pageImages.length;
        for (int i = 0; i < length; i++) {
            View view = inflater.inflate(R.layout.introduce_item, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.iv_img);
            imageView.setImageResource(pageImages[i]);
            // The first page shows tv_empty and hides iv_line_first; every later page does the
            // opposite.
            view.findViewById(R.id.tv_empty).setVisibility(i == 0 ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.iv_line_first).setVisibility(i == 0 ? View.GONE : View.VISIBLE);
            // Only the final page, index length - 1 (4 with five images), swaps the normal footer
            // for the go area and registers the button.
            if (i == length - 1) {
                view.findViewById(R.id.v_normal).setVisibility(View.GONE);
                view.findViewById(R.id.v_go).setVisibility(View.VISIBLE);
                goButton = (Button) view.findViewById(R.id.btn_go);
                goButton.setOnClickListener(this);
                showView(goButton);
            } else {
                view.findViewById(R.id.v_normal).setVisibility(View.VISIBLE);
                view.findViewById(R.id.v_go).setVisibility(View.GONE);
            }
            pageViews.add(view);
        }

        pagerAdapter = new IntroPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
    }

    private final class IntroPagerAdapter extends PagerAdapter {

        @Override
        public final int getCount() {

            return pageViews.size();
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {

            // instantiateItem returns the page view itself as the key, so an identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {

            // The view is only detached from the pager; it stays in pageViews and is added again
            // when the page is revisited.
            container.removeView((View) pageViews.get(position));
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {

            container.addView((View) pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public final int getItemPosition(Object object) {

            return super.getItemPosition(object);
        }
    }

    @Override
    public void onClick(View v) {
        if (goButton == v) {
            if (backToCaller) {
                super.onBackPressed();
            } else {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
        }
    }

    /**
     * Back behaves exactly like the go button, so a user launched without the extra reaches
     * MainActivity instead of leaving the app flow.
     */
    @Override
    public void onBackPressed() {
        if (backToCaller) {
            super.onBackPressed();
        } else {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }
}
