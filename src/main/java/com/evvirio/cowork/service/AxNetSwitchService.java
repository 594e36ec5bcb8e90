/*
 * Raises a sticky reconnect notification when the reported network type drops or changes. onCreate
 * reads the XMPP host and port and builds the notifications. onStart compares the reported type
 * with the g_litNetSwitch list kept on the application object and calls notifyAndLogin. onDestroy
 * takes the service out of the foreground, which removes that notification.
 */
package com.evvirio.cowork.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evvirio.cowork.R;
import com.evvirio.cowork.ui.CLogin;
import com.qualatec.project.beem.BeemApplication;

/**
 * 服务端网络切换服务
 */
public class AxNetSwitchService extends Service {

	// 服务名称
	private static final String TAG = "AxNetSwitchService";

	private static final int DEFAULT_XMPP_PORT = 5222;
	private static final Intent SERVICE_INTENT = new Intent();
	static {
		SERVICE_INTENT.setComponent(new ComponentName("com.evvirio.cowork",
				"com.qualatec.project.beem.BeemService"));
	}

	public static final int NOTIFICATION_CONNECT_ERROR_ID = 121;
	private String mHost;
	private int mPort;
	private SharedPreferences mSettings;
	private NotificationManager g_nomMan;
	private Notification g_nfnBackgroundNetStatus;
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
		// Returning true makes the system call onRebind, not onBind, when a client binds again.
		return true;
	}

	/**
	 * Hands bound clients in this package the running service instance.
	 */
	public class LocalBinder extends Binder {
		AxNetSwitchService getService() {
			return AxNetSwitchService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Simply need to get the xmpp server and port from the settings
		mSettings = PreferenceManager.getDefaultSharedPreferences(this);
		mHost = mSettings.getString("settings_key_xmpp_server", this
				.getResources().getString(R.string.c_xmpp_server_adresse));
		String tmpPort = mSettings.getString("settings_key_xmpp_port", this
				.getResources().getString(R.string.c_xmpp_server_port));
		// An empty port setting falls back to 5222. Any other non-numeric text makes parseInt
		// throw NumberFormatException.
		mPort = "".equals(tmpPort) ? DEFAULT_XMPP_PORT : Integer
				.parseInt(tmpPort);
		// 获取Notification管理器
		g_nomMan = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		g_nfnBackgroundNetStatus = new Notification();
		g_nfnBackgroundNetStatus.flags = Notification.FLAG_NO_CLEAR
				| Notification.FLAG_ONGOING_EVENT;

		// Create notification that connection is down
		g_nofErrorStatus = new Notification(R.drawable.c_apex_im_offline_icon,
				"网络断开请重新登录", System.currentTimeMillis());

		// Use default lights
		g_nofErrorStatus.defaults = Notification.DEFAULT_LIGHTS;
		// The user cannot dismiss it. Tapping it opens CLogin with relogin set to true.
		g_nofErrorStatus.flags = Notification.FLAG_NO_CLEAR;
		Intent iLaunchLogin = new Intent(this, CLogin.class);
		iLaunchLogin.putExtra("relogin", true);
		g_nofErrorStatus.setLatestEventInfo(this, "CoWork", "网络断开请重新登录", PendingIntent
				.getActivity(this, 0, iLaunchLogin, 0));

	}

	@Override
	public void onStart(Intent intent, int startId) {
		// A sticky restart after the process was killed brings no intent.
		if (intent == null) {
			return;
		}
		CharSequence strNettype = intent.getCharSequenceExtra("nettype");
		CharSequence strMessage = intent.getCharSequenceExtra("message");
		Log.d(TAG, "strNettype=" + strNettype + " strMessage="+strMessage);

		// Example: the list holds "wifi" and "mobile" arrives, so the notification shows and the
		// list becomes just "mobile". "disconnected" empties the list first, so the second check
		// is skipped. This method never adds a type to an empty list.
		if (strNettype != null && strNettype.length() > 0) {
			if (strNettype.equals("disconnected")) {
				((BeemApplication) getApplication()).g_litNetSwitch
						.clear();
				notifyAndLogin();
			}
			if (!((BeemApplication) getApplication()).g_litNetSwitch
					.isEmpty()
					&& !((BeemApplication) getApplication()).g_litNetSwitch
							.contains(strNettype)) {
				notifyAndLogin();
				((BeemApplication) getApplication()).g_litNetSwitch
						.clear();
				((BeemApplication) getApplication()).g_litNetSwitch
						.add((String) strNettype);
			}
		} else if (strMessage != null && strMessage.length() > 0) {
			// A non-empty message with no nettype also raises the notification.
			notifyAndLogin();
		}
		
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();
		stopForeground(true);
	}

	/**
	 * Each call posts the same notification under id 6530, so repeated calls replace it instead of
	 * stacking.
	 */
	private void notifyAndLogin() {

		// 第一个参数需要一个唯一的ID
		startForeground(6530, g_nofErrorStatus);
	}
	
	
}
