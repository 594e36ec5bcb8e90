/*
 * A service that does no work of its own. Binding returns a LocalBinder that hands clients the
 * instance. onCreate and onStart only run the base behaviour, and onDestroy only logs.
 */
package com.evvirio.cowork.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class CNetWorkState extends Service {

	private static final String TAG = "CNetWorkState";

	private static final int DEFAULT_XMPP_PORT = 5222;
	private static final Intent SERVICE_INTENT = new Intent();
	static {
		SERVICE_INTENT.setComponent(new ComponentName(
				"com.evvirio.cowork",
				"com.qualatec.project.beem.BeemService"));
	}

	public static final int NOTIFICATION_CONNECT_ERROR_ID = 120;
	private String mHost;
	private int mPort;
	private SharedPreferences mSettings;
	private NotificationManager g_nomMan;
	private Notification g_nofErrorStatus;
	private IBinder binder = new LocalBinder();
	private boolean stop = false;

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "ONBIND()");
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "ONUNBIND()");
		// Returning true makes the system call onRebind when a client binds again after all
		// clients have unbound.
		return true;
	}

	/**
	 * getService is package-private, so only classes in this package can reach the instance
	 * through the binder.
	 */
	public class LocalBinder extends Binder {
		CNetWorkState getService() {
			return CNetWorkState.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

	}
	@Override
	public void onStart(Intent intent, int startId) {


	}
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();

	}
}
