/*
 * Static helpers for Android UI code: sizing a ListView so every row shows, checking whether any
 * network is connected, building image file paths under external storage, turning a media content
 * Uri into a File, and deleting or summing the files in one directory. The methods keep no state
 * of their own. The two directory methods are static synchronized, so they lock on the class, and
 * a clear and a size scan never run at the same time.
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
import android.widget.ListAdapter;
import android.widget.ListView;

import com.norsato.tern.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;

public final class AppUtils {

	/**
	 * Sets the list's height to the sum of every row's measured height, plus the dividers between
	 * rows, plus adapt, so all rows fit without scrolling. Each row is built through getView with
	 * no recycled view and measured with 0 specs, which is MeasureSpec.UNSPECIFIED and gives its
	 * natural height. Example: three rows of 100 px, a 2 px divider and adapt 10 give 300 + 2*2 +
	 * 10 = 314. Nothing changes when no adapter is set.
	 */
	public static void setListViewHeight(ListView listView, int adapt) { 
		ListAdapter listAdapter = listView.getAdapter();  

		if (listAdapter != null) { 
			int totalHeight = 0;
			final int count = listAdapter.getCount(); 
			for (int i = 0; i < count; i ++) { 
				View view = listAdapter.getView(i, null, listView); 
				view.measure(0, 0);
				totalHeight += view.getMeasuredHeight();
			}  

			ViewGroup.LayoutParams params = listView.getLayoutParams(); 
			params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1)) + adapt; 
			listView.setLayoutParams(params); 
		}
	}
	
	/**
	 * Returns true as soon as any network the ConnectivityManager reports is connected. It returns
	 * false when the service or the info array is unavailable, or when no network is connected.
	 */
	public static boolean isNetworkConnected(final Context context) {
		boolean connected = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo[] infos = cm.getAllNetworkInfo();
			if (infos != null) {
				for (int i = 0; i < infos.length; i ++) {
					if (infos[i].isConnected()) {
						connected = true;
						break;
					}
				}
			}
		}
		return connected;
	}
	
	/**
	 * Builds a path inside getImageDirectory() named by the current time, as formatted by
	 * AppUtil.formatCompactDateTime, plus .jpg. The directory is not created here.
	 */
	public static String newImageFileName() {
		StringBuilder buff = new StringBuilder(getImageDirectory());
		buff.append(AppUtil.formatCompactDateTime(new Date())).append(".jpg");
		return buff.toString();
	}
	
	/**
	 * Returns the images folder under the external storage root, with a trailing slash so a file
	 * name can be appended directly.
	 */
	public static String getImageDirectory() {
		StringBuilder buff = new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath());
        buff.append("/xianquan/images/");
        return buff.toString();
	}
	
	/**
	 * Reads the file path from the media DATA column of the first row the content resolver returns
	 * for uri. Returns null only when the query yields no cursor.
	 */
	public static File getFilePathFromUri(Context context, Uri uri) {
		String[] proj = { MediaStore.Images.Media.DATA };  
        Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);  
        if (cursor == null) {
        	return null;
        }
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  
        cursor.moveToFirst();  
        String path = cursor.getString(column_index);
        cursor.close();
        return new File(path);
	}
	
	/**
	 * Deletes the regular files directly inside directory whose names pass the check below,
	 * leaving subdirectories alone. A failure on one file is printed and the loop moves on. A
	 * missing directory gives a null list, and nothing happens.
	 */
	public static synchronized void clearDirectory(String directory) {
		File tempDirectory = new File(directory);
		File[] list = tempDirectory.listFiles();
		if (list != null) {
			for (int i = 0, n = list.length; i < n; i ++) {
				File temp = null;
				try {
					temp = list[i];
					if (temp.isFile()) {
						if (StringUtil.isEmpty(null) || temp.getName().endsWith(null)) {
							temp.delete();
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}			
		}
	}
	
	/**
	 * Sums FileInputStream.available() over the regular files directly inside directory that pass
	 * the same name check as clearDirectory. A file that fails to open is skipped with a printed
	 * trace, and a missing directory gives 0.
	 */
	public static synchronized long getDirectorySize(String directory) {
		long size = 0L;
		File tempDirectory = new File(directory);
		File[] list = tempDirectory.listFiles();
		if (list != null) {
			for (int i = 0, n = list.length; i < n; i ++) {
				File temp = null;
				try {
					temp = list[i];
					if (temp.isFile()) {
						if (StringUtil.isEmpty(null) || temp.getName().endsWith(null)) {
							FileInputStream inputStream = new FileInputStream(temp);
							size += inputStream.available();
							inputStream.close();
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}			
		}	
		return size;
	}
}
