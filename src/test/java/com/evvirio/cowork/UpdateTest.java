/*
 * Covers the version check after login, the update offer from CCompareUpdateApp, the update flag's
 * effect on CLogin at start-up, and the lost-connection notice of AxNetSwitchService. The class
 * runs with the LoginTest.ActivityReceivers shadows; setUp switches their activityContexts mode on
 * and tearDown switches it off, so the setting stays within this class. Tests that log in keep the
 * BeemService in mService so tearDown can disconnect it. Services are created and started by hand
 * through Robolectric controllers, since a start the app requests only records an intent.
 */
package com.evvirio.cowork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.evvirio.cowork.service.AxNetSwitchService;
import com.evvirio.cowork.service.CCompareUpdateApp;
import com.evvirio.cowork.ui.CCoworkTabs;
import com.evvirio.cowork.ui.CLogin;
import com.qualatec.project.beem.BeemApplication;
import com.qualatec.project.beem.BeemService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Issue 12: version check, app update offer and the lost-network notice, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoginTest.ActivityReceivers.class)
public class UpdateTest {

	/**
	 * Path of the update profile on the HTTP server; login stores a URL ending in it.
	 */
	private static final String PROFILE = "/update/cowork.properties";

	private BeemService mService;

	@Before
	public void setUp() {
		LoginTest.ActivityReceivers.activityContexts(true);
	}

	@After
	public void tearDown() throws Exception {
		LoginTest.ActivityReceivers.activityContexts(false);
		if (mService != null) {
			mService.getBind().disconnect();
		}
	}

	@Test
	public void versionPolicyLandsAfterLogin() throws Exception {
		mService = AndroidHost.login("zhangsan", "zhangsan");
		String url = PreferenceManager.getDefaultSharedPreferences(mService).getString("cowork_autoupdate_url", "");
		assertTrue(url, url.endsWith(":" + AndroidHost.HTTP_PORT + PROFILE));
		// versionCode 1 is below the stand-in's 10: error code 2.
		assertEquals("2", mService.getBind().checkVersionIQ());
	}

	@Test
	public void newerProfileOffersTheDownload() throws Exception {
		mService = AndroidHost.login("zhangsan", "zhangsan");
		Activity tabs = Robolectric.buildActivity(CCoworkTabs.class).setup().get();
		// The tabs activity only requests the update-check service, so the recorded intent is
		// taken from its shadow and run by hand.
		runUpdateCheck(shadowOf(tabs).getNextStartedService());
		// The check fetches the profile over HTTP in the background, so the dialog is awaited for
		// up to 10 s.
		assertTrue(AndroidHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String download = ":" + AndroidHost.HTTP_PORT + "/update/cowork-20.apk";
		assertTrue(shadowOf(dialog).getMessage().toString().contains(download));
		// The positive button must start a VIEW intent whose data ends in the same package address
		// quoted in the dialog.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AndroidHost.idle();
		Intent open = shadowOf(tabs).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertTrue(open.getDataString().endsWith(download));
	}

	@Test
	public void equalVersionOffersNothing() throws Exception {
		// With no login in this test, the installed versionCode and the profile URL are set
		// directly, making the installed version match the profile's.
		shadowOf(AndroidHost.app().getPackageManager()).getInternalMutablePackageInfo("com.evvirio.cowork").versionCode = 20;
		PreferenceManager.getDefaultSharedPreferences(AndroidHost.app()).edit().putString("cowork_autoupdate_url",
				"http://" + AndroidHost.HOST + ":" + AndroidHost.HTTP_PORT + PROFILE).commit();
		CCompareUpdateApp check = runUpdateCheck(new Intent("com.evvirio.cowork.CCompareUpdateApp"));
		// With equal versions the service stops itself, and the loop checks that no update
		// broadcast was sent before that.
		assertTrue(AndroidHost.idleUntil(() -> shadowOf(check).isStoppedBySelf(), 10000));
		for (Intent sent : shadowOf(AndroidHost.app()).getBroadcastIntents()) {
			assertFalse(sent.toString(), "com.evvirio.cowork.CUpdateAppReceiver".equals(sent.getAction()));
		}
	}

	@Test
	public void updateFlagClearsTheSavedAccountOnTheNextStart() throws Exception {
		AndroidHost.startBeemService();
		AndroidHost.configure("test", "test");
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AndroidHost.app());
		// The service is started and the account stored, but nothing is logged in, so CLogin sees
		// the update flag together with auto login.
		settings.edit().putBoolean("if_update_data", true).putBoolean("auto_login", true).commit();
		CLogin login = Robolectric.buildActivity(CLogin.class).setup().get();
		// The update flag makes CLogin empty the account field, remove the stored password, reset
		// the flag to false and skip the automatic login.
		assertEquals("", ((EditText) login.findViewById(R.id.Account_EditText)).getText().toString());
		assertNull(settings.getString("account_password", null));
		assertFalse(settings.getBoolean("if_update_data", true));
		assertNull(shadowOf(login).getNextStartedActivityForResult());
	}

