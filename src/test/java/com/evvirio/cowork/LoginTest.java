/*
 * Tests login, logout, settings and a lost connection against an XMPP server reached through
 * AndroidHost, driving CLogin, CLoginAnim, CCoworkTabs and CSettings with Robolectric. A login
 * test fills in CLogin and clicks login. runLoginAnim then builds the CLoginAnim the screen
 * started for a result, waits for it to finish and hands its result back, as Android would. Server
 * state, such as which users are online, is read from the server's /stub HTTP API.
 * ActivityReceivers, a shadow of ContextImpl, wraps every registered receiver so that it is handed
 * the registering context. Each test turns activity contexts on before it runs and off afterwards.
 */
package com.evvirio.cowork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvirio.cowork.service.CValidateSession;
import com.evvirio.cowork.ui.CContactInfoUI;
import com.evvirio.cowork.ui.CCoworkTabs;
import com.evvirio.cowork.ui.CLogin;
import com.evvirio.cowork.ui.CLoginAnim;
import com.evvirio.cowork.ui.CSettings;
import com.evvirio.cowork.utils.DES;
import com.evvirio.cowork.utils.Sharedutils;
import com.qualatec.project.beem.BeemApplication;
import com.qualatec.project.beem.BeemService;
import com.qualatec.project.beem.service.Contact;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Issue 4: log in, log out, settings and a lost connection, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoginTest.ActivityReceivers.class)
public class LoginTest {

	/**
	 * Set by every test that starts or logs into the service, so tearDown can disconnect it.
	 */
	private BeemService mService;
	/**
	 * A second plain Smack client, used for the presence and conflict checks.
	 */
	private XMPPConnection mOther;

	@Before
	public void setUp() {
		ActivityReceivers.activityContexts(true);
	}

	@After
	public void tearDown() throws Exception {
		ActivityReceivers.activityContexts(false);
		if (mService != null) {
			mService.getBind().disconnect();
		}
		if (mOther != null) {
			mOther.disconnect();
		}
	}

	@Test
	public void rightAccountReachesTabsAndServerShowsOnline() throws Exception {
		mOther = AndroidHost.otherClient("lisi", "lisi", "test");
		CLogin login = loginScreen("ZhangSan", "zhangsan");
		((Spinner) login.findViewById(R.id.StatusSet_Spinner)).setSelection(2);
		login.findViewById(R.id.Login_Button).performClick();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(login);
		assertEquals("zhangsan", settings.getString("account_username", null));
		// The password is stored DES-encrypted; decrypting it gives back what was typed.
		assertEquals("zhangsan", new DES("YOUR_DES_KEY").decrypt(settings.getString("account_password", null)));
		assertEquals(2, settings.getInt("status", 0));

		runLoginAnim(login);
		assertEquals(CCoworkTabs.class.getName(), started(login));
		assertTrue(login.isFinishing());
		assertTrue(online("zhangsan"));
		// The full JID ends with a resource after the slash, so only the bare part is compared.
		assertTrue(mService.getBind().getUserInfo().getJid().startsWith("zhangsan@" + AndroidHost.DOMAIN + "/"));
		// 忙碌 is what the other person sees.
		assertTrue(AndroidHost.idleUntil(() -> mOther.getRoster().getPresence("zhangsan@" + AndroidHost.DOMAIN)
				.getMode() == Presence.Mode.dnd, 5000));
		// Started again while connected, the login screen goes straight to the tabs.
		CLogin again = Robolectric.buildActivity(CLogin.class).setup().get();
		assertEquals(CCoworkTabs.class.getName(), started(again));
		assertTrue(again.isFinishing());
	}

