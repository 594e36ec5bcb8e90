/*
 * Tests the workgroup queue through the XMPP facade of a logged-in BeemService. A test logs in,
 * registers Listener callbacks and joins the queue with fpJoinQueue. It then polls the Robolectric
 * looper with AndroidHost.idleUntil until the expected events or UI appear. Queue membership is
 * also read directly from the server's JSON state over HTTP. setUp turns on activity contexts for
 * the ActivityReceivers shadow, and logout turns them off and disconnects the service, so a test
 * must go through login() for that cleanup to reach its session.
 */
package com.evvirio.cowork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.evvirio.cowork.ui.CCoworkTabs;

import com.qualatec.project.beem.BeemService;
import com.qualatec.project.beem.service.aidl.IFastpathListener;
import com.qualatec.project.beem.service.aidl.IXmppFacade;

import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 14: the customer-service queue of the stand-in's workgroup support.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoginTest.ActivityReceivers.class)
public class FastpathTest {

	/**
	 * Built on AndroidHost.DOMAIN, so the tests follow the domain the host helper is set to; every
	 * test joins and departs this same queue.
	 */
	private static final String WORKGROUP = "support@workgroup." + AndroidHost.DOMAIN;

	private BeemService service;

	/** Records what the service reports, as the web-chat screen would receive it. */
	private static class Listener extends IFastpathListener.Stub {
		/**
		 * Copy-on-write, so the size and get calls in last() and in the assertions never see the
		 * list change in the middle of a read, whichever thread adds the events.
		 */
		final List<String> events = new CopyOnWriteArrayList<String>();

		@Override
		public void onQueueStatus(String time, String position) {
			// Events are flattened to space-separated strings, so tests compare them whole or
			// split them; time 1 and position 1 give "status 1 1".
			events.add("status " + time + " " + position);
		}

		@Override
		public void onInviteWebChatConference(String conferenceJID, String workgroupJID) {
			events.add("invite " + conferenceJID + " " + workgroupJID);
		}
	}

	@Before
	public void setUp() {
		LoginTest.ActivityReceivers.activityContexts(true);
	}

	@After
	public void logout() throws Exception {
		LoginTest.ActivityReceivers.activityContexts(false);
		if (service != null) {
			// Ending the XMPP session here keeps this user's login from carrying over into the
			// next test.
			service.getBind().disconnect();
		}
	}

	@Test
	public void aRegisteredListenerGetsThePositionThenTheRoom() throws Exception {
		IXmppFacade facade = login("zhangsan");
		final Listener listener = new Listener();
		Listener unregistered = new Listener();
		// Registering and then unregistering a second listener checks removal: that listener must
		// receive no event, which is asserted at the end.
		facade.registerFastpathCallback(listener);
		facade.registerFastpathCallback(unregistered);
		facade.unregisterFastpathCallback(unregistered);
		facade.fpJoinQueue("zhangsan", "张三", WORKGROUP, "127.0.0.1");
		// Waits up to 10 s for the latest event to be an invite; last() gives an empty string
		// before any event, so the predicate is false rather than throwing.
		assertTrue(AndroidHost.idleUntil(() -> last(listener).startsWith("invite"), 10000));
		// the wait of 90 s per place shows as 1 minute
		assertEquals("status 1 1", listener.events.get(0));
		// The room JID is the second token of "invite <room> <workgroup>".
		String room = last(listener).split(" ")[1];
		// The room must be named support-<user>-<digits> on the conference subdomain; the room is
		// also the assertion message, so a mismatch prints it.
		assertTrue(room, room.matches("support-zhangsan-\\d+@conference\\." + AndroidHost.DOMAIN));
		assertEquals("invite " + room + " " + WORKGROUP, last(listener));
		assertTrue(unregistered.events.isEmpty());
	}

	@Test
	public void theTabsShowThePositionDialogAndTheNoNetworkToast() throws Exception {
		IXmppFacade facade = login("lisi");
		Robolectric.buildActivity(CCoworkTabs.class).setup();
		facade.fpJoinQueue("lisi", "李四", WORKGROUP, "127.0.0.1");
		// With the tabs activity set up above, the queue status surfaces as an alert dialog; this
		// waits up to 5 s for one to exist.
		assertTrue(AndroidHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("你当前排在队列中第1位,预计等待时间1分钟以内,请稍后,谢谢!",
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		facade.fpDepartQueue(WORKGROUP);

		// A connectivity broadcast flagged as no connectivity reaches the app's receiver with its
		// registering context through ActivityReceivers; after idle() the latest toast must be the
		// disconnect text.
		AndroidHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		AndroidHost.idle();
		assertEquals(AndroidHost.app().getString(R.string.BeemBroadcastReceiverDisconnect), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void afterDepartingNoMoreUpdatesCome() throws Exception {
		IXmppFacade facade = login("wangwu");
		final Listener listener = new Listener();
		facade.registerFastpathCallback(listener);
		facade.fpJoinQueue("wangwu", "王五", WORKGROUP, "127.0.0.1");
		// Waits only for the first status, which shows the user is queued before the departure is
		// tried.
		assertTrue(AndroidHost.idleUntil(() -> !listener.events.isEmpty(), 5000));
		assertTrue(facade.fpDepartQueue(WORKGROUP));
		// The server lists queued JIDs under queues.support; after a successful departure, no
		// entry may contain wangwu@.
		assertFalse(state().getJSONObject("queues").getJSONArray("support").toString().contains("wangwu@"));
		// no longer queued: the server refuses the departure
		assertFalse(facade.fpDepartQueue(WORKGROUP));
		// Counts the events now; the idleUntil below is expected to run out after 2.5 s, its false
		// result is not asserted, and the count must then be unchanged.
		int seen = listener.events.size();
		// the stand-in sends an update every second while the user waits
		AndroidHost.idleUntil(() -> listener.events.size() > seen, 2500);
		assertEquals(seen, listener.events.size());
	}

	private IXmppFacade login(String user) throws Exception {
		// The service is kept in the field so logout() can disconnect it even when the test fails.
		service = AndroidHost.login(user, user);
		return service.getBind();
	}

	private static String last(Listener listener) {
		// Returns an empty string rather than null when no event has come, so callers can use
		// startsWith without a null check.
		return listener.events.isEmpty() ? "" : listener.events.get(listener.events.size() - 1);
	}

	private static JSONObject state() throws Exception {
		URL url = new URL("http://" + AndroidHost.HOST + ":" + AndroidHost.HTTP_PORT + "/stub/state");
		// The \\A delimiter makes next() return the whole response body as a single token.
		return new JSONObject(new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A").next());
	}
}
