/*
 * Null until that onCreate runs, so CLiveBosUI checks it before use.
 */
package com.evvirio.cowork.ui;

import android.widget.TabHost;

/**
 * Process-wide handle on the tab host of CCoworkTabs, set in its onCreate.
 */
public class Constant {
	public static TabHost tabHost;
}