	@Test
	public void loginScreenShowsTheOwnPhotoOnceTheOwnCardWasFetched() throws Exception {
		mService = AndroidHost.login("zhangsan", "zhangsan");
		// The card for the user's own JID; its refresh button fetches the vCard, which Sharedutils
		// then stores.
		Activity card = Robolectric.buildActivity(CContactInfoUI.class,
				new Intent().setData(new Contact("zhangsan@" + AndroidHost.DOMAIN).toUri())).setup().get();
		AndroidHost.idle();
		card.findViewById(R.id.view_ref_button).performClick();
		// loadVCard returns null until the card has been stored, so this polls for up to 10 s.
		assertTrue(AndroidHost.idleUntil(() -> Sharedutils.loadVCard(card, "zhangsan") != null, 10000));
		// Disconnecting before CLogin is built makes the screen show the logged-out state with the
		// stored photo.
		mService.getBind().disconnect();

		ImageView shown = (ImageView) Robolectric.buildActivity(CLogin.class).setup().get().findViewById(R.id.SelfIcon_ImageView);
		// The pixels are compared with sameAs against the server's photo file.
		assertTrue(((BitmapDrawable) shown.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeFile("stubs/server/files/photo-zhangsan.png")));
		// an account whose card the app has not fetched
		AndroidHost.configure("lisi", "lisi");
		shown = (ImageView) Robolectric.buildActivity(CLogin.class).setup().get().findViewById(R.id.SelfIcon_ImageView);
		assertEquals(R.drawable.c_icon, shadowOf(shown.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void wrongPasswordComesBackWithTheReason() throws Exception {
		CLogin login = loginScreen("zhangsan", "wrong");
		login.findViewById(R.id.Login_Button).performClick();
		runLoginAnim(login);
		String shown = ((TextView) login.findViewById(R.id.log_as_msg)).getText().toString();
		// The reason shown in log_as_msg must mention authentication and also appear as a toast;
		// the screen stays open and the server holds no session.
		assertTrue(shown, shown.contains("authentication"));
		assertEquals(shown, ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertFalse(online("zhangsan"));
	}

	@Test
	public void emptyFieldShowsItsDialogAndNothingElse() throws Exception {
		CLogin login = loginScreen("", "zhangsan");
		login.findViewById(R.id.Login_Button).performClick();
		assertEquals("输入的用户名不能为空", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		((EditText) login.findViewById(R.id.Account_EditText)).setText("zhangsan");
		((EditText) login.findViewById(R.id.Password_EditText)).setText("");
		login.findViewById(R.id.Login_Button).performClick();
		assertEquals("输入的密码不能为空", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Neither empty field started CLoginAnim, and no account name was saved.
		assertNull(shadowOf(login).getNextStartedActivityForResult());
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(login).getString("account_username", ""));
	}

	@Test
	public void sameAccountElsewhereShowsTheConflictToastAndCloses() throws Exception {
		mService = AndroidHost.login("lisi", "lisi");
		Activity tabs = Robolectric.buildActivity(CCoworkTabs.class).setup().get();
		// Logging in elsewhere with the app's own resource makes the server drop the app's
		// session; the tabs must close within 10 s and show the conflict toast.
		mOther = AndroidHost.otherClient("lisi", "lisi", tabs.getString(R.string.c_xmpp_resource));
		assertTrue(AndroidHost.idleUntil(tabs::isFinishing, 10000));
		assertEquals("您的帐号在另一个地方登录，当前账户被迫下线！", ShadowToast.getTextOfLatestToast());
		assertFalse(((BeemApplication) AndroidHost.app()).isConnected());
	}

	@Test
	public void logoutLeavesTheServerShowingTheUserOffline() throws Exception {
		mService = AndroidHost.login("wangwu", "wangwu");
		ActivityController<CCoworkTabs> shown = Robolectric.buildActivity(CCoworkTabs.class).setup();
		Activity tabs = shown.get();
		assertTrue(online("wangwu"));
		// The disconnect menu item asks for confirmation; the positive button logs out.
		shadowOf(tabs).clickMenuItem(R.id.c_menu_disconnect);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("你确定要退出吗？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AndroidHost.idle();
		assertTrue(tabs.isFinishing());
		// Logout removes the saved password; the server may see the user leave a little later, so
		// that check polls.
		assertNull(PreferenceManager.getDefaultSharedPreferences(tabs).getString("account_password", null));
		assertTrue(AndroidHost.idleUntil(() -> !online("wangwu"), 5000));
		// Cleared because the service is already disconnected, so tearDown does not disconnect it
		// again.
		mService = null;
		// Android destroys the finished tabs; a call then reaches none of their listeners.
		shown.pause().stop().destroy();
		shadowOf((TelephonyManager) tabs.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_RINGING, "10086");
		assertFalse(ShadowLog.getLogsForTag("CCoworkTabs").toString().contains("来电"));
	}

	@Test
	public void savedAccountWithAutoLoginLogsInByItself() throws Exception {
		// The service starts first; configure saves the account, and auto_login makes CLogin start
		// CLoginAnim by itself during setup.
		mService = AndroidHost.startBeemService();
		AndroidHost.configure("test", "test");
		PreferenceManager.getDefaultSharedPreferences(AndroidHost.app()).edit().putBoolean("auto_login", true).commit();
		CLogin login = Robolectric.buildActivity(CLogin.class).setup().get();
		runLoginAnim(login);
		assertEquals(CCoworkTabs.class.getName(), started(login));
		assertTrue(online("test"));
	}

	@Test
	public void autoLoginStartsOneLoginAndNoSecondAfterItFails() throws Exception {
		mService = AndroidHost.startBeemService();
		// A wrong password, so the automatic login fails.
		AndroidHost.configure("test", "wrong");
		PreferenceManager.getDefaultSharedPreferences(AndroidHost.app()).edit().putBoolean("auto_login", true).commit();
		// the relogin notice's tap, with auto-login on: one login
		CLogin relogin = Robolectric.buildActivity(CLogin.class, new Intent().putExtra("relogin", true)).setup().get();
		// With relogin set and auto-login on, exactly one activity is started for a result; a
		// second lookup returns null.
		assertNotNull(shadowOf(relogin).getNextStartedActivityForResult());
		assertNull(shadowOf(relogin).getNextStartedActivityForResult());

		ActivityController<CLogin> screen = Robolectric.buildActivity(CLogin.class).setup();
		// The automatic login this screen started on its own.
		ShadowActivity.IntentForResult started = shadowOf(screen.get()).getNextStartedActivityForResult();
		// CLoginAnim covers the screen; when it fails, Android starts the screen again, then hands
		// the result over
		screen.pause().stop();
		CLoginAnim anim = Robolectric.buildActivity(CLoginAnim.class, started.intent).setup().get();
		assertTrue(AndroidHost.idleUntil(anim::isFinishing, 15000));
		screen.restart();
		shadowOf(screen.get()).receiveResult(started.intent, shadowOf(anim).getResultCode(), shadowOf(anim).getResultIntent());
		screen.resume();
		// After the failure result is delivered, the screen must stay open and must not start a
		// second login by itself.
		assertFalse(screen.get().isFinishing());
		assertNull(shadowOf(screen.get()).getNextStartedActivityForResult());
	}

	@Test
	public void sessionCheckRunsOnceAndEndsWithItsService() throws Exception {
		// Counts check threads already running, so leftovers from earlier tests do not skew the
		// count.
		final int before = sessionChecks();
		// two pages opened start the check twice
		ServiceController<CValidateSession> check = Robolectric.buildService(CValidateSession.class,
				new Intent("com.evvirio.cowork.CValidateSession")).create().startCommand(0, 1).startCommand(0, 2);
		assertTrue(AndroidHost.idleUntil(() -> sessionChecks() > before, 5000));
		// Gives a second thread, had one been started, time to appear before the count is taken.
		Thread.sleep(300);
		assertEquals(before + 1, sessionChecks());
		// Destroying the service must end its loop thread, bringing the count back to its starting
		// value.
		check.destroy();
		assertTrue(AndroidHost.idleUntil(() -> sessionChecks() == before, 5000));
	}

	/** The live threads of CValidateSession's check loop. */
	private static int sessionChecks() {
		int n = 0;
		// Scans every live thread's stack; a thread counts once, thanks to the break, if any frame
		// belongs to an inner or anonymous class of CValidateSession.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().startsWith(CValidateSession.class.getName() + "$")) {
					n++;
					break;
				}
			}
		}
		return n;
	}

	@Test
	public void settingsAndTheLoginMenuWork() throws Exception {
		mService = AndroidHost.startBeemService();
		// An empty account, so CLogin does not log in by itself.
		AndroidHost.configure("", "");
		CLogin login = Robolectric.buildActivity(CLogin.class).setup().get();
		// Both the menu button and the settings menu item must open CSettings.
		login.findViewById(R.id.Menu_Button).performClick();
		assertEquals(CSettings.class.getName(), started(login));
		shadowOf(login).clickMenuItem(R.id.login_menu_settings);
		assertEquals(CSettings.class.getName(), started(login));
		// The about title formatted with version 1.0; the same text must be the summary of the
		// version preference in CSettings.
		String version = login.getString(R.string.login_about_title, "1.0");
		shadowOf(login).clickMenuItem(R.id.login_menu_about);
		assertEquals(version, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		PreferenceActivity settings = Robolectric.buildActivity(CSettings.class).setup().get();
		// Each key must exist as a preference in CSettings; the key is used as the assertion
		// message.
		for (String key : new String[] { "settings_key_xmpp_server", "settings_key_xmpp_port", "auto_login",
				"settings_key_history", "settings_chat_history_path", "if_update_my_location", "notification_vibrate" }) {
			assertNotNull(key, settings.findPreference(key));
		}
		assertEquals(version, settings.findPreference("settings_key_version_about").getSummary().toString());

		shadowOf(login).clickMenuItem(R.id.login_menu_exit);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("你确定要退出吗？", shadowOf(exit).getMessage().toString());
		// Confirming exit must finish the login screen.
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AndroidHost.idle();
		assertTrue(login.isFinishing());
	}

	/** The login screen after a start with no account saved, its fields filled. */
	private CLogin loginScreen(String account, String password) {
		// Starts the service and clears the saved account before CLogin is built, so the screen
		// shows empty fields and starts no automatic login.
		mService = AndroidHost.startBeemService();
		AndroidHost.configure("", "");
		CLogin login = Robolectric.buildActivity(CLogin.class).setup().get();
		((EditText) login.findViewById(R.id.Account_EditText)).setText(account);
		((EditText) login.findViewById(R.id.Password_EditText)).setText(password);
		return login;
	}

	/** The screen the activity opened last. */
	static String started(Activity activity) {
		// Robolectric's getNextStartedActivity removes the intent it returns, so each call gives
		// the next activity started.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * Runs the CLoginAnim the screen started for a result, as Android would, and hands its result
	 * back to the screen.
	 */
	static void runLoginAnim(Activity caller) throws Exception {
		// Takes the next activity the caller started for a result, which must be CLoginAnim.
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(CLoginAnim.class.getName(), started.intent.getComponent().getClassName());
		CLoginAnim anim = Robolectric.buildActivity(CLoginAnim.class, started.intent).setup().get();
		// CLoginAnim finishes itself when the login attempt ends; it gets up to 15 s.
		assertTrue(AndroidHost.idleUntil(anim::isFinishing, 15000));
		// receiveResult passes the code and data to the caller's onActivityResult, and idle() then
		// runs whatever that posted.
		shadowOf(caller).receiveResult(started.intent, shadowOf(anim).getResultCode(), shadowOf(anim).getResultIntent());
		AndroidHost.idle();
	}

	/**
	 * Android hands a receiver the context that registered it (an activity's own context: the
	 * activity); Robolectric hands it the sender's, and gives an activity its own context only
	 * when robolectric.createActivityContexts is set.
	 */
	@Implements(className = "android.app.ContextImpl")
	public static class ActivityReceivers extends AndroidHost.ImplicitServiceIntents {
		/**
		 * Maps each original receiver to its wrapper, so unregisterReceiver can remove the wrapper
		 * that was actually registered; being static, it is shared by every context.
		 */
		private static final Map<BroadcastReceiver, BroadcastReceiver> FORWARDS = new HashMap<>();
		@RealObject
		private Context mReal;

		static void activityContexts(boolean on) {
			// Robolectric reads this system property when it creates activities; setUp sets it and
			// tearDown clears it in each test class.
			System.setProperty("robolectric.createActivityContexts", String.valueOf(on));
		}

		@Implementation
		@Override
		protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
			// getOuterContext is the context that wraps this ContextImpl, which is the activity
			// itself when activity contexts are on.
			Context outer = ReflectionHelpers.callInstanceMethod(mReal, "getOuterContext");
			BroadcastReceiver forward = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Ignores the context Robolectric passes and hands the receiver the
					// registering context instead.
					receiver.onReceive(outer, intent);
				}
			};
			FORWARDS.put(receiver, forward);
			// The wrapper, not the original receiver, is what gets registered with the real
			// implementation.
			return super.registerReceiver(forward, filter);
		}

		@Implementation
		@Override
		protected void unregisterReceiver(BroadcastReceiver receiver) {
			// A receiver that was never wrapped is passed through unchanged; a wrapped one is
			// removed from the map as it is unregistered.
			super.unregisterReceiver(FORWARDS.containsKey(receiver) ? FORWARDS.remove(receiver) : receiver);
		}
	}

	/** Whether the stand-in has a session of the user. */
	static boolean online(String user) throws Exception {
		// The online object maps user names to sessions; when it is missing, no one counts as
		// online.
		JSONObject on = new JSONObject(stub("GET", "state")).optJSONObject("online");
		return on != null && on.has(user);
	}

	/** Calls the stand-in's admin API. */
	static String stub(String method, String call) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + AndroidHost.HOST + ":" + AndroidHost.HTTP_PORT
				+ "/stub/" + call).openConnection();
		c.setRequestMethod(method);
		// try-with-resources closes both the stream and the scanner; \\A makes next() read the
		// whole body, and an empty body makes it throw NoSuchElementException.
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			return s.useDelimiter("\\A").next();
		}
	}
}
