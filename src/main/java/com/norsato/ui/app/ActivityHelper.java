/*
 * Static helpers with no shared state; each works only on the Context, Uri or view passed in, so
 * they can be called in any order.
 */
package com.norsato.ui.app;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.norsato.tern.util.Misc;

import java.io.File;
import java.util.Date;

/**
 * 页面常用的静态工具：网络状态、拍照文件、图片路径、列表高度、光标。
 */
public final class ActivityHelper {
	/** 拍照和保存的图片目录，路径里的 "xianquan" 用来区分本地文件和 content Uri */
	private static final String IMAGE_DIR = "/xianquan/images/";

	private ActivityHelper() {
	}

	/**
	 * 当前是否有可用的网络连接
	 */
	public static boolean isNetworkAvailable(Context ctx) {
		// A missing connectivity service and having no active network both count as offline.
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 以当前时间命名的拍照文件路径（.jpg），目录不存在时先建立。
	 */
	public static String getURIFromNow() {
		// Only the directory is created here; the returned .jpg file does not exist until
		// something writes to that path.
		File dir = new File(Environment.getExternalStorageDirectory(), IMAGE_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir, Misc.formatCompactGMT(new Date()) + ".jpg").getAbsolutePath();
	}

	/**
	 * 把图库返回的 content Uri 转为文件（MediaStore 的 DATA 列）；查不到时用 Uri 的路径。
	 */
	public static File getImageFile(Context ctx, Uri contentUri) {
		String path = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		// Falls back to contentUri.getPath() when the query returns no cursor, no rows, or a null
		// DATA value.
		Cursor cursor = ctx.getContentResolver().query(contentUri, proj, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				}
			} finally {
				// Closing in finally releases the cursor even when getColumnIndexOrThrow throws
				// for a missing column.
				cursor.close();
			}
		}
		return new File(path != null ? path : contentUri.getPath());
	}

	/**
	 * 让 ListView 显示全部行（嵌在 ScrollView 里时用）：高度 = 各行高度 + 分隔线 + extraPx。
	 */
	public static void setListViewHeightBasedOnChildren(ListView lv, int extraPx) {
		ListAdapter adapter = lv.getAdapter();
		if (adapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, lv);
			// measure(0, 0) is an unspecified measure spec, so each row reports its natural
			// height.
			item.measure(0, 0);
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = lv.getLayoutParams();
		// Dividers sit only between rows: 3 rows of 100px with a 2px divider and extraPx 10 give
		// 300 + 4 + 10 = 314; an empty adapter gives just extraPx.
		params.height = totalHeight + lv.getDividerHeight() * Math.max(0, adapter.getCount() - 1)
				+ extraPx;
		lv.setLayoutParams(params);
	}

	/**
	 * 光标移到文字末尾
	 */
	public static void moveToEnd(EditText et) {
		et.setSelection(et.getText().length());
	}
}
