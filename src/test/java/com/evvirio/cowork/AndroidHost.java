/*
 * Gives Robolectric tests the Android and network side of a login. It builds BeemService and wires
 * its binder into bindService, writes the settings that connectSync reads, logs in, and pumps the
 * main looper while destroying services the app has stopped. Other people are plain Smack
 * connections to the same test server, and stub drives that server over HTTP. A test normally
 * calls login, then idle or idleUntil after each step that posts work or stops a service.
 */
package com.evvirio.cowork;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.evvirio.cowork.utils.DES;
import com.qualatec.project.beem.BeemApplication;
import com.qualatec.project.beem.BeemService;

import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android's part under Robolectric, which creates no bound service by itself: it builds
 * BeemService, hands its binder to every bindService that names it, destroys it when stopService
 * names it, lets services be started by action, and runs the main looper. It also stands for the user who points the settings at the
 * stand-in server, and for the other people on that server (plain Smack clients).
 */
public final class AndroidHost {

	public static final ComponentName BEEM_SERVICE = new ComponentName("com.evvirio.cowork",
			"com.qualatec.project.beem.BeemService");
	/**
	 * Host and ports come from system properties, with the defaults shown. The same HOST goes into
	 * the app's settings and into otherClient, so both sides reach one server.
	 */
	public static final String HOST = System.getProperty("stub.host", "localhost");
	public static final String XMPP_PORT = System.getProperty("stub.xmpp.port", "5222");
	public static final String HTTP_PORT = System.getProperty("stub.http.port", "5280");
	/** The domain of the stand-in's accounts. */
	public static final String DOMAIN = System.getProperty("stub.domain", "localhost");

	/**
	 * Holds the controller from the latest startBeemService. idle destroys it and sets it to null
	 * once the app stops BeemService.
	 */
	private static ServiceController<BeemService> sService;
	/** The other services the app started and the host runs, by component. */
	private static final java.util.Map<ComponentName, ServiceController<?>> sServices = new java.util.HashMap<>();

	private AndroidHost() {
	}

	/**
	 * Android 4.1, which the app targets, starts and stops services by implicit action; Robolectric
	 * would refuse those intents.
	 */
	@Implements(className = "android.app.ContextImpl")
	public static class ImplicitServiceIntents extends ShadowContextImpl {
		/**
		 * The empty override lets intents that carry only an action pass to start and stop. It
		 * applies only in tests that list this shadow in their configuration.
		 */
		@Override
		protected void validateServiceIntent(Intent service) {
		}
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Creates BeemService and binds its binder to every bindService naming it.
	 */
	public static BeemService startBeemService() {
		sService = Robolectric.buildService(BeemService.class).create();
		Intent intent = new Intent().setComponent(BEEM_SERVICE);
		// onBind runs once here. The same binder answers every later bindService for an intent
		// naming this component, so all callers talk to this one service instance.
		IBinder binder = sService.get().onBind(intent);
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, BEEM_SERVICE, binder);
		return sService.get();
	}

	/**
	 * Runs a service the app started, as Android does: created and started now, destroyed when
	 * the app stops it (in idle).
	 */
	public static <T extends android.app.Service> T runService(Class<T> type, Intent start) {
		// create followed by startCommand(0, 1) stands for onCreate and onStartCommand with flags
		// 0 and start id 1. The controller is stored by component so idle can destroy it when the
		// app stops that service.
		ServiceController<T> controller = Robolectric.buildService(type, start).create().startCommand(0, 1);
		sServices.put(new ComponentName(app(), type), controller);
		return controller.get();
	}

	/**
	 * The settings and the saved account a user gives before logging in (account empty: none).
	 */
	public static void configure(String account, String password) {
		// Writes the keys connectSync reads, with the password encrypted under the key connectSync
		// decrypts with, so the service gets the plain password back. commit writes at once, so a
		// service started right after sees the values.
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putString("settings_key_xmpp_server", HOST)
				.putString("settings_key_xmpp_port", XMPP_PORT)
				.putBoolean("if_update_data", false)
				.putString("account_username", account)
				.putString("account_password", new DES("YOUR_DES_KEY").encrypt(password))
				.commit();
	}

