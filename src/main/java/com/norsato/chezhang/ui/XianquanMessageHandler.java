/*
 * Handles background results for the join activity by message code, fills views and starts further
 * operations. The numbers passed to startOperation match XianquanTaskRunnable's cases (2 ads, 3
 * recommends, 4 orders), so the chain runs update check, then ads, then orders, then recommends.
 */
package com.norsato.chezhang.ui;

import android.os.Handler;
import android.os.Message;

import com.norsato.chezhang.advertise.Advertise;
import com.norsato.chezhang.sns.RecommendXianQuan;
import com.norsato.chezhang.sns.RouteGroup;
import com.norsato.chezhang.ticket.Order;
import com.norsato.tern.util.StringUtil;

import java.util.List;

final class XianquanMessageHandler extends Handler {
	final JoinXianquanActivity activity;

	XianquanMessageHandler(JoinXianquanActivity activity) {
		super();
		this.activity = activity;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void handleMessage(Message msg) {
		// Results that arrive after the activity starts finishing are dropped.
		if (activity.isFinishing()
				|| activity
						.isDestroyed()) {
			return;
		}
		switch (msg.what) {
		case 1: {
			activity.startOperation(2);
			String src = StringUtil
					.valueOf(msg.obj);
			if (src.indexOf("http://") == 0) {
				activity.updateUrl = src;
				activity.showUpdateDialog();
			}
			break;
		}
		case 2:
			if (activity.successArg == msg.arg1) {
				activity.pendingFetch = false;
				activity.initAdsData((List<Advertise>) msg.obj);
			} else {
				if (null != activity.adsContainer) {
					activity.adsContainer
							.removeAllViews();
				}
				// On failure, the ads container is cleared, pendingFetch marks the ads for a later
				// refetch, and locally stored ads are loaded instead.
				activity.pendingFetch = true;
				activity.getLocalAds();
			}
			// Without a location, getPoi is called instead, and orders and activation wait until a
			// location is known.
			if (StringUtil.isEmpty(activity
					.getLocation())) {
				activity.getPoi();
			} else {
				activity.startOperation(4);
				activity.judgeactivite();
			}
			break;
		case 3:
			if (activity.successArg == msg.arg1) {
				activity.pendingRefresh = false;
				activity.initRecommends((RecommendXianQuan) msg.obj);
			} else {
				activity.pendingRefresh = true;
				activity.getLocalRecommend();
			}
			break;
		case 4:
			if (activity.successArg == msg.arg1) {
				activity.initOrders((List<Order>) msg.obj);
			} else {
				if (null != activity.ordersContainer) {
					activity.ordersContainer
							.removeAllViews();
				}
			}
			// Recommends start whether or not the orders loaded.
			activity.startOperation(3);
			break;
		case 5:
			if (activity.successArg == msg.arg1) {
				activity.initMyXqViews((List<RouteGroup>) msg.obj,
						false);
				activity.myAttentionDirty = false;
			} else {
				activity.hideView(activity.myXqView);
				// myAttentionDirty records that the followed list failed to load.
				activity.myAttentionDirty = true;
			}
			break;
		case 6:
			activity.updateNewsTip((JoinXianquanActivity.TipState) msg.obj);
		}
	}
}
