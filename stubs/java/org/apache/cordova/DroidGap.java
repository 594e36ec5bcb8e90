/*
 * Stand-in for the Cordova 2.x web container's DroidGap activity (the library is not served).
 * Only what the app calls: init() creates the WebView appView and puts it on screen, under the
 * views the activity already shows.
 */
package org.apache.cordova;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

public class DroidGap extends Activity {

	protected WebView appView;

	/**
	 * A bare WebView here; Cordova's init builds a CordovaWebView with its plugin bridge.
	 */
	public void init() {
		appView = new WebView(this);
		ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
		content.addView(appView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
