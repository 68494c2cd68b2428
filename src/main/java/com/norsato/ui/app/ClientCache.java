/*
 * Lazily created singleton that maps arbitrary keys to soft references; put replaces the reference
 * for a key, and get unwraps it.
 */
package com.norsato.ui.app;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide cache that holds bitmaps through SoftReferences. The garbage collector may reclaim
 * them, after which get returns null, the same as a miss.
 */
public final class ClientCache {
	/**
	 * Raw map from key to a SoftReference of a Bitmap; cleared references stay in the map, because
	 * this class never removes entries.
	 */
	private Map cache;
	private static ClientCache instance = null;

	private ClientCache() {
		cache = new HashMap();
	}

	public static ClientCache getInstance() {
		if (instance == null) {
			instance = new ClientCache();
		}
		return instance;
	}

	/**
	 * A null bitmap is not stored, so an existing entry for the key is kept.
	 */
	public final void put(Object key, Bitmap bitmap) {
		if (bitmap != null) {
			SoftReference softRef = new SoftReference(bitmap);
			cache.put(key, softRef);
		}
	}

	public final Bitmap get(Object key) {
		Bitmap bitmap = null;
		// A null key returns null without a lookup.
		if (key == null) {
			return null;
		}

		SoftReference softRef = (SoftReference) cache.get(key);
		if (softRef != null) {
			bitmap = (Bitmap) softRef.get();
		}
		return bitmap;
	}
}
