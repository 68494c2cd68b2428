/*
 * A settings screen that wires nine text rows to one click handler, which opens other screens,
 * shares a web page to WeChat, opens the app's market page, or clears the cache. The cache size is
 * worked out on a background thread when the screen is created, and clearing runs on another
 * thread behind a progress dialog. The handler, its callback object and the two message codes are
 * fields on the activity so that this background work can report back to it.
 */
package com.norsato.chezhang.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.wxapi.SendToWX;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.myview.AlertDialog;
import com.norsato.ui.myview.MyProgressDialog;

import java.util.Date;

/**
 * 设置中心的画面
 */

public class SettingCenterActivity extends FragmentBaseActivity implements View.OnClickListener {

	private TextView passengerView, feedbackView, aboutView, busHelperView, recommendView,
			bindAccountView, shareView, scoreView;
	
	TextView removeCacheView;
	Dialog cacheDialog;

	/**
	 * Request codes that tag the feedback launch and the market launch when their results come
	 * back.
	 */
	private final int requestCodeFeedback = 1, requestCodeScore = 2;
	/**
	 * Built at field initialization, so it is bound to the thread that creates the activity, and
	 * its messages go to a callback holding this activity.
	 */
	Handler handler = new Handler(new ClearCacheHandlerCallback(this));
	private final int msgCacheSize = 1, msgCacheCleared = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingcenter);
		passengerView = (TextView) findViewById(R.id.tv_compassenger);
		feedbackView = (TextView) findViewById(R.id.tv_feedback);
		aboutView = (TextView) findViewById(R.id.tv_about);
		busHelperView = (TextView) findViewById(R.id.tv_bushelper);
		recommendView = (TextView) findViewById(R.id.tv_recomapp);
		bindAccountView = (TextView) findViewById(R.id.tv_bindaccout);
		shareView = (TextView) findViewById(R.id.tv_sharing);
		scoreView = (TextView) findViewById(R.id.tv_helpgrade);
		removeCacheView = (TextView) findViewById(R.id.tv_removecache);
		initHeader(R.string.settingcenter, true);
		setClicklistener(passengerView, feedbackView, aboutView, busHelperView, recommendView,
				bindAccountView, shareView, scoreView,removeCacheView);
		// This row gets the listener, but no branch in onClick matches it, so clicking it does
		// nothing.
		findViewById(R.id.tv_wxtest).setOnClickListener(this);
		
		// Placeholder label shown until the background size calculation finishes.
		removeCacheView.setText("清除缓存（占用空间计算中…）");
		getCacheSize();
	}

	/**
	 * Each view passed in gets this activity as its listener; a null argument would throw a
	 * NullPointerException.
	 */
	public void setClicklistener(View... view) {
		for (View v : view) {
			v.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View view) {
		// Views are compared by reference against the stored fields, so only these exact instances
		// match.
		if (passengerView == view) {
			startActivity(new Intent(this, CommonPassengerActivity.class));
		} else if (feedbackView == view) {
			startActivityForResult(new Intent(this, FeedbackActivity.class), requestCodeFeedback);
		} else if (aboutView == view) {
			startActivity(new Intent(this, AboutActivity.class));
		} else if (busHelperView == view) {
			startActivity(new Intent(this, BusHelperActivity.class));
		} else if (recommendView == view) {
			startActivity(new Intent(this, RecommendAppActivity.class));
		} else if (bindAccountView == view) {
			startActivity(new Intent(this, BindAccountActivity.class));
		} else if (shareView == view) {
			SendToWX sh = getBuyApplication().getSendToWX();
			// Sharing happens only when checkWX reports that WeChat can share; otherwise a message
			// is shown instead.
			if(sh.checkWX()){
				sh.sendWebPage(BitmapFactory.decodeResource(getResources(), R.drawable.icon_xq),
						"http://share.example/sns/wxshare/share.jspx?date="+PageHelp.formatLongTime(new Date()),
					    "做线粉，享优惠，低价购买长途车票", 
					    "我刚刚下载了线圈客户端，不但可以方便地订购各地长途车票，还有超多的购票优惠！超详尽的线路信息！以及超好玩的线圈互动社区！大家都快来成为“线粉”吧！", true);
			}else{
				showmsg("未安装微信，或微信版本不支持分享到朋友圈");
			}
			
		} else if (scoreView == view) {
			requestScore();
		} else if (R.id.tv_wxtest != view.getId() && removeCacheView == view) {
			removeCache();
		}
	}

	private void requestScore() {
		// If no installed app handles the market: URI, startActivityForResult throws, and the
		// catch shows a notice dialog instead.
		try {
			Uri marketUri = Uri.parse("market://details?id=com.norsato.chezhang");
			startActivityForResult(new Intent(Intent.ACTION_VIEW, marketUri), requestCodeScore);
		} catch (Exception e) {
			AlertDialog builder = getDialog();
			builder.setTitleText("温馨提示");
			builder.setContentText("抱歉，没有可用的应用市场");
			builder.show();
		}
	}
	
	private void getCacheSize(){
		new Thread(new CacheSizeRunnable(this)).start();
	}
	
	private void removeCache(){
		// Ignores repeated taps while a clear is already running, so only one clearing thread
		// starts at a time.
		if(cacheDialog != null && cacheDialog.isShowing())
			return;
		cacheDialog = MyProgressDialog.create(this, "清理中", false, false);
		cacheDialog.show();
		// Clearing runs off the main thread so the progress dialog stays responsive.
		new Thread(new ClearCacheRunnable(this)).start();
	}

}
