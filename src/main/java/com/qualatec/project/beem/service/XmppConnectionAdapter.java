/*
 * Owns the service's single Smack connection and the objects that live on it. connectSync reads
 * server, port and account from the default SharedPreferences, connects and logs in, then builds
 * the roster, chat and avatar managers, fills the contact search, sends the saved presence, marks
 * the application connected and posts the location upload. The getters return null until a login
 * has succeeded. disconnect and ConnectionClosedListener clear the connected flag again, and
 * LocationSetting reacts to later changes of one setting. changeStatus sends at once, so it needs
 * a connection that connectSync has created.
 */
package com.qualatec.project.beem.service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evvirio.cowork.R;
import com.evvirio.cowork.search.ContactSearchUtil;
import com.evvirio.cowork.service.AxNetSwitchService;
import com.evvirio.cowork.utils.DES;
import com.qualatec.project.beem.BeemApplication;
import com.qualatec.project.beem.BeemService;
import com.qualatec.project.beem.service.aidl.IChatManager;
import com.qualatec.project.beem.service.aidl.IDefaultContact;
import com.qualatec.project.beem.service.aidl.IPrivacyListManager;
import com.qualatec.project.beem.service.aidl.IRoster;
import com.qualatec.project.beem.service.aidl.IXmppConnection;
import com.qualatec.project.beem.utils.BeemBroadcastReceiver;
import com.qualatec.project.beem.utils.PresenceType;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.DefaultContactRoster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Wraps the Smack connection of the logged-in account. The account, server and port are read from
 * the settings each time it connects.
 */
public class XmppConnectionAdapter extends IXmppConnection.Stub {

	private static final String TAG = "XmppConnectionAdapter";
	private static final int DEFAULT_XMPP_PORT = 5222;
	/** Presence for each index of R.array.status_types. */
	private static final int[] STATUS_OF_INDEX = { PresenceType.STATUS_AVAILABLE, PresenceType.STATUS_AWAY,
			PresenceType.STATUS_DND, PresenceType.STATUS_UNAVAILABLE };

	private final BeemService mService;
	private XMPPConnection mAdaptee;
	private RosterAdapter mRoster;
	private BeemChatManager mChatManager;
	private BeemAvatarManager mAvatarManager;
	/**
	 * Kept with mStatusText so resendStatus can repeat the last presence. It holds "available"
	 * until connectSync sends the saved status.
	 */
	private int mStatus = PresenceType.STATUS_AVAILABLE;
	private String mStatusText;
	private final LocationSetting mLocationSetting = new LocationSetting();

	public XmppConnectionAdapter(BeemService service) {
		mService = service;
	}

