/*
 * Supplies the image used when sharing from the route detail activity, then sends the share
 * request stored at construction.
 */
package com.norsato.chezhang.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norsato.chezhang.R;
import com.norsato.chezhang.wxapi.WXShareHelper;

final class RouteDetailImageLoadCallback implements com.norsato.chezhang.ui.background.ImageLoadTask.ImageLoadCallback {
	final RouteDetailActivity activity;
	private final WXShareHelper shareRequest;

	RouteDetailImageLoadCallback(RouteDetailActivity paramRouteDetailActivity, WXShareHelper shareHelper) {
		this.activity = paramRouteDetailActivity;
		this.shareRequest = shareHelper;
	}

	@Override
	public Bitmap asyncImage(Object[] paramArrayOfObject) {
		String url = (String) paramArrayOfObject[0];
		// The first argument is the image url, and the cache key is "big" plus that url.
		String key = "big" + url;
		Bitmap bitmap = this.activity.getCache(key);
		// A cache hit is returned as is; on a miss nothing is loaded while hasNoNet is true, so
		// the method returns null.
		if ((bitmap == null) && (!this.activity.hasNoNet())) {
			bitmap = this.activity.systemService.loadImage(url, url,
					this.activity.hasNoNet());
			// The load result is cached under the same key whether or not loading succeeded.
			this.activity.putCache(key, bitmap);
		}
		return bitmap;
	}

	// Falls back to the app icon when no image could be loaded
	@Override
	public void onloaded(Bitmap paramBitmap, Object[] paramArrayOfObject) {
		if (paramBitmap != null)
			this.activity.shareBitmap = paramBitmap;
		else
			this.activity.shareBitmap = BitmapFactory.decodeResource(
					this.activity.getResources(), R.drawable.icon_xq);
		// shareBitmap is assigned on both branches before send runs, so it never keeps a bitmap
		// from an earlier share.
		this.activity.send(this.shareRequest);
	}
}
