/*
 * Main-thread dispatcher for the index screen, ignored once the activity is finishing or
 * destroyed. Message 1 fills the top ads, starts autoplay, then starts step 2 or looks up the
 * location. Message 2 stores the bottom images and starts step 3, and message 3 adds one bottom ad
 * view. Message 4 advances the top pager, and message 5 starts step 1 and may offer an update.
 */
package com.norsato.chezhang.ui;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.norsato.chezhang.R;
import com.norsato.tern.util.StringUtil;
import com.norsato.ui.app.LocationFinder;

import java.util.List;

final class IndexHandler extends Handler {
	final IndexActivity activity;

	IndexHandler(final IndexActivity paramIndexActivity) {
		this.activity = paramIndexActivity;
	}

	@Override
	public void handleMessage(Message paramMessage) {
		Bitmap bmp;
		if ((!this.activity.isFinishing()) && (!this.activity.isDestroyed())) {
			switch (paramMessage.what) {
			case 1:
				// Messages 1 to 3 are applied only when arg1 equals successFlag; other values are
				// dropped.
				if (this.activity.successFlag == paramMessage.arg1) {
					this.activity.adapter.setData((List) paramMessage.obj);
					this.activity.autoplay();
					if (!StringUtil.isEmpty(this.activity.getLocation())) {
						this.activity.startOperation(2);
						this.activity.judgeactivite();
					} else {// 首次获取不到经纬度就开启监听
						LocationFinder finder = new LocationFinder(this.activity);
						finder.setListener(activity);
						// A LocationFinder with accuracy 5000 reports back to the activity as its
						// listener.
						finder.setAccuracy(5000);
						finder.start();
					}
					break;
				}
				break;
			case 2:
				if (this.activity.successFlag == paramMessage.arg1) {
					this.activity.bottomImages = (List<Object>) paramMessage.obj;
					this.activity.btAdContainer.removeAllViews();
					this.activity.startOperation(3);
				}
				break;
			case 3:
				if (this.activity.successFlag == paramMessage.arg1) {
					bmp = (Bitmap) paramMessage.obj;
					View localView2 = this.activity.inflater.inflate(R.layout.add_bottom_item, null);
					// 0 + arg2 stays an int, so the tag is arg2 boxed as an Integer.
					localView2.setTag(0 + paramMessage.arg2);
					localView2.setOnClickListener(this.activity.topAdClickListener);
					((ImageView) localView2.findViewById(R.id.iv_img)).setImageBitmap(bmp);
					this.activity.btAdContainer.addView(localView2);
				}
				break;
			case 4:
				int i = this.activity.adapter.getCount() - 1;
				int j = this.activity.topAdPager.getCurrentItem();
				if (j < i)
					j++;
				else
					j = 0;
				this.activity.topAdPager.setCurrentItem(j, true);
				break;
			case 5:
				this.activity.startOperation(1);
				String url = StringUtil.valueOf(paramMessage.obj);
				if (url.indexOf("http://") == 0) {
					this.activity.updateUrl = url;
					this.activity.showUpdateDialog();
				}
				break;

			}

		}
	}
}
