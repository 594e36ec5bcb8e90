/*
 * Holds state for the whole process: a connection flag that the service side sets and the screens
 * read, plus two shared collections. The account checks read the default shared preferences on
 * every call, so they reflect settings changed after startup.
 */
package com.qualatec.project.beem;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The application: whether the XMPP connection is logged in, whether an account is saved, and
 * the state the screens share (tab ids of module tabs, network types seen).
 */
public class BeemApplication extends Application {

	/** Network type names AxNetSwitchService has seen. */
	public List<String> g_litNetSwitch = new ArrayList<String>();
	/** Tab tag to tab index, for the tabs that show a new-item dot. */
	public Map<String, Integer> mCoWorkTabItemID = new HashMap<String, Integer>();

	/**
	 * Volatile, so a flag set on one thread is seen at once by screens reading it on another.
	 */
	private volatile boolean mIsConnected;

	public boolean isConnected() {
		return mIsConnected;
	}

	public void setConnected(boolean isConnected) {
		mIsConnected = isConnected;
	}

	public boolean isAccountConfigured() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// An account counts as configured only when both the username and the password are stored
		// and non-empty; a missing key falls back to the default and counts as absent.
		return !"".equals(settings.getString("account_username", ""))
				&& !"".equals(settings.getString("account_password", ""));
	}

	/**
	 * Auto login is off unless the preference was saved as true.
	 */
	public boolean isAutoLogin() {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("auto_login", false);
	}
}
