/*
 * Decodes the image behind a chat Uri at size 800 and hands the bitmap to the activity to show
 * full screen.
 */
package com.norsato.chezhang.ui;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.norsato.ui.app.AppUtil;
import com.norsato.ui.app.AppUtils;

import java.io.File;

final class BigImageClickListener implements View.OnClickListener {
	final GroupChatActivity.ChatAdapter.ItemHolder holder;
	private final Uri uri;

	BigImageClickListener(final GroupChatActivity.ChatAdapter.ItemHolder itemholder, final Uri url) {
		this.holder = itemholder;
		this.uri = url;
	}

	@Override
	public void onClick(View paramView) {
		Bitmap bitmap = null;
		// A Uri containing "xianquan" is read directly as a file path; any other Uri is first
		// resolved to a file through AppUtils.getFilePathFromUri.
		if (this.uri.toString().contains("xianquan")) {
			bitmap = AppUtil.decodeSampledFile(new File(this.uri.getPath()), 800);// 显示大图时，解码尺寸为800
		} else {
			bitmap = AppUtil.decodeSampledFile(AppUtils.getFilePathFromUri(holder.adapter.activity, this.uri), 800);// 显示大图时，解码尺寸为800
		}
		holder.adapter.activity.showBigImage(bitmap);
	}
}
