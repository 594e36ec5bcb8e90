/*
 * Drives the server's push channels through AndroidHost.stub and checks what the logged-in service
 * does in response. It checks the notifications it posts under id 0, their vibration, and the
 * intents their taps carry. It also checks the pages those intents load, the module-count
 * listeners and CNewTicker's login flow. awaitNotification polls notification 0 until its text
 * matches, because each push replaces the previous one under that id. mService holds the running
 * service for the @After disconnect.
 */
package com.evvirio.cowork.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.webkit.WebView;

import com.evvirio.cowork.AndroidHost;
import com.evvirio.cowork.R;
import com.qualatec.project.beem.BeemService;
import com.qualatec.project.beem.service.aidl.IModuleNumUpdateListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What the stand-in pushes (to-do messages, module IQs, workflow tickets) and the new-work
 * reminder CNewTicker.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private BeemService mService;

	@After
	public void logout() throws Exception {
		if (mService != null) {
			mService.getBind().disconnect();
		}
	}

	/** The notification (id 0) once it shows text; its tap opens the returned intent. */
	private static Notification awaitNotification(final String text) throws Exception {
		// Pushes arrive asynchronously and id 0 may still hold an earlier push, so both the
		// notification and its text are polled.
		final NotificationManager nm = (NotificationManager) AndroidHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(AndroidHost.idleUntil(() -> shadowOf(nm).getNotification(0) != null
				&& text.equals(String.valueOf(shadowOf(nm).getNotification(0).extras.get(Notification.EXTRA_TEXT))), 10000));
		return shadowOf(nm).getNotification(0);
	}

	private static Intent tap(Notification n) {
		// The PendingIntent's saved intent is what a tap on the notification would start.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	/**
	 * The address the web view opened by the intent loads, once the home tab has fetched the
	 * configuration that names the web system.
	 */
	private String openedPage(Intent open) throws Exception {
		assertEquals(CLiveBosWebViewUI.class.getName(), open.getComponent().getClassName());
		// Called first so the configuration naming the web system is already loaded when the web
		// view activity builds its address.
		mService.getBind().getMobileConfigEx();
		final WebView view = (WebView) Robolectric.buildActivity(CLiveBosWebViewUI.class, open).setup().get()
				.findViewById(R.id.LiveBos_WebView);
		// The page loads after setup, so its URL is awaited before being returned.
		assertTrue(AndroidHost.idleUntil(() -> shadowOf(view).getLastLoadedUrl() != null, 10000));
		return shadowOf(view).getLastLoadedUrl();
	}

	@Test
	public void todoPushShowsNotificationOpeningItsPage() throws Exception {
		mService = AndroidHost.login("wangwu", "wangwu");
		AndroidHost.stub("push-message", "user", "wangwu", "id", "todo", "type", "18", "title", "采购申请审批",
				"url", "/touch/workflow/todo.jsp");
		Notification n = awaitNotification("采购申请审批");
		assertEquals("待处理", n.extras.get(Notification.EXTRA_TITLE));
		// The notification itself carries no default vibration; instead the service drives the
		// vibrator with a wait of 300 ms, then 100 ms on and 100 ms off.
		assertEquals(0, n.defaults & Notification.DEFAULT_VIBRATE);
		assertArrayEquals(new long[] { 300, 100, 100 },
				shadowOf((Vibrator) mService.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
		Intent open = tap(n);
		assertEquals("/touch/workflow/todo.jsp todo", open.getStringExtra("originalUrl") + " " + open.getStringExtra("id"));
		// The loaded address is the web system's base with /livebos, the pushed path and a token
		// query parameter.
		assertTrue(openedPage(open).matches("http://.*/livebos/touch/workflow/todo\\.jsp\\?token=\\w+"));

		// Without a url it opens the home tab.
		AndroidHost.stub("push-message", "user", "wangwu", "id", "todo", "type", "1", "title", "请假申请审批");
		open = tap(awaitNotification("请假申请审批"));
		assertEquals(CCoworkTabs.class.getName(), open.getComponent().getClassName());
		// A push without a url opens the tabs at index 0, the home tab.
		assertEquals(0, open.getIntExtra("index", -1));
	}

	@Test
	public void delayedPushesAfterTheFirstAlsoVibrateTheirNotification() throws Exception {
		// Both pushes are queued before login, so they are delivered one after the other once the
		// service connects.
		AndroidHost.stub("push-message", "user", "test", "id", "todo", "type", "1", "title", "第一条");
		AndroidHost.stub("push-message", "user", "test", "id", "todo", "type", "2", "title", "第二条");
		mService = AndroidHost.login("test", "test");
		Notification n = awaitNotification("第二条");
		// Unlike the single push above, this later push has DEFAULT_VIBRATE set in its defaults.
		assertEquals(Notification.DEFAULT_VIBRATE, n.defaults & Notification.DEFAULT_VIBRATE);
	}

	@Test
	public void ticketPushOpensWorkflowPage() throws Exception {
		mService = AndroidHost.login("lisi", "lisi");
		AndroidHost.stub("push-ticket", "user", "lisi", "msg", "报销单审核", "stepid", "3", "workid", "2001");
		Notification n = awaitNotification("报销单审核");
		assertEquals("待处理流程", n.extras.get(Notification.EXTRA_TITLE));
		Intent open = tap(n);
		// The ticket's workid is carried as a long and its stepid as an int, and both reappear in
		// the workflow page address.
		assertEquals(2001L, open.getLongExtra("intst_id", 0));
		assertEquals(3, open.getIntExtra("step_id", 0));
		assertTrue(openedPage(open).contains("/livebos/touch/plugins/directInvokeWorkflow.jsp?Source=cowork&wfid=2001&stepId=3&token="));
	}

	@Test
	public void moduleIqPushRaisesNewItemAndCount() throws Exception {
		mService = AndroidHost.login("lisi", "lisi");
		final List<String> counts = new ArrayList<String>();
		// The listener records each update as id=num, so the test can wait for a given module's
		// count.
		mService.getBind().addModuleNumUpdateListener(new IModuleNumUpdateListener.Stub() {
			public void updateWithNewNum(String id, String num) {
				counts.add(id + "=" + num);
			}
		});
		// A newItem module push posts a notification, whereas itemCount, below, only reports the
		// count to listeners.
		AndroidHost.stub("push-module", "user", "lisi", "id", "mail", "type", "newItem", "title", "新邮件",
				"url", "/touch/mail/inbox.jsp");
		Notification n = awaitNotification("新邮件");
		assertEquals("待处理", n.extras.get(Notification.EXTRA_TITLE));
		Intent open = tap(n);
		assertEquals("/touch/mail/inbox.jsp mail", open.getStringExtra("originalUrl") + " " + open.getStringExtra("id"));
		assertTrue(openedPage(open).matches("http://.*/livebos/touch/mail/inbox\\.jsp\\?token=\\w+"));

		AndroidHost.stub("push-module", "user", "lisi", "id", "mail", "type", "itemCount", "unDealedItemCount", "3");
		assertTrue(AndroidHost.idleUntil(() -> counts.contains("mail=3"), 10000));
	}

	@Test
	public void countPushedWhileTheUnreadTotalGoesOutArrivesToo() throws Exception {
		mService = AndroidHost.login("lisi", "lisi");
		// The list is written on the callback thread while the test polls it, and the latch
		// signals that the slow chatlist callback has started.
		final List<String> counts = new CopyOnWriteArrayList<String>();
		final CountDownLatch totalShown = new CountDownLatch(1);
		mService.getBind().addModuleNumUpdateListener(new IModuleNumUpdateListener.Stub() {
			public void updateWithNewNum(String id, String num) {
				counts.add(id + "=" + num);
				if ("chatlist".equals(id)) {
					totalShown.countDown();
					// a listener in another process takes its time
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
			}
		});
		// the unread total goes out on a binder thread while the server pushes a module count
		new Thread() {
			public void run() {
				try {
					mService.getBind().updateUnreadChatMessageUI();
				} catch (Exception e) {
				}
			}
		}.start();
		// Waits until the slow callback is running, so the module push below overlaps it; the
		// count must still reach the listener.
		assertTrue(totalShown.await(5, TimeUnit.SECONDS));
		AndroidHost.stub("push-module", "user", "lisi", "id", "mail", "type", "itemCount", "unDealedItemCount", "3");
		assertTrue(AndroidHost.idleUntil(() -> counts.contains("mail=3"), 10000));
	}

	/** Opens CNewTicker and answers its question with OK. */
	private static CNewTicker tickerOk() {
		// Asserts the ticker's question text, presses OK and idles so the ticker's reaction has
		// happened.
		CNewTicker ticker = Robolectric.buildActivity(CNewTicker.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("你是否要立即登录办理？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AndroidHost.idle();
		return ticker;
	}

	@Test
	public void tickerLogsInWhenOfflineAndOpensTheTabs() throws Exception {
		// The service runs and the account is stored, but nothing is logged in, so OK must start
		// CLoginAnim for a result.
		mService = AndroidHost.startBeemService();
		AndroidHost.configure("zhangsan", "zhangsan");
		CNewTicker ticker = tickerOk();
		ShadowActivity.IntentForResult login = shadowOf(ticker).getNextStartedActivityForResult();
		assertEquals(CLoginAnim.class.getName(), login.intent.getComponent().getClassName());
		final CLoginAnim anim = Robolectric.buildActivity(CLoginAnim.class, login.intent).setup().get();
		assertTrue(AndroidHost.idleUntil(() -> anim.isFinishing(), 15000));
		assertEquals(Activity.RESULT_OK, shadowOf(anim).getResultCode());
		// The login's RESULT_OK is handed back to the ticker, which then starts the tabs and
		// finishes.
		shadowOf(ticker).receiveResult(login.intent, Activity.RESULT_OK, null);
		assertEquals(CCoworkTabs.class.getName(), shadowOf(ticker).getNextStartedActivity().getComponent().getClassName());
		assertTrue(ticker.isFinishing());
	}

	@Test
	public void tickerGoesStraightToTheTabsWhenConnected() throws Exception {
		mService = AndroidHost.login("zhangsan", "zhangsan");
		CNewTicker ticker = tickerOk();
		assertEquals(CCoworkTabs.class.getName(), shadowOf(ticker).getNextStartedActivity().getComponent().getClassName());
		// When already connected, OK starts only the tabs and nothing after them.
		assertNull(shadowOf(ticker).getNextStartedActivity());
		assertTrue(ticker.isFinishing());
	}
}
