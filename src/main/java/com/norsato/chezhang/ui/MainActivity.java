/*
 * Hosts the app's four main screens as tabs and opens the one chosen by the EXTRA_TAB_INDEX intent
 * extra, or by saved instance state when the activity is recreated. Destroying this activity also
 * calls quit on the application.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.os.Bundle;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.R;
import com.norsato.ui.app.MyTabActivity;

/**
 * 程序主界面
 */
public class MainActivity extends MyTabActivity { 
	/**
	 * These positions follow the order of the addTab calls in onCreate, from JoinXianquanActivity
	 * at 0 to MineActivity at 3.
	 */
	public static int INDEX_BOSSACTIVITY = 0;
	public static int INDEX_MYATTENTIONACTIVITY = 1;
	public static int INDEX_ROUTEACTIVITY = 2;
	public static int INDEX_MINEACTIVITY = 3;
	
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		BuyApplication._AppLifeLogger.debug(getClass().getName()+":onCreate>"+savedInstanceState);
		super.onCreate(savedInstanceState);
		final BuyApplication app = (BuyApplication) this.getApplication();
		// The data source is taken from the application before the layout and tabs are set up.
		m_DataSource = app.getDataSource();
		setContentView(R.layout.main);
		initView();
		addTab(R.id.tab_boss, JoinXianquanActivity.class.getSimpleName(), JoinXianquanActivity.class);
		addTab(R.id.tab_myattention, MyAttentionActivity.class.getSimpleName(), MyAttentionActivity.class);
		addTab(R.id.tab_route, RouteActivity.class.getSimpleName(), RouteActivity.class);
		addTab(R.id.tab_mine, MineActivity.class.getSimpleName(), MineActivity.class);
		int tabIdx = getIntent().getIntExtra(EXTRA_TAB_INDEX, 0);
		if(savedInstanceState!=null){
			// A saved index overrides the intent's; the intent value, or 0 without the extra, is
			// only the fallback.
			tabIdx = savedInstanceState.getInt(EXTRA_TAB_INDEX, tabIdx);
		}
		showTabContent(tabIdx);
	} 

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onDestroy() {
		BuyApplication._AppLifeLogger.debug(getClass().getName() + ":onDestroy");
		BuyApplication app = (BuyApplication) getApplication();
		// The application's quit runs before super.onDestroy.
		app.quit();
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
