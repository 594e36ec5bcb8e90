/*
 * Keeps one process-wide, unbounded map from URL string to Bitmap, reached through a single
 * instance created when the class loads.
 */
package com.evvirio.cowork.cache;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class BitmapCacher {
	private static final BitmapCacher bmpCacher = new BitmapCacher();
	/**
	 * No method removes entries, and putting a URL again replaces its earlier bitmap.
	 */
	private Map<String, Bitmap> bitmaps;
	private BitmapCacher() {
		bitmaps = new HashMap<String, Bitmap>();
	}
	public static BitmapCacher getCacher() {
		return bmpCacher;
	}
	public void put(String url, Bitmap bmp) {
		bitmaps.put(url, bmp);
	}
	public Bitmap get(String url) {
		return bitmaps.get(url);
	}
}