	/**
	 * Connects and logs in on the calling thread. A failure is broadcast as BeemConnectionClosed
	 * with the reason and leaves the app disconnected.
	 */
	public boolean connectSync() {
		// An authenticated connection returns at once, so a second call, such as connectAsync
		// after a login, opens no second connection.
		if (mAdaptee != null && mAdaptee.isAuthenticated()) {
			return true;
		}
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mService);
		String host = settings.getString("settings_key_xmpp_server", mService.getString(R.string.c_xmpp_server_adresse));
		String port = settings.getString("settings_key_xmpp_port", mService.getString(R.string.c_xmpp_server_port));
		String account = settings.getString("account_username", "");
		String password = new DES("YOUR_DES_KEY").decrypt(settings.getString("account_password", ""));
		// An account written as user@domain names its own XMPP domain and logs in with the user
		// part. A bare name uses the server host as the domain. For example, "ann@corp" logs in as
		// "ann" on service "corp" while connecting to the configured host.
		boolean withDomain = account.indexOf('@') != -1;
		String service = withDomain ? StringUtils.parseServer(account) : host;
		// An empty port setting means 5222. Any other value goes through Integer.parseInt, so a
		// non-numeric one throws NumberFormatException out of connectSync.
		ConnectionConfiguration config = new ConnectionConfiguration(host,
				"".equals(port) ? DEFAULT_XMPP_PORT : Integer.parseInt(port), service);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		// Reconnection is off and no presence goes out at login. The code below sends the presence
		// itself once the managers exist, and a lost connection is handled by
		// ConnectionClosedListener instead.
		config.setReconnectionAllowed(false);
		config.setSendPresence(false);
		mAdaptee = new XMPPConnection(config);
		mService.initConnection(mAdaptee);
		try {
			mAdaptee.connect();
			// The listener is added only after connect succeeded, so a failed connect is reported
			// through the catch below rather than through the listener.
			mAdaptee.addConnectionListener(new ConnectionClosedListener());
			mAdaptee.login(withDomain ? StringUtils.parseName(account) : account, password,
					mService.getString(R.string.c_xmpp_resource));
		} catch (XMPPException e) {
			Log.w(TAG, "login failed", e);
			// A failure at connect or login closes the half-open connection and tells the screens
			// through BEEM_CONNECTION_CLOSED. Roster and managers are left as they were.
			mAdaptee.disconnect();
			broadcastClosed(e.toString());
			return false;
		}
		// Everything from here on needs an authenticated connection, which is why it runs only
		// after login returned.
		mRoster = new RosterAdapter(mAdaptee.getRoster());
		// The roster search indexes the roster as it is loaded at login.
		ContactSearchUtil.getInstance().clear();
		ContactSearchUtil.getInstance().setContacts(mRoster.getContactList());
		ContactSearchUtil.getInstance().mLoaded = false;
		ContactSearchUtil.getInstance().ensureLoaded();
		mChatManager = new BeemChatManager(mAdaptee, mService);
		// Built before changeStatus below, which asks it for an avatar hash.
		mAvatarManager = new BeemAvatarManager(mService, this);
		int index = settings.getInt("status", 0);
		// The saved index picks the status: a saved 2 sends STATUS_DND, and an index of 4 or more
		// falls back to index 0, STATUS_AVAILABLE.
		changeStatus(STATUS_OF_INDEX[index < STATUS_OF_INDEX.length ? index : 0], null);
		((BeemApplication) mService.getApplication()).setConnected(true);
		// A relogin ends the lost-connection notice.
		mService.stopService(new Intent(mService, AxNetSwitchService.class));
		// Posted to the main looper, as LocationSetting requires. Registering it as a listener
		// afterwards makes later changes of if_update_my_location run it again.
		new Handler(Looper.getMainLooper()).post(mLocationSetting);
		settings.registerOnSharedPreferenceChangeListener(mLocationSetting);
		try {
			// A failing version check is only logged, and the login still counts as successful.
			mService.getBind().checkVersionIQ();
		} catch (RemoteException e) {
			Log.w(TAG, "checkVersionIQ", e);
		}
		return true;
	}

	public void connectAsync() {
		// Runs connectSync on a new thread so the caller is not blocked by network I/O. Its result
		// is dropped, so failures reach the screens only through the broadcast.
		new Thread(new Runnable() {
			@Override
			public void run() {
				connectSync();
			}
		}).start();
	}

	public void disconnect() {
		((BeemApplication) mService.getApplication()).setConnected(false);
		// The connected flag drops even when there is no live connection. The unavailable presence
		// goes out before the stream closes, so contacts see the user leave.
		if (mAdaptee != null && mAdaptee.isConnected()) {
			mAdaptee.disconnect(new Presence(Presence.Type.unavailable));
		}
	}

	/**
	 * Sends the presence of a status code (PresenceType.STATUS_*) with its text, and the avatar
	 * hash while one is published.
	 */
	public void changeStatus(int code, String status) {
		mStatus = code;
		mStatusText = status;
		// STATUS_UNAVAILABLE sends an unavailable presence. Every other code sends "available"
		// with priority 0 and the mode from getPresenceModeFrom, so STATUS_AWAY goes out as
		// available with mode away.
		Presence presence = new Presence(code == PresenceType.STATUS_UNAVAILABLE ? Presence.Type.unavailable
				: Presence.Type.available, status, 0, PresenceType.getPresenceModeFrom(code));
		// Before connectSync built the avatar manager, or while it has no hash, the presence goes
		// out without the avatar extension.
		if (mAvatarManager != null && mAvatarManager.getAvatarHash() != null) {
			presence.addExtension(mAvatarManager.getPresenceExtension());
		}
		// Assumes connectSync has created mAdaptee. No check is made that the connection is still
		// open.
		mAdaptee.sendPacket(presence);
	}

	/**
	 * Sends the current status again, e.g. when the avatar changed.
	 */
	void resendStatus() {
		// The stored text is sent again too, so a custom status text survives an avatar change.
		changeStatus(mStatus, mStatusText);
	}

	private void broadcastClosed(String message) {
		((BeemApplication) mService.getApplication()).setConnected(false);
		Intent intent = new Intent(BeemBroadcastReceiver.BEEM_CONNECTION_CLOSED);
		intent.putExtra("message", message);
		mService.sendBroadcast(intent);
	}

	public XMPPConnection getAdaptee() {
		return mAdaptee;
	}

	public BeemService getService() {
		return mService;
	}

	public IRoster getRoster() {
		return mRoster;
	}

	public IChatManager getChatManager() {
		return mChatManager;
	}

	public BeemAvatarManager getAvatarManager() {
		return mAvatarManager;
	}

	public IPrivacyListManager getPrivacyListManager() {
		return new IPrivacyListManager.Stub() {
		};
	}

	public UserInfo getUserInfo() {
		return new UserInfo(mAdaptee.getUser());
	}

	/**
	 * The company directory; hash is the one of the list the app already has.
	 */
	public IDefaultContact getDefaultContacts(String hash) {
		// Returns null when the directory request fails. On success the new hash has already been
		// saved as "default_contact".
		return DefaultContactRoster.load(mService, mAdaptee, hash);
	}

	/**
	 * Starts or stops the location upload as the setting if_update_my_location says, after login
	 * and when the setting changes, while logged in; on the main thread, as MyLocation asks for
	 * updates on its looper.
	 */
	private class LocationSetting implements Runnable, SharedPreferences.OnSharedPreferenceChangeListener {

		@Override
		public void run() {
			// The runnable may run after the connection ended, from a late post or a setting
			// change after logout, and then does nothing. The setting's value is not read here:
			// the same call is made on every trigger while authenticated.
			if (!mAdaptee.isAuthenticated()) {
				return;
			}
			try {
				mService.getBind().startUpdateMyLocation(false);
			} catch (RemoteException e) {
				Log.w(TAG, "startUpdateMyLocation", e);
			}
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences settings, String key) {
			// The listener hears every key of the default preferences, and only this one triggers
			// a run.
			if ("if_update_my_location".equals(key)) {
				run();
			}
		}
	}

	/**
	 * Reports a lost connection to the screens and shows the re-login notice; the location upload
	 * stops with the connection.
	 */
	private class ConnectionClosedListener implements ConnectionListener {

		@Override
		public void connectionClosed() {
			((BeemApplication) mService.getApplication()).setConnected(false);
			((XmppFacade) mService.getBind()).stopMyLocation();
		}

		@Override
		public void connectionClosedOnError(Exception e) {
			// Smack keeps a stream error out of getMessage(); toString() carries it.
			broadcastClosed(e.toString());
			((XmppFacade) mService.getBind()).stopMyLocation();
			mService.startService(new Intent(mService, AxNetSwitchService.class).putExtra("message", e.toString()));
		}

		@Override
		public void reconnectingIn(int seconds) {
		}

		@Override
		public void reconnectionSuccessful() {
		}

		@Override
		public void reconnectionFailed(Exception e) {
		}
	}
}
