/*
 * Shows a four-page swipeable introduction built from fixed drawables, with a row of radio-button
 * dots that follows the current page. On creation it clears the first-start preference, builds one
 * page view per drawable for a pager adapter, then inflates one dot per page. Each page change
 * checks the matching dot, and the dot row is hidden on the last page, where the exit button is
 * shown. Exit or back returns to settings when the "object" extra is true; otherwise they open the
 * main screen and finish.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.norsato.chezhang.R;

import java.util.ArrayList;
import java.util.List;

public class FunctionIntroduceActivity extends FragmentBaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
	private ViewPager m_PG;
	private List<View> m_Views = new ArrayList<View>();
	private LayoutInflater m_Inflater;
	private ImageView m_BtnExit;
	private AppAdpater m_Adapter;
	private RadioGroup m_RG;
	private boolean m_FromSetting;
	private int[] m_Srcs = new int[] { R.drawable.app1, R.drawable.app2, R.drawable.app3, R.drawable.app4 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.functionintroduce);
		m_PG = (ViewPager) findViewById(R.id.pg_app);
		m_PG.setOnPageChangeListener(this);
		m_RG = (RadioGroup) findViewById(R.id.rg_circle);
		// Same key as EXTRA_OBJECT; true when the screen was opened from settings.
		m_FromSetting = getIntent().getBooleanExtra("object", false);
		m_Inflater = getLayoutInflater();
		boolean isFirstStart = m_Sp.getBoolean("firststart", true);
		if (isFirstStart) {
			// Written only while it is still true, so from here on the flag reads false.
			m_Sp.edit().putBoolean("firststart", false).commit();
		}
		m_Sp.edit();
		initpage();
		initCircle();
	}

	private void initCircle() {
		int size = m_Views.size();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				// Each inflate with the group as parent appends one dot, so dot i lines up with
				// page i.
				m_Inflater.inflate(R.layout.include_circle, m_RG);
			}
			selectedCircle();
		} else {
			return;
		}
	}

	private void selectedCircle() {
		int cursize = m_PG.getCurrentItem();
		if (m_Views.size() > 0) {
			// Dot index equals page index; on the last page, index 3 of four, the dot row is
			// hidden.
			RadioButton rb = (RadioButton) m_RG.getChildAt(cursize);
			rb.setChecked(true);
			if (cursize == m_Views.size() - 1) {
				hideView(m_RG);
			} else {
				showView(m_RG);
			}
		}
	}

	private void initpage() {
		int testR[] = m_Srcs;
		int length = testR.length;
		for (int i = 0; i < length; i++) {
			View page = m_Inflater.inflate(R.layout.functionintroduce_item, null);
			ImageView iv = (ImageView) page.findViewById(R.id.iv_img);
			iv.setBackgroundResource(testR[i]);
			// Only the last page's exit button is wired up and made visible.
			if (i == length - 1) {
				m_BtnExit = (ImageView) page.findViewById(R.id.btn_Exit);
				m_BtnExit.setOnClickListener(this);
				showView(m_BtnExit);
			}
			m_Views.add(page);
		}
		m_Adapter = new AppAdpater();
		m_PG.setAdapter(m_Adapter);
	}

	@Override
	public void onClick(View v) {
		if (m_BtnExit == v) {
			if (m_FromSetting) {// 是从设置页面进来的
				// The base onBackPressed finishes with the exit slide.
				super.onBackPressed();
			} else {
				// The base startActivity plays the enter slide before this screen finishes.
				startActivity(new Intent(this, MainActivity.class));
				finish();
			}
		}
	}

	public void onBackPressed() {
		if (m_FromSetting) {// 是从设置页面进来的
			super.onBackPressed();
		} else {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		}

	}

	private class AppAdpater extends PagerAdapter {

		public boolean isViewFromObject(View view, Object obj) {
			// The page views are themselves the keys from instantiateItem, so an identity check is
			// enough.
			return view == obj;
		}

		public int getCount() {
			return m_Views.size();
		}

		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view stays in m_Views and instantiateItem adds it back when the page returns.
			container.removeView(m_Views.get(position));
		}

		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(m_Views.get(position));
			return m_Views.get(position);
		}

	}

	@Override
	public void onPageScrollStateChanged(int position) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {
		selectedCircle();
	}
}
