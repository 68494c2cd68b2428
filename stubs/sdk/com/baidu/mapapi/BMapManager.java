/*
 * Stand-in for the Baidu map SDK: the map engine manager. Written from the app's callers; not the
 * real SDK. There is no engine to start: the key is not checked and the listener is never called.
 */
package com.baidu.mapapi;

import android.content.Context;

/**
 * 地图引擎管理。
 */
public final class BMapManager {

	public BMapManager(Context context) {
	}

	/**
	 * @return always true: nothing can fail, whatever the key
	 */
	public boolean init(String key, MKGeneralListener listener) {
		return true;
	}

	/** Nothing to release. */
	public void destroy() {
	}
}
