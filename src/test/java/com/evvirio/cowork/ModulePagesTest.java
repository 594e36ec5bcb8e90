/*
 * Robolectric tests that drive the module web pages, both the plain WebView page and the Phonegap
 * page, against a local HTTP server on AndroidHost.HTTP_PORT. Each test logs in through
 * moduleIntent, which also records the namespace of every outgoing IQ in sentIqs. The test then
 * calls open, which builds the activity and waits for the activated URL and, on the plain page,
 * the saved cookie. The Browser shadow turns WebView loads into real HTTP requests, so the
 * server's /stub/state shows the tokens, sessions, validations and downloads they caused. The
 * download, downloadFails, compose and post helpers replay user actions, and logout runs after
 * every test.
 */
package com.evvirio.cowork;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.evvirio.cowork.iq.MobileConfigBeen;
import com.evvirio.cowork.iq.MobileModulesBeen;
import com.evvirio.cowork.service.CValidateSession;
import com.evvirio.cowork.ui.CCoworkTabs;
import com.evvirio.cowork.ui.CLiveBosPhonegapWebViewUI;
import com.evvirio.cowork.ui.CLiveBosUI;
import com.evvirio.cowork.ui.CLiveBosWebViewUI;
import com.evvirio.cowork.ui.CNewblog2UI;
import com.evvirio.cowork.ui.Constant;
import com.evvirio.cowork.ui.view.ControlPanel;
import com.qualatec.project.beem.BeemService;
import com.qualatec.project.beem.service.XmppConnectionAdapter;
import com.qualatec.project.beem.service.aidl.IXmppFacade;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;