	@Test
	public void lostConnectionShowsTheReloginNoticeWhoseTapLogsInAgain() throws Exception {
		mService = AndroidHost.login("wangwu", "wangwu");
		// Asks the server to drop wangwu's session, which the app has to notice on its own.
		LoginTest.stub("POST", "kick?user=wangwu");
		// The lost connection makes the app request a service, so the test waits until a start
		// intent is queued.
		assertTrue(AndroidHost.idleUntil(() -> shadowOf(AndroidHost.app()).peekNextStartedService() != null, 10000));
		assertFalse(((BeemApplication) AndroidHost.app()).isConnected());
		Intent started = shadowOf(AndroidHost.app()).getNextStartedService();
		assertEquals(AxNetSwitchService.class.getName(), started.getComponent().getClassName());
		// The queued start must be for AxNetSwitchService, which is then created and started as
		// Android would.
		AxNetSwitchService netSwitch = AndroidHost.runService(AxNetSwitchService.class, started);
		Notification notice = shadowOf(netSwitch).getLastForegroundNotification();
		assertEquals("网络断开请重新登录", notice.tickerText);

		// Sending the notice's PendingIntent queues the activity start, and CLogin is built from
		// exactly that intent.
		notice.contentIntent.send();
		CLogin login = Robolectric.buildActivity(CLogin.class, shadowOf(AndroidHost.app()).getNextStartedActivity())
				.setup().get();
		LoginTest.runLoginAnim(login);
		assertEquals(CCoworkTabs.class.getName(), LoginTest.started(login));
		assertTrue(LoginTest.online("wangwu"));
		// the relogin ends the notice
		assertNull(shadowOf(netSwitch).getLastForegroundNotification());
	}

	@Test
	public void stickyNetSwitchServiceTakesTheRestartWithoutIntent() {
		// Android restarts a sticky service whose process was killed with no intent
		AxNetSwitchService restarted = Robolectric.buildService(AxNetSwitchService.class).create().get();
		// A restart with a null intent must still return START_STICKY and must not post the
		// foreground notice.
		assertEquals(Service.START_STICKY, restarted.onStartCommand(null, 0, 1));
		assertNull(shadowOf(restarted).getLastForegroundNotification());
	}

	/** Runs CCompareUpdateApp as Android would for the start the app asked for. */
	private static CCompareUpdateApp runUpdateCheck(Intent start) {
		// A wrong intent fails here instead of starting the service with unrelated input;
		// startCommand passes flags 0 and start id 1.
		assertEquals("com.evvirio.cowork.CCompareUpdateApp", start.getAction());
		ServiceController<CCompareUpdateApp> service = Robolectric.buildService(CCompareUpdateApp.class, start);
		return service.create().startCommand(0, 1).get();
	}
}