	/**
	 * Logs an account of the stand-in in as the app does after CLogin: the service connects with
	 * the saved settings. Returns the service.
	 */
	public static BeemService login(String account, String password) throws Exception {
		configure(account, password);
		BeemService service = startBeemService();
		// connectSync runs on the test thread, so the login is over when it returns. Success is
		// judged by the application's connected flag, which connectSync sets only after login and
		// the first presence.
		service.getBind().connectSync();
		if (!((BeemApplication) app()).isConnected()) {
			throw new IllegalStateException("login of " + account + " failed");
		}
		return service;
	}

	/**
	 * Runs the main looper's due work, and destroys BeemService or a service of runService when
	 * the app stopped it.
	 */
	public static void idle() {
		// Posted work, such as the LocationSetting post, runs first and may stop services. The
		// loop then drains every stopped-service intent recorded so far.
		shadowOf(Looper.getMainLooper()).idle();
		Intent stopped;
		while ((stopped = shadowOf(app()).getNextStoppedService()) != null) {
			// sService becomes null, so a later stop of BeemService destroys nothing twice. Stop
			// intents for components that runService did not start are dropped.
			if (BEEM_SERVICE.equals(stopped.getComponent()) && sService != null) {
				sService.destroy();
				sService = null;
			}
			ServiceController<?> other = sServices.remove(stopped.getComponent());
			if (other != null) {
				other.destroy();
			}
		}
	}

	/**
	 * Runs the main looper until the condition holds; false when it did not within the timeout.
	 */
	public static boolean idleUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
		// The condition is checked after every idle, and at least once even with a timeout of 0.
		// The 50 ms sleep gives work on other threads, such as Smack's packet reader, time to
		// arrive.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			idle();
			if (condition.call()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Another person on the stand-in server, logged in with a plain Smack client.
	 */
	public static XMPPConnection otherClient(String user, String password, String resource) throws XMPPException {
		// Uses the same host, port and domain as the app, with TLS and reconnection off. Unlike
		// the app, it leaves presence sending at Smack's default.
		ConnectionConfiguration config = new ConnectionConfiguration(HOST, Integer.parseInt(XMPP_PORT), DOMAIN);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setReconnectionAllowed(false);
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
		connection.login(user, password, resource);
		return connection;
	}

	/** A chat message from another person's client. */
	public static void sendChat(XMPPConnection from, String to, String text) {
		org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message(to,
				org.jivesoftware.smack.packet.Message.Type.chat);
		msg.setBody(text);
		from.sendPacket(msg);
	}

	/**
	 * Calls the stand-in's admin API (POST /stub/<action> with the given names and values), e.g.
	 * to have it push; returns its JSON answer.
	 */
	public static String stub(String action, String... namesAndValues) throws java.io.IOException {
		StringBuilder query = new StringBuilder();
		// Arguments pair up as name, then value. For example, stub("push", "to", "a b") posts to
		// /stub/push?to=a+b, since URLEncoder turns the space into '+'. Names are not encoded, and
		// an odd count fails at the last name's missing value.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			query.append(i == 0 ? "?" : "&").append(namesAndValues[i]).append('=')
					.append(java.net.URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
		}
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://" + HOST + ":"
				+ HTTP_PORT + "/stub/" + action + query).openConnection();
		c.setRequestMethod("POST");
		// With the \A delimiter, next returns the whole response body as one token. An empty body
		// makes next throw NoSuchElementException.
		return new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	/** Search suggestions as SearchManager asks a provider: "text1|text2|intent data;" per row. */
	public static String suggest(String authority, String query) {
		// Columns 2 to 4 are read by position, so the provider must put text1, text2 and the
		// intent data there. One row reads, for example, "Ann|Sales|data;".
		android.database.Cursor c = app().getContentResolver().query(android.net.Uri.parse("content://"
				+ authority + "/search_suggest_query/" + query), null, null, null, null);
		String rows = "";
		while (c.moveToNext()) {
			rows += c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4) + ";";
		}
		c.close();
		return rows;
	}
}