/**
 * The module pages against the stand-in's web part: activation, session upkeep, attachment
 * download and the post handed to the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ModulePagesTest.Browser.class)
public class ModulePagesTest {

	/**
	 * Root of the web system's addresses; every activated page URL and attachment URL is checked
	 * against this prefix, with the port taken from AndroidHost so it matches the local server.
	 */
	static final String BASE = "http://127.0.0.1:" + AndroidHost.HTTP_PORT + "/livebos";

	/**
	 * Logs out, so the next test's login does not knock this connection off mid-test; the next
	 * test is a new start of the app, whose Phonegap page has loaded no url yet.
	 */
	@After
	public void logout() {
		// Stopping the service by its component ends the connection; AndroidHost.idle is then
		// called so the stop has been handled before the next test starts.
		AndroidHost.app().stopService(new Intent().setComponent(AndroidHost.BEEM_SERVICE));
		AndroidHost.idle();
		// urls is static, so without clearing it this test's loaded addresses would carry into the
		// next test's fresh Phonegap page.
		CLiveBosPhonegapWebViewUI.urls.clear();
	}

	/**
	 * The browser's part Robolectric leaves out of WebView, loading as the platform does: after
	 * loadUrl or reload has returned, on the main thread, an http page is fetched with the cookies
	 * of its host, the cookie it sets is kept (no JavaScript runs) and the WebViewClient hears
	 * onPageFinished. It keeps the HTTP status of the last page. Called off the main thread, it warns
	 * as the platform's WebView does for an app targeting SDK 16.
	 */
	@Implements(WebView.class)
	public static class Browser extends ShadowWebView {
		/**
		 * The real WebView behind this shadow, handed to onPageFinished so the client receives the
		 * actual view.
		 */
		@RealObject
		private WebView mView;
		/**
		 * Response code of the latest finished fetch; it stays 0 until a fetch completes, which
		 * refreshReloadsThePageInItsSession relies on after resetting it.
		 */
		int mStatus;

		@Implementation
		protected void loadUrl(String url) {
			// This only warns, with the platform's message under the tag WebView; open asserts
			// that tag's log is empty, so a load from another thread fails the test.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				Log.w("WebView", "A WebView method was called on thread '" + Thread.currentThread().getName()
						+ "'. All WebView methods must be called on the same thread.");
			}
			// super records the URL first, so getLastLoadedUrl already returns it and reload can
			// find it later.
			super.loadUrl(url);
			load(url);
		}

		@Implementation
		protected void reload() {
			super.reload();
			// Fetches whatever URL the view last recorded, so a refresh requests the activated
			// address again with its cookies.
			load(getLastLoadedUrl());
		}

		private void load(final String url) {
			// javascript: and other non-http URLs are only recorded, never fetched; this is how
			// the post's javascript call reaches getLastLoadedUrl without a request.
			if (!url.startsWith("http")) {
				return;
			}
			// Posting to the main looper delays the fetch until after loadUrl has returned, so it
			// runs only when the test idles that looper.
			new Handler(Looper.getMainLooper()).post(() -> {
				try {
					HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
					// Sends the cookies stored for this URL, so a reload or later page stays in
					// the session that activation set.
					c.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
					mStatus = c.getResponseCode();
					if (c.getHeaderField("Set-Cookie") != null) {
						// The server's cookie is kept against the page URL, so later loads of that
						// host send it back.
						CookieManager.getInstance().setCookie(url, c.getHeaderField("Set-Cookie"));
					}
					c.disconnect();
				} catch (Exception e) {
					// A failed fetch is rethrown unchecked, so it surfaces from the looper run
					// instead of leaving the page waiting.
					throw new RuntimeException(e);
				}
				// onPageFinished fires only after the response has arrived, and only when the page
				// has set a client.
				if (getWebViewClient() != null) {
					getWebViewClient().onPageFinished(mView, url);
				}
			});
		}
	}

	/**
	 * Filled by the sending listener that moduleIntent installs; it is synchronized because the
	 * listener may run on the connection's threads while the test reads the list.
	 */
	private final List<String> sentIqs = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Reset by moduleIntent on every login.
	 */
	private Connection connection;
	/**
	 * Used to count roster collectors before and after a page opens.
	 */
	private IXmppFacade mFacade;

	@Test
	public void moduleOpensActivatedPageWithBothProtocolsAndSessionIsKept() throws Exception {
		Intent todo = moduleIntent("todo");
		// Counting collectors before and after opening shows that activation leaves no added
		// listener on the facade.
		int collectors = RosterTest.collectors(mFacade);
		WebView web = open(CLiveBosWebViewUI.class, todo);
		assertEquals(collectors, RosterTest.collectors(mFacade));
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith(BASE + "/touch/workflow/todo.jsp?token="));
		// With activate_protocol_ver unset, activation goes out under this namespace.
		assertTrue(sentIqs.toString(), sentIqs.contains("jabbe:iq:services"));
		JSONObject state = state();
		// The token is the text after "token=" (6 characters); the server's record for it must
		// name the logged-in user and be marked used.
		JSONObject token = state.getJSONObject("tokens").getJSONObject(url.substring(url.indexOf("token=") + 6));
		assertEquals("zhangsan", token.getString("user"));
		assertTrue(token.has("used"));
		// save_cookie holds "JSESSIONID=" plus the id under which the server keeps this login's
		// session.
		final String cookie = prefs().getString("save_cookie", "");
		assertEquals("zhangsan", state.getJSONObject("sessions")
				.getJSONObject(cookie.substring("JSESSIONID=".length())).getString("user"));
		// the page starts CValidateSession, whose 25-minute check sends save_cookie
		assertTrue(AndroidHost.idleUntil(() -> validateStarted() != null, 5000));
		Intent started = validateStarted();
		// The recorded start intent is replayed into a real service instance, so its handler can
		// be driven directly instead of waiting for its timer.
		CValidateSession validate = Robolectric.buildService(CValidateSession.class, started)
				.create().startCommand(0, 1).get();
		// mHandler is private; sending it message 0 runs the session check immediately.
		Field handler = CValidateSession.class.getDeclaredField("mHandler");
		handler.setAccessible(true);
		((Handler) handler.get(validate)).sendEmptyMessage(0);
		AndroidHost.idle();
		JSONObject check = last(state().getJSONArray("validations"));
		assertTrue(check.getBoolean("live"));
		assertEquals(cookie, "JSESSIONID=" + check.getString("sid"));
		// The check must also be logged under the service's own tag.
		assertTrue(ShadowLog.getLogsForTag("CValidateSession").toString().contains("保持连接"));

		// protocol 1, with CValidateSession running: the page opens, the service is not started again
		prefs().edit().putInt("activate_protocol_ver", 1).commit();
		// ActivityManager is made to report CValidateSession as running, so the page must see it
		// and not start it again.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(AndroidHost.app(), CValidateSession.class);
		shadowOf((ActivityManager) AndroidHost.app().getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(running));
		// Both are cleared so the assertions below see only what the second open sends and starts.
		sentIqs.clear();
		shadowOf(AndroidHost.app()).clearStartedServices();
		web = open(CLiveBosWebViewUI.class, todo);
		assertTrue(sentIqs.toString(), sentIqs.contains("http://www.apexsoft.com.cn/IM/livebos-service#1.0"));
		assertEquals(collectors, RosterTest.collectors(mFacade));
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(BASE + "/touch/workflow/todo.jsp?token="));
		// This short wait must time out, meaning no new start of CValidateSession.
		assertFalse(AndroidHost.idleUntil(() -> validateStarted() != null, 300));
		// the running check sends the cookie of the page opened last
		String second = prefs().getString("save_cookie", "");
		// open removed save_cookie beforehand, so a different value proves the second page stored
		// its own session.
		assertFalse(second.equals(cookie));
		((Handler) handler.get(validate)).sendEmptyMessage(0);
		AndroidHost.idle();
		check = last(state().getJSONArray("validations"));
		assertTrue(check.getBoolean("live"));
		assertEquals(second, "JSESSIONID=" + check.getString("sid"));
	}

	@Test
	public void refreshReloadsThePageInItsSession() throws Exception {
		ActivityController<CLiveBosWebViewUI> page = Robolectric.buildActivity(CLiveBosWebViewUI.class,
				moduleIntent("todo"));
		Browser browser = Shadow.extract(open(page));
		// Reset so that 200 can only come from the fetch the refresh menu item triggers.
		browser.mStatus = 0;
		shadowOf(page.get()).clickMenuItem(R.id.webview_tool_refresh);
		AndroidHost.idle();
		assertEquals(200, browser.mStatus);
	}

	@Test
	public void attachmentIsDownloadedUnderItsNameAndOffered() throws Exception {
		// The same download helpers also run against the Phonegap page in
		// phonegapPageOpensPostsAndShowsItsToolbar.
		WebView web = open(CLiveBosWebViewUI.class, moduleIntent("mail"));
		download(web);
		downloadFails(web);
	}

	@Test
	public void homeWithoutTabsOpensThemAndNoKnownLocationIsAnError() throws Exception {
		Constant.tabHost = null; // the page opened before the tabs, as from a notice
		ActivityController<CLiveBosWebViewUI> page = Robolectric.buildActivity(CLiveBosWebViewUI.class,
				moduleIntent("todo"));
		WebView web = open(page);
		// With no tab host, the home item must start CCoworkTabs instead.
		shadowOf(page.get()).clickMenuItem(R.id.webview_tool_home);
		AndroidHost.idle();
		assertTabsStarted();
		// cowork is the name the page registers its script interface under; the method is called
		// reflectively, as the page's script would, and setAccessible lets the call through even
		// if the interface class is not public.
		Object cowork = shadowOf(web).getJavascriptInterface("cowork");
		Method getLocation = cowork.getClass().getMethod("getLocation");
		getLocation.setAccessible(true);
		// No fix has been supplied in this test, so getLocation answers with a JSON object holding
		// only an error.
		assertEquals("{\"error\":\"无法获取当前位置\"}", getLocation.invoke(cowork));
	}

	@Test
	public void phonegapBackWithoutTabsOpensThem() throws Exception {
		// Cleared as in the home test, so going back has to open the tabs itself.
		Constant.tabHost = null;
		ActivityController<CLiveBosPhonegapWebViewUI> page = Robolectric.buildActivity(
				CLiveBosPhonegapWebViewUI.class, moduleIntent("news"));
		Object livebos = shadowOf(open(page)).getJavascriptInterface("livebos");
		Method back = livebos.getClass().getMethod("back");
		back.setAccessible(true);
		back.invoke(livebos);
		AndroidHost.idle();
		assertTabsStarted();
		// The hardware back key must be consumed, with dispatchKeyEvent returning true, and must
		// also start the tabs.
		assertTrue(page.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTabsStarted();
	}

	/**
	 * getNextStartedActivity removes the start it returns, so two calls in a row check two
	 * separate starts.
	 */
	private static void assertTabsStarted() {
		assertEquals(CCoworkTabs.class.getName(),
				shadowOf(AndroidHost.app()).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * GPS with every provider off says so; with a fix, the address that comes after the user left
	 * the composer is shown on the finished screen.
	 */
	@Test
	@Config(shadows = MyLocationTest.AddressGeocoder.class)
	public void composerGpsWithProvidersOffOrLeftBeforeTheAddress() throws Exception {
		WebView web = open(CLiveBosWebViewUI.class, moduleIntent("todo"));
		ActivityController<CNewblog2UI> blog = compose(shadowOf(web).getJavascriptInterface("livebos"));
		LocationManager manager = (LocationManager) AndroidHost.app().getSystemService(Context.LOCATION_SERVICE);
		// With every provider off, the composer has no source of fixes.
		for (String provider : manager.getAllProviders()) {
			shadowOf(manager).setProviderEnabled(provider, false);
		}
		blog.get().findViewById(R.id.c_newblog2_gps).performClick();
		TextView address = (TextView) blog.get().findViewById(R.id.c_newblog_gps);
		assertEquals("请检查定位服务是否开启?", address.getText().toString());
		// The latest dialog must not be left showing once the hint is displayed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Address found = new Address(Locale.CHINA);
		found.setAdminArea("北京市");
		found.setSubLocality("东城区");
		found.setFeatureName("东长安街");
		// The geocoder shadow returns this single address for any coordinates.
		MyLocationTest.AddressGeocoder.addresses = Collections.singletonList(found);
		blog.get().findViewById(R.id.c_newblog2_gps).performClick();
		AndroidHost.idle();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9042);
		fix.setLongitude(116.4074);
		shadowOf(manager).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).runOneTask(); // the fix arrives, the lookup starts
		// The composer is torn down before the lookup finishes, so the address must still reach
		// the finished screen's view.
		blog.pause().stop().destroy();
		// Expected text is admin area, sub-locality and feature name joined, followed by a suffix.
		assertTrue(AndroidHost.idleUntil(() -> address.getText().toString().equals("北京市东城区东长安街附近"), 5000));
	}

	@Test
	public void postWithTextSmileyAndPictureReachesThePage() throws Exception {
		ActivityController<CLiveBosWebViewUI> page = Robolectric.buildActivity(CLiveBosWebViewUI.class,
				moduleIntent("todo"));
		WebView web = open(page);
		String post = post(shadowOf(web).getJavascriptInterface("livebos"));
		// Stopping the page while the composer is in front and then restarting it is what delivers
		// the post; Browser records its javascript: URL without fetching it.
		page.pause().stop();
		AndroidHost.idle();
		page.restart().resume();
		assertTrue(AndroidHost.idleUntil(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:"), 5000));
		// The loaded call must match exactly what post computed from the text and the picture.
		assertEquals(post, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void phonegapPageActivatesUnderProtocol1ForTheWebSystemsHost() throws Exception {
		Intent news = moduleIntent("news");
		// Protocol 1 switches activation to the namespace asserted below.
		prefs().edit().putInt("activate_protocol_ver", 1).commit();
		WebView web = open(CLiveBosPhonegapWebViewUI.class, news);
		assertTrue(sentIqs.toString(), sentIqs.contains("http://www.apexsoft.com.cn/IM/livebos-service#1.0"));
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(BASE + "/touch/news/index.html?token="));
	}

	@Test
	public void phonegapPageOpensPostsAndShowsItsToolbar() throws Exception {
		ActivityController<CLiveBosPhonegapWebViewUI> page = Robolectric.buildActivity(
				CLiveBosPhonegapWebViewUI.class, moduleIntent("news"));
		WebView web = open(page);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(BASE + "/touch/news/index.html?token="));
		View tool = page.get().findViewById(R.id.webview_tool_imagebutton);
		tool.performClick();
		// The control panel is expected as the last child of the tool button's parent.
		ViewGroup frame = (ViewGroup) tool.getParent();
		View panel = frame.getChildAt(frame.getChildCount() - 1);
		assertTrue(panel instanceof ControlPanel);
		assertEquals(View.VISIBLE, panel.getVisibility());
		String post = post(shadowOf(web).getJavascriptInterface("livebos"));
		// On the Phonegap page a pause followed by a resume is enough to deliver the post.
		page.pause();
		page.resume();
		assertTrue(AndroidHost.idleUntil(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:"), 5000));
		assertEquals(post, shadowOf(web).getLastLoadedUrl());
		download(web);
		downloadFails(web);
		// a file served without Content-Disposition keeps the default name
		File file = new File("/sdcard/CoWork/files/tmpfile.tmp");
		file.delete();
		// Content disposition is null, so the file keeps the default name; the apk's bytes must
		// match the server's file.
		shadowOf(web).getDownloadListener().onDownloadStart("http://127.0.0.1:" + AndroidHost.HTTP_PORT
				+ "/update/cowork-20.apk", "AndroidCoWork", null, "application/vnd.android.package-archive", -1);
		assertTrue(AndroidHost.idleUntil(() -> "文件下载完成".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/cowork-update.apk").toPath()),
				Files.readAllBytes(file.toPath()));
	}

	/** zhangsan logged in, the configuration fetched as the home tab does; a module's intent. */
	private Intent moduleIntent(String id) throws Exception {
		// Each call logs in again and rebinds mFacade and connection, so tests call it before
		// open.
		BeemService service = AndroidHost.login("zhangsan", "zhangsan");
		mFacade = service.getBind();
		connection = ((XmppConnectionAdapter) service.getBind().createConnection()).getAdaptee();
		connection.addPacketSendingListener(
				new PacketListener() {
					public void processPacket(Packet packet) {
						String xml = packet.toXML();
						// Takes the first xmlns value in the packet's XML: the text between the
						// quote that ends 'xmlns="' (7 characters) and the next quote.
						int ns = xml.indexOf("xmlns=\"");
						sentIqs.add(xml.substring(ns + 7, xml.indexOf('"', ns + 7)));
					}
				}, new PacketTypeFilter(IQ.class));
		// Fetches the mobile configuration as the home tab does and finds the module by id;
		// getModuleIntent builds the intent that opens it.
		MobileConfigBeen config = service.getBind().getMobileConfigEx();
		for (MobileModulesBeen module : config.getModules()) {
			if (module.getId().equals(id)) {
				return CLiveBosUI.getModuleIntent(AndroidHost.app(), module);
			}
		}
		throw new AssertionError("no module " + id);
	}

	private WebView open(Class<? extends Activity> screen, Intent intent) throws Exception {
		return open(Robolectric.buildActivity(screen, intent));
	}

	/** Opens the page and waits until the activated address is loaded and its cookie saved. */
	private WebView open(ActivityController<? extends Activity> page) throws Exception {
		// Removing save_cookie first means its reappearance below proves that this page's
		// activation saved a cookie.
		prefs().edit().remove("save_cookie").commit();
		Activity activity = page.setup().get();
		// the Phonegap page's appView is the first view on screen
		final WebView web = activity instanceof CLiveBosWebViewUI ? (WebView) activity.findViewById(R.id.LiveBos_WebView)
				: (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(AndroidHost.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null, 15000));
		// Only the plain WebView page is waited on for save_cookie; the Phonegap page is not
		// expected to store it here.
		if (activity instanceof CLiveBosWebViewUI) {
			assertTrue(AndroidHost.idleUntil(() -> prefs().contains("save_cookie"), 5000));
		}
		// Browser logs under WebView when it is called off the main thread, so an empty log means
		// every load came from the main thread.
		assertTrue(ShadowLog.getLogsForTag("WebView").isEmpty());
		return web;
	}

	/**
	 * The user taps the page's attachment link, which the WebView hands to the page's download
	 * listener: the file is written under its name with its content and offered to Android.
	 */
	private static void download(WebView web) throws Exception {
		File file = new File("/sdcard/CoWork/files/周报.txt");
		// Deleting the file first makes the byte comparison prove that this download wrote it.
		file.delete();
		// Reset so the awaited toast can only come from this download.
		ShadowToast.reset();
		// The filename in the Content-Disposition value becomes the local file name.
		shadowOf(web).getDownloadListener().onDownloadStart(BASE + "/attachment/report", "AndroidCoWork",
				"attachment;filename=\"周报.txt\"", "text/plain", -1);
		assertTrue(AndroidHost.idleUntil(() -> "文件下载完成".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/report.txt").toPath()),
				Files.readAllBytes(file.toPath()));
		// After writing, the page offers the file with ACTION_VIEW, its file: URI and the MIME
		// type that was passed in.
		Intent view = shadowOf(AndroidHost.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("file:///sdcard/CoWork/files/周报.txt"), view.getData());
		assertEquals("text/plain", view.getType());
		// The server records each download with its session's user, so this checks the request ran
		// in the logged-in session.
		assertEquals("zhangsan", last(state().getJSONArray("downloads")).getString("user"));
	}

	/** A download the server answers with 404 closes the wait and says it failed. */
	private static void downloadFails(WebView web) throws Exception {
		ShadowToast.reset();
		shadowOf(web).getDownloadListener().onDownloadStart(BASE + "/attachment/none", "AndroidCoWork", null,
				"text/plain", -1);
		assertTrue(AndroidHost.idleUntil(() -> "文件下载失败".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// The waiting dialog must be dismissed after the failure.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/** The page's livebos.sendMsg() opens the composer. */
	private static ActivityController<CNewblog2UI> compose(Object livebos) throws Exception {
		Method sendMsg = livebos.getClass().getMethod("sendMsg");
		sendMsg.setAccessible(true);
		sendMsg.invoke(livebos);
		// sendMsg only starts the composer; the test builds that activity itself from the recorded
		// intent.
		Intent compose = shadowOf(AndroidHost.app()).getNextStartedActivity();
		assertEquals(CNewblog2UI.class.getName(), compose.getComponent().getClassName());
		ActivityController<CNewblog2UI> blog = Robolectric.buildActivity(CNewblog2UI.class, compose).setup();
		AndroidHost.idle();
		return blog;
	}

	/**
	 * The composer: Send with nothing does nothing; then text, a smiley from the grid and a gallery
	 * picture are sent. Returns the call the page must load.
	 */
	private String post(Object livebos) throws Exception {
		CNewblog2UI blog = compose(livebos).get();
		blog.findViewById(R.id.c_newblog2_send_button).performClick();
		assertFalse(blog.isFinishing());

		EditText text = (EditText) blog.findViewById(R.id.c_newblog2_text);
		text.setText("周报已交");
		// The cursor is put at the end so the smiley is inserted after the text.
		text.setSelection(text.length());
		blog.findViewById(R.id.c_newblog2_smilies).performClick();
		GridView smileys = (GridView) blog.findViewById(R.id.SNSEmoticon_GridView01);
		// Tapping grid item 0 inserts exactly one smiley, as an ImageSpan.
		smileys.performItemClick(null, 0, 0);
		assertEquals(1, ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class).length);

		// Deleting the old upload file means the read below sees only this picture.
		new File("/sdcard/CoWork/files/bx_upload_tmp.jpg").delete();
		File picture = new File(AndroidHost.app().getCacheDir(), "photo.jpg");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		blog.findViewById(R.id.c_newblog2_pic).performClick();
		// Item 1 of the picture dialog is the choice that starts ACTION_GET_CONTENT.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(blog).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The result hands back the file URI, and the composer writes the prepared picture to
		// bx_upload_tmp.jpg.
		shadowOf(blog).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		byte[] jpeg = Files.readAllBytes(new File("/sdcard/CoWork/files/bx_upload_tmp.jpg").toPath());
		Bitmap reduced = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// Both sides are halved: 640x480 becomes 320x240.
		assertEquals(320, reduced.getWidth());
		assertEquals(240, reduced.getHeight());

		blog.findViewById(R.id.c_newblog2_send_button).performClick();
		assertTrue(blog.isFinishing());
		// The expected call embeds the editor text as it now stands, smiley included, and the
		// Base64 of the prepared JPEG under the fixed name a.jpg.
		return "javascript:LBUI.CoWork.FeedPublishRequest('" + text.getText() + "','"
				+ StringUtils.encodeBase64(jpeg) + "','a.jpg')";
	}

	/**
	 * Finds CValidateSession among the started services by its action string, not by component;
	 * returns null when it was never started.
	 */
	private static Intent validateStarted() {
		for (Intent intent : shadowOf(AndroidHost.app()).getAllStartedServices()) {
			if ("com.evvirio.cowork.CValidateSession".equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	private static android.content.SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(AndroidHost.app());
	}

	private static JSONObject last(org.json.JSONArray list) throws Exception {
		return list.getJSONObject(list.length() - 1);
	}

	/**
	 * Each call makes a fresh request, so the returned state reflects every request made up to
	 * that point.
	 */
	private static JSONObject state() throws Exception {
		InputStream in = new URL("http://127.0.0.1:" + AndroidHost.HTTP_PORT + "/stub/state").openStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) != -1;) {
			body.write(buf, 0, n);
		}
		in.close();
		return new JSONObject(body.toString("UTF-8"));
	}
}
