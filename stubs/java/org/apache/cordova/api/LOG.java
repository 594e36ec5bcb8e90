/*
 * Stand-in for Cordova 2.x's log helper (the library is not served): hands on to android.util.Log.
 */
package org.apache.cordova.api;

import android.util.Log;

public class LOG {

	/**
	 * Always logs; Cordova's LOG checks its log level first.
	 */
	public static void e(String tag, String s, Throwable e) {
		Log.e(tag, s, e);
	}
}
