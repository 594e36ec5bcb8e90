/*
 * Shows the preference screen from R.xml.c_preferences and puts the installed package's version
 * name into the about entry's summary.
 */
package com.evvirio.cowork.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.evvirio.cowork.R;

/**
 * 设置页面
 */
public class CSettings extends PreferenceActivity {
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.c_preferences);
		
		String versionname = "";
		try {
		    PackageInfo pi = getPackageManager().getPackageInfo("com.evvirio.cowork", 0);
		    versionname = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) { }
		
		String vertitle = getString(R.string.login_about_title, versionname);
		
		findPreference("settings_key_version_about").setSummary(vertitle);
		
	}
}
