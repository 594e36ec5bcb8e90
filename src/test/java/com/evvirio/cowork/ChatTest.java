/*
 * Drives one-to-one chat end to end. zhangsan logs in through AndroidHost, other accounts connect
 * as plain Smack clients, and the tests type into CChat, read its message list, and check
 * notifications, unread counts, the history screen and the open-chat dialog. Shared helpers open a
 * screen on a contact URI and poll until it shows content, render list rows as "name: text", and
 * collect the "chatlist" counts from the service's listener. Each extra connection is kept in
 * mOthers so that tearDown can close it and stop the service, which gives every test a fresh
 * service.
 */
package com.evvirio.cowork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvirio.cowork.ui.CChat;
import com.evvirio.cowork.ui.CChatHistoryUI;
import com.qualatec.project.beem.BeemService;
import com.qualatec.project.beem.service.Contact;
import com.qualatec.project.beem.service.aidl.IModuleNumUpdateListener;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Issue 8: one-to-one chat in CChat with a second account on a plain Smack client, the unread
 * count and notification (also after close-chat), the history screen and the open-chat list.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/**
	 * These are bare JIDs on the host's domain, with no resource part.
	 */
	static final String LISI = "lisi@" + AndroidHost.DOMAIN;
	static final String ZHANGSAN = "zhangsan@" + AndroidHost.DOMAIN;
	/**
	 * Holds the connections opened through other(); tearDown disconnects each of them after every
	 * test.
	 */
	private final List<XMPPConnection> mOthers = new ArrayList<XMPPConnection>();

	@After
	public void tearDown() {
		for (XMPPConnection c : mOthers) {
			c.disconnect();
		}
		// The clients are disconnected first and the service is then stopped. Idling lets the stop
		// complete before the next test logs in again.
		AndroidHost.app().stopService(new Intent().setComponent(AndroidHost.BEEM_SERVICE));
		AndroidHost.idle();
	}

	XMPPConnection other(String user) throws Exception {
		// The user name is passed as both the login and the password.
		XMPPConnection c = AndroidHost.otherClient(user, user, "test");
		mOthers.add(c);
		return c;
	}

	/** Starts a screen on a contact's URI and waits until it shows something in the list. */
	static <T extends Activity> T open(Class<T> screen, Contact contact, final int listId, final int rows)
			throws Exception {
		// setup() takes the activity through create, start and resume, with the contact's URI as
		// the intent data. The poll waits until the list holds at least the requested number of
		// rows and, in layouts that have a contact-name view, until that name is filled. With rows
		// set to 0 it still waits for the name. The result of the poll is ignored, so after a
		// timeout the caller's own assertions are what fail.
		final T activity = Robolectric.buildActivity(screen, new Intent(AndroidHost.app(), screen)
				.setData(contact.toUri())).setup().get();
		AndroidHost.idleUntil(() -> {
			TextView name = (TextView) activity.findViewById(R.id.chat_contact_name);
			return ((ListView) activity.findViewById(listId)).getAdapter().getCount() >= rows
					&& (name == null || name.length() > 0);
		}, 10000);
		return activity;
	}

	/** The rows of a message list as "name: text". */
	static List<String> rows(Activity activity, int listId) {
		ListView list = (ListView) activity.findViewById(listId);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh row every time. A row with no
			// chatmessagetext view is reported as "[picture]".
			View row = list.getAdapter().getView(i, null, list);
			TextView text = (TextView) row.findViewById(R.id.chatmessagetext);
			rows.add(((TextView) row.findViewById(R.id.chatmessagename)).getText() + ": "
					+ (text == null ? "[picture]" : text.getText()));
		}
		return rows;
	}

	static boolean waitForRow(final Activity activity, final int listId, final String row) throws Exception {
		// Idles for up to 10 seconds until the exact row appears, and returns false on timeout so
		// the caller's assertTrue fails.
		return AndroidHost.idleUntil(() -> rows(activity, listId).contains(row), 10000);
	}

	static void send(Activity chat, String text) {
		((EditText) chat.findViewById(R.id.chat_input)).setText(text);
		// The input text must be set before the click, because the send button acts on what the
		// field holds.
		chat.findViewById(R.id.chat_send_message).performClick();
	}

	static void reply(XMPPConnection from, Message to, String text) {
		// The reply goes to the sender's full address with the same message type and thread, so
		// the app files it in the same chat.
		Message reply = new Message(to.getFrom(), to.getType());
		reply.setThread(to.getThread());
		reply.setBody(text);
		from.sendPacket(reply);
	}

	/** The unread chat totals the service reports from now on. */
	static List<String> chatCounts(BeemService service) throws Exception {
		// The listener may be called on a thread other than the test's while the test reads the
		// list, so a copy-on-write list is used.
		final List<String> counts = new CopyOnWriteArrayList<String>();
		service.getBind().addModuleNumUpdateListener(new IModuleNumUpdateListener.Stub() {
			@Override
			public void updateWithNewNum(String id, String num) {
				// Only updates for the "chatlist" module are kept. Counts reported before this
				// listener is registered are never seen.
				if ("chatlist".equals(id)) {
					counts.add(num);
				}
			}
		});
		return counts;
	}

	@Test
	public void typedMessageReachesTheOtherAccountAndItsReplyShows() throws Exception {
		AndroidHost.login("zhangsan", "zhangsan");
		XMPPConnection lisi = other("lisi");
		PacketCollector inbox = lisi.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		CChat chat = open(CChat.class, new Contact(LISI), R.id.chat_messages, 0);
		assertEquals("李四", ((TextView) chat.findViewById(R.id.chat_contact_name)).getText().toString());

		// The empty send must produce no packet. If it did, the first packet collected below would
		// have an empty body instead of the typed text.
		send(chat, "");
		send(chat, "你好");
		Message got = (Message) inbox.nextResult(5000);
		assertEquals("你好", got.getBody());
		reply(lisi, got, "收到");
		assertTrue(waitForRow(chat, R.id.chat_messages, "李四: 收到"));
		// The user's own message comes first and is labelled with the account name.
		assertEquals("zhangsan: 你好", rows(chat, R.id.chat_messages).get(0));
	}

	@Test
	public void smileyPickedFromTheGridShowsAsAnImage() throws Exception {
		AndroidHost.login("zhangsan", "zhangsan");
		PacketCollector inbox = other("lisi").createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		CChat chat = open(CChat.class, new Contact(LISI), R.id.chat_messages, 0);
		chat.findViewById(R.id.chat_emoticon).performClick();
		GridView grid = (GridView) chat.findViewById(R.id.Emoticon_GridView01);
		assertEquals(View.VISIBLE, grid.getVisibility());
		// Clicking the grid cell at position 1 puts the code ":(01" into the input, and that code
		// is sent as plain text.
		grid.performItemClick(null, 1, 1);
		EditText input = (EditText) chat.findViewById(R.id.chat_input);
		assertEquals(":(01", input.getText().toString());
		chat.findViewById(R.id.chat_send_message).performClick();

		assertEquals(":(01", ((Message) inbox.nextResult(5000)).getBody());
		AndroidHost.idle();
		ListView list = (ListView) chat.findViewById(R.id.chat_messages);
		// In the shown row the smiley code is replaced by exactly one ImageSpan.
		View row = list.getAdapter().getView(0, null, list);
		Spanned text = (Spanned) ((TextView) row.findViewById(R.id.chatmessagetext)).getText();
		assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);
	}

	@Test
	public void messageToAClosedChatNotifiesAndCountsUntilTheChatOpens() throws Exception {
		BeemService service = AndroidHost.login("zhangsan", "zhangsan");
		// The listener is registered before the message arrives, so the count of 1 is captured.
		List<String> counts = chatCounts(service);
		AndroidHost.sendChat(other("lisi"), ZHANGSAN, "在吗");
		final NotificationManager nm = (NotificationManager) AndroidHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(AndroidHost.idleUntil(() -> shadowOf(nm).size() == 1, 10000));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("新消息", n.tickerText.toString());
		assertEquals("李四", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("在吗", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// "[1]" means exactly one count report since registration, and that report is 1.
		assertEquals("[1]", counts.toString());

		// The notification's pending intent holds the intent it starts, which names CChat and
		// carries the contact as its data.
		Intent intent = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(CChat.class.getName(), intent.getComponent().getClassName());
		CChat chat = open(CChat.class, new Contact(intent.getData()), R.id.chat_messages, 1);
		assertEquals("[李四: 在吗]", rows(chat, R.id.chat_messages).toString());
		// Opening the chat on the notified contact adds a report of 0 after the 1.
		assertEquals("[1, 0]", counts.toString());
	}

	@Test
	public void historyListsBothMessagesAfterTheAppRestarted() throws Exception {
		// External storage is marked mounted so the history and picture files under the sdcard
		// path can be written and read.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AndroidHost.login("zhangsan", "zhangsan");
		XMPPConnection lisi = other("lisi");
		PacketCollector inbox = lisi.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		CChat chat = open(CChat.class, new Contact(LISI), R.id.chat_messages, 0);
		send(chat, "今晚开会");
		Message got = (Message) inbox.nextResult(5000);
		reply(lisi, got, "好的 :(02");
		assertTrue(waitForRow(chat, R.id.chat_messages, "李四: 好的 :(02"));
		// A picture, sent a week ago (delayed): history shows it as a picture row, with its date.
		File picture = new File("/mnt/sdcard/CoWork/picture/7406.jpg");
		// The PNG is copied under a .jpg name in the picture folder, and REPLACE_EXISTING lets a
		// rerun overwrite an earlier copy.
		picture.getParentFile().mkdirs();
		Files.copy(new File("stubs/server/files/photo-zhangsan.png").toPath(), picture.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		// The time is truncated to whole seconds, because the shown date includes seconds. For
		// example, 1,700,000,123,456 ms becomes 1,700,000,123,000. The 1000L keeps the product in
		// long arithmetic.
		Date weekAgo = new Date((System.currentTimeMillis() - 7 * 24 * 3600 * 1000L) / 1000 * 1000);
		Message old = new Message(ZHANGSAN, Message.Type.chat);
		old.setThread(got.getThread());
		// History later lists this single message as two rows: the text part and a picture row.
		old.setBody("看图:)07406jpg");
		// The delay extension stamps the message with weekAgo, and history shows that stamp
		// instead of the arrival time.
		old.addExtension(new DelayInformation(weekAgo));
		lisi.sendPacket(old);
		assertTrue(waitForRow(chat, R.id.chat_messages, "李四: [picture]"));
		// Close-chat finishes the activity, which the next line checks.
		shadowOf(chat).clickMenuItem(R.id.chat_menu_close_chat);
		assertTrue(chat.isFinishing());

		// The service is restarted and the user logs in again, so the history has to be read back
		// from storage rather than from memory.
		AndroidHost.app().stopService(new Intent().setComponent(AndroidHost.BEEM_SERVICE));
		AndroidHost.idle();
		AndroidHost.login("zhangsan", "zhangsan");
		chat = open(CChat.class, new Contact(LISI), R.id.chat_messages, 0);
		shadowOf(chat).clickMenuItem(R.id.chat_menu_history);
		Intent next = shadowOf(chat).getNextStartedActivity();
		assertEquals(CChatHistoryUI.class.getName(), next.getComponent().getClassName());
		// The poll waits for all four history rows before they are compared.
		CChatHistoryUI history = open(CChatHistoryUI.class, new Contact(next.getData()), R.id.chathistory_messages, 4);
		// History labels the peer's rows with a different name from the one the chat screen uses
		// for that peer.
		assertEquals("[zhangsan: 今晚开会, 小李: 好的 :(02, 小李: 看图, 小李: [picture]]",
				rows(history, R.id.chathistory_messages).toString());
		ListView list = (ListView) history.findViewById(R.id.chathistory_messages);
		// Row 3 must show weekAgo formatted in the default locale as a SHORT date with a MEDIUM
		// time.
		assertEquals(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(weekAgo),
				((TextView) list.getAdapter().getView(3, null, list).findViewById(R.id.chatmessagedate)).getText().toString());
		picture.delete();
	}

	@Test
	public void historyReadsOnAfterACutRecordAndShowsTheContactOfANewIntent() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A new folder for each run, named from nanoTime, keeps records from earlier runs out of
		// the list. The preference is written before login so the service uses this path.
		String path = "/CoWork/history-" + System.nanoTime() + "/";
		PreferenceManager.getDefaultSharedPreferences(AndroidHost.app()).edit()
				.putString("settings_chat_history_path", path).commit();
		AndroidHost.login("zhangsan", "zhangsan");
		// lisi's history ends in a record cut short, as a write stopped midway leaves it: the next
		// record runs into it.
		File dir = new File(Environment.getExternalStorageDirectory(), path);
		dir.mkdirs();
		// The record has no end, so the first message appended afterwards is run into it. That is
		// why only the second message, "二", shows below, as a single row.
		Files.write(new File(dir, LISI).toPath(), ("2024-05-06 10:00:00\2" + LISI + "/test\2半").getBytes("UTF-8"));
		XMPPConnection lisi = other("lisi");
		XMPPConnection wangwu = other("wangwu");
		// The two senders are interleaved, so both history files grow at the same time.
		for (String text : new String[] { "一", "二" }) {
			AndroidHost.sendChat(lisi, ZHANGSAN, text);
			AndroidHost.sendChat(wangwu, ZHANGSAN, "王" + text);
		}
		File wangwuFile = new File(dir, "wangwu@" + AndroidHost.DOMAIN);
		// wangwu's second message is the last one sent, so its presence in his file means all four
		// messages have been written.
		assertTrue(AndroidHost.idleUntil(() -> wangwuFile.exists()
				&& new String(Files.readAllBytes(wangwuFile.toPath()), "UTF-8").contains("王二"), 10000));
		ActivityController<CChatHistoryUI> screen = Robolectric.buildActivity(CChatHistoryUI.class,
				new Intent(AndroidHost.app(), CChatHistoryUI.class).setData(new Contact(LISI).toUri())).setup();
		assertTrue(waitForRow(screen.get(), R.id.chathistory_messages, "小李: 二"));
		assertEquals(1, rows(screen.get(), R.id.chathistory_messages).size());

		// The screen on top is handed wangwu (paused around it, as Android does): his two messages
		// replace lisi's. While they load, the list's rows stay what its list view was last told
		// (it lays them out on the next frame); the main thread runs only up to the load's start.
		ListView list = (ListView) screen.get().findViewById(R.id.chathistory_messages);
		// The dialog from the first load is captured here. The check below relies on the screen
		// reusing it for the next load.
		Dialog loading = ShadowDialog.getLatestDialog();
		// Pause, new intent, resume is the order in which Android hands a new intent to a resumed
		// activity.
		screen.pause().newIntent(new Intent(AndroidHost.app(), CChatHistoryUI.class)
				.setData(new Contact("wangwu@" + AndroidHost.DOMAIN).toUri())).resume();
		long end = System.currentTimeMillis() + 2000;
		// Main-thread tasks are run one at a time, for at most 2 seconds, until the dialog shows.
		// This keeps the load's later main-thread steps pending.
		while (!loading.isShowing() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertTrue(loading.isShowing());
		end = System.currentTimeMillis() + 2000;
		// This waits up to 2 seconds for the adapter count to drift from the count the list view
		// last laid out. The assertion then requires that it never did while the main thread was
		// held.
		while (list.getAdapter().getCount() == list.getCount() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(list.getCount(), list.getAdapter().getCount());
		// waitForRow idles the main thread again, which lets the load finish and replace lisi's
		// rows.
		assertTrue(waitForRow(screen.get(), R.id.chathistory_messages, "老王: 王二"));
		assertEquals("[老王: 王一, 老王: 王二]", rows(screen.get(), R.id.chathistory_messages).toString());
	}

	@Test
	public void chatListShowsTheOpenChatsAndOpensOne() throws Exception {
		AndroidHost.login("zhangsan", "zhangsan");
		// The message from wangwu opens a second chat in the service, next to the lisi chat opened
		// below.
		AndroidHost.sendChat(other("wangwu"), ZHANGSAN, "有空吗");
		CChat chat = open(CChat.class, new Contact(LISI), R.id.chat_messages, 0);
		final NotificationManager nm = (NotificationManager) AndroidHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(AndroidHost.idleUntil(() -> shadowOf(nm).size() == 1, 10000));

		shadowOf(chat).clickMenuItem(R.id.chat_menu_change_chat);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = dialog.getListView();
		assertEquals(2, items.getAdapter().getCount());
		// The order of the two dialog items is not fixed, so the index is chosen by its label.
		int pick = "王五".equals(items.getAdapter().getItem(0).toString()) ? 0 : 1;
		assertEquals("王五", items.getAdapter().getItem(pick).toString());
		shadowOf(dialog).clickOnItem(pick);
		Intent next = shadowOf(chat).getNextStartedActivity();
		assertEquals(CChat.class.getName(), next.getComponent().getClassName());
		// The started chat must target wangwu's bare JID.
		assertEquals("wangwu@" + AndroidHost.DOMAIN, new Contact(next.getData()).getJID());
	}

	@Test
	public void closedChatNotifiesAndCountsTheNextMessage() throws Exception {
		List<String> counts = chatCounts(AndroidHost.login("zhangsan", "zhangsan"));
		ActivityController<CChat> screen = Robolectric.buildActivity(CChat.class,
				new Intent(AndroidHost.app(), CChat.class).setData(new Contact(LISI).toUri())).setup();
		// Waiting for the 0 report means the screen has taken the chat as read before it is
		// closed.
		assertTrue(AndroidHost.idleUntil(() -> counts.contains("0"), 10000));
		shadowOf(screen.get()).clickMenuItem(R.id.chat_menu_close_chat);
		// The activity is taken through pause, stop and destroy, so no screen for the chat is
		// left.
		screen.pause().stop().destroy();

		AndroidHost.sendChat(other("lisi"), ZHANGSAN, "还在吗");
		final NotificationManager nm = (NotificationManager) AndroidHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(AndroidHost.idleUntil(() -> shadowOf(nm).size() == 1, 10000));
		// A count of 1 after close-chat shows that a closed chat is counted again.
		assertTrue(AndroidHost.idleUntil(() -> counts.contains("1"), 5000));
	}
}
