/*
 * Tests group invitations end to end. A second Smack connection for zhangsan, opened through a
 * ChatTest instance, joins a conference room and sends wangwu a normal message that carries a
 * JoinGroupMsgExtension, while wangwu runs in the app's BeemService. The test finds the resulting
 * notification by the class its content intent opens, builds CGroupInviteUI from that saved intent
 * and presses its buttons. Answers are checked in the invitations the server recorded, and
 * membership in the room's occupant list. Accepted rooms are then used to check CChat rows, the
 * chat history screen and the reply that reaches the room.
 */
package com.evvirio.cowork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.evvirio.cowork.ui.CChat;
import com.evvirio.cowork.ui.CChatHistoryUI;
import com.evvirio.cowork.ui.CGroupInviteUI;
import com.evvirio.cowork.xmpp.packet.extension.JoinGroupMsgExtension;
import com.qualatec.project.beem.BeemService;
import com.qualatec.project.beem.service.Contact;
import com.qualatec.project.beem.service.aidl.IChatMUC;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Issue 10: a group invitation sent by another account (plain Smack client), the answers of
 * CGroupInviteUI, and the room's messages in CChat and its history.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

	/**
	 * The room every invitation points to, except the second one in
	 * eachInvitationOpensAndShowsItself.
	 */
	private static final String ROOM = "project@conference." + AndroidHost.DOMAIN;
	private static final String WANGWU = "wangwu@" + AndroidHost.DOMAIN;
	/**
	 * Used here only for its other() connections and its tearDown; it is not run as a test from
	 * this class.
	 */
	private final ChatTest mOthers = new ChatTest();
	private BeemService mService;
	private MultiUserChat mRoom;
	private XMPPConnection mZhangsan;
	/**
	 * The intent saved in the first invitation's notification, kept so later steps can reopen the
	 * screen with the same extras.
	 */
	private Intent mInvite;
	private final NotificationManager mNotifications = (NotificationManager) AndroidHost.app()
			.getSystemService(Context.NOTIFICATION_SERVICE);

	@After
	public void tearDown() {
		// Cleanup goes through mOthers, whose other() opened the zhangsan connection.
		mOthers.tearDown();
	}

	/** wangwu logs in; zhangsan, in the room, invites him; returns the screen the notification opens. */
	private CGroupInviteUI invite(String reason) throws Exception {
		// wangwu logs in first, so the app is online to receive the invitation sent below.
		mService = AndroidHost.login("wangwu", "wangwu");
		mZhangsan = mOthers.other("zhangsan");
		mRoom = new MultiUserChat(mZhangsan, ROOM);
		// A history limit of zero stanzas keeps zhangsan's join from replaying earlier room
		// messages, so nextMessage later sees only this test's traffic; join waits up to 5 s.
		DiscussionHistory none = new DiscussionHistory();
		none.setMaxStanzas(0);
		mRoom.join("zhangsan", null, none, 5000);
		sendInvitation(ROOM, "项目组", reason);

		assertTrue(AndroidHost.idleUntil(() -> invitation(ROOM) != null, 10000));
		Notification n = invitation(ROOM);
		assertEquals("项目组:" + reason, n.tickerText.toString());
		assertEquals("项目组群邀请", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The notification's PendingIntent is unwrapped to the Intent it would start, so the
		// screen is built with exactly those extras.
		mInvite = shadowOf(n.contentIntent).getSavedIntent();
		final CGroupInviteUI screen = Robolectric.buildActivity(CGroupInviteUI.class, mInvite).setup().get();
		// chatManager is set once the screen's service connection arrives; buttons are pressed
		// only after that, because aTapBeforeTheServiceConnectsLeavesTheScreenOpen shows that an
		// earlier tap does nothing.
		assertTrue(AndroidHost.idleUntil(() -> screen.chatManager != null, 5000));
		return screen;
	}

	/** zhangsan invites wangwu to a room (the body names the room, as each invitation's own text). */
	private void sendInvitation(String room, String desc, String reason) {
		JoinGroupMsgExtension ext = new JoinGroupMsgExtension();
		ext.setGroupId(room);
		ext.setGroupDesc(desc);
		ext.setUserId(WANGWU);
		ext.setInviter("zhangsan@" + AndroidHost.DOMAIN);
		ext.setInviterNickName("三哥");
		ext.setReason(reason);
		// The type is normal, not chat; invitationIsNoChatMessage checks that the app does not
		// count this as a chat message.
		Message msg = new Message(WANGWU, Message.Type.normal);
		// The body repeats the description (for example 项目组群邀请), so each invitation carries its
		// own text.
		msg.setBody(desc + "群邀请");
		msg.addExtension(ext);
		mZhangsan.sendPacket(msg);
	}

	/** The notifications whose intent opens the screen. */
	private List<Notification> notifications(Class<?> screen) {
		List<Notification> found = new ArrayList<Notification>();
		for (Notification n : shadowOf(mNotifications).getAllNotifications()) {
			// Matches on the class name the saved intent targets, so notifications for other
			// screens are skipped.
			if (shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName().equals(screen.getName())) {
				found.add(n);
			}
		}
		return found;
	}

	/** The notification of the invitation to a room. */
	private Notification invitation(String room) {
		for (Notification n : notifications(CGroupInviteUI.class)) {
			// Invitations to different rooms are told apart by the groupId extra, which must equal
			// the room JID set in the extension.
			if (room.equals(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("groupId"))) {
				return n;
			}
		}
		return null;
	}

	/** The answers the stand-in recorded with this reason, as "action user nickName". */
	private static String answers(String reason) throws Exception {
		// Reads the server's full state and keeps only the invitations array; each entry has
		// action, user, reason and, optionally, nickName.
		InputStream in = new URL("http://" + AndroidHost.HOST + ":" + AndroidHost.HTTP_PORT + "/stub/state").openStream();
		JSONArray all = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("invitations");
		in.close();
		StringBuilder found = new StringBuilder();
		for (int i = 0; i < all.length(); i++) {
			JSONObject a = all.getJSONObject(i);
			// Only entries with this exact reason count. Since reason() makes each one unique, at
			// most one is expected; several would be joined with no separator.
			if (reason.equals(a.optString("reason"))) {
				found.append(a.getString("action")).append(' ').append(a.getString("user")).append(' ')
						.append(a.optString("nickName"));
			}
		}
		return found.toString();
	}

	private boolean inRoom() {
		// Occupants are full room JIDs of the form room/nick, so wangwu is present when
		// ROOM/wangwu is listed.
		for (Iterator<String> it = mRoom.getOccupants(); it.hasNext();) {
			if (it.next().equals(ROOM + "/wangwu")) {
				return true;
			}
		}
		return false;
	}

	private Contact agree(String reason) throws Exception {
		CGroupInviteUI screen = invite(reason);
		assertEquals("[群]项目组邀请您加入！\n附加信息：" + reason,
				((TextView) screen.findViewById(R.id.c_group_invite_reason)).getText().toString());
		screen.findViewById(R.id.c_group_invite_agree_btn).performClick();
		// Once connected, a tap must close the screen at once; the join happens after that, so the
		// occupants are polled for up to 10 s.
		assertTrue(screen.isFinishing());
		assertTrue(AndroidHost.idleUntil(() -> inRoom(), 10000));
		// A joined room appears as a roster contact keyed by the room JID.
		return mService.getBind().getRoster().getContact(ROOM);
	}

	/** The stand-in keeps its answers: each invitation has its own reason. */
	private static String reason(String text) {
		// nanoTime makes each reason unique, so answers recorded by earlier tests or runs on the
		// same server cannot match.
		return text + System.nanoTime();
	}

	@Test
	public void agreeAnswersJoinsTheRoomAndPutsItUnderTheGroupsGroup() throws Exception {
		String reason = reason("一起做项目");
		Contact room = agree(reason);
		// A recorded answer reads action, user JID, nickname; an acceptance must be recorded with
		// wangwu's nickname 老王.
		assertEquals("accept " + WANGWU + " 老王", answers(reason));
		assertTrue(room.isMUC());
		assertEquals("[群]", room.getGroups().toString());
		assertEquals("项目组", room.getName());
		IChatMUC joined = mService.getBind().getChatManager().getMUCChat(room);
		assertTrue(joined != null);

		// A fresh intent with the same extras opens a second screen on the same invitation;
		// agreeing again must reuse the joined chat, which assertSame checks.
		Intent again = new Intent(AndroidHost.app(), CGroupInviteUI.class).putExtras(mInvite.getExtras());
		CGroupInviteUI screen = Robolectric.buildActivity(CGroupInviteUI.class, again).setup().get();
		assertTrue(AndroidHost.idleUntil(() -> screen.chatManager != null, 5000));
		screen.findViewById(R.id.c_group_invite_agree_btn).performClick();
		assertSame(joined, mService.getBind().getChatManager().getMUCChat(room));
	}

	@Test
	public void roomMessagesShowInTheRoomChatAndHistoryAndTheReplyReachesTheRoom() throws Exception {
		// Mounted external storage and a history folder unique to this run keep history from other
		// runs out of the three expected rows.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The history folder set in CSettings, which the history screen reads.
		PreferenceManager.getDefaultSharedPreferences(AndroidHost.app()).edit()
				.putString("settings_chat_history_path", "/CoWork/history-" + System.nanoTime() + "/").commit();
		Contact room = agree(reason("聊聊"));
		mRoom.sendMessage("大家好");
		CChat chat = ChatTest.open(CChat.class, room, R.id.chat_messages, 1);
		// Chat rows name the sender by the room nickname, here zhangsan.
		assertTrue(ChatTest.waitForRow(chat, R.id.chat_messages, "zhangsan: 大家好"));
		ChatTest.send(chat, "收到");
		Message got;
		// Skips room messages other than the reply, such as the greeting echoed back to zhangsan;
		// the loop stops with null when 5 s pass with no message.
		do {
			got = mRoom.nextMessage(5000);
		} while (got != null && !"收到".equals(got.getBody()));
		// The reply must come from wangwu's own nickname in the room.
		assertEquals(ROOM + "/wangwu", got.getFrom());
		assertTrue(ChatTest.waitForRow(chat, R.id.chat_messages, "wangwu: 收到"));

		// zhangsan, renamed in the room to a name no account has, so no card names him, sends a picture.
		File picture = new File("/mnt/sdcard/CoWork/picture/7407.jpg");
		picture.getParentFile().mkdirs();
		Files.copy(new File("stubs/server/files/photo-zhangsan.png").toPath(), picture.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		mRoom.changeNickname("张三");
		mRoom.sendMessage(":)07407jpg");
		assertTrue(ChatTest.waitForRow(chat, R.id.chat_messages, "张三: [picture]"));

		CChatHistoryUI history = ChatTest.open(CChatHistoryUI.class, room, R.id.chathistory_messages, 3);
		// History rows, unlike chat rows, name senders by their card nickname: zhangsan as 三哥 and
		// wangwu as 老王, while 张三, with no account, stays as it is.
		assertEquals("[三哥: 大家好, 老王: 收到, 张三: [picture]]", ChatTest.rows(history, R.id.chathistory_messages).toString());
		picture.delete();
	}

	@Test
	public void aTapBeforeTheServiceConnectsLeavesTheScreenOpen() throws Exception {
		invite(reason("马上"));
		// A second screen on the invitation, tapped before its service connection has come.
		CGroupInviteUI early = Robolectric.buildActivity(CGroupInviteUI.class, mInvite).create().start().resume().get();
		early.findViewById(R.id.c_group_invite_agree_btn).performClick();
		// The early tap is ignored: the screen stays open and can be tapped again once chatManager
		// is set.
		assertFalse(early.isFinishing());
		assertTrue(AndroidHost.idleUntil(() -> early.chatManager != null, 5000));
		early.findViewById(R.id.c_group_invite_agree_btn).performClick();
		assertTrue(early.isFinishing());
	}

	@Test
	public void invitationIsNoChatMessage() throws Exception {
		invite(reason("只是邀请"));
		Message hello = new Message(WANGWU, Message.Type.chat);
		hello.setBody("在吗");
		mZhangsan.sendPacket(hello);
		// The invitation came first: once this message is noticed, the invitation has been handled.
		assertTrue(AndroidHost.idleUntil(() -> notifications(CChat.class).size() == 1 && "在吗".equals(notifications(CChat.class)
				.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString()), 10000));
		// createChat gives zhangsan's chat, which must hold only the chat message and not the
		// invitation's body.
		List<com.qualatec.project.beem.service.Message> messages = mService.getBind().getChatManager()
				.createChat(new Contact("zhangsan@" + AndroidHost.DOMAIN), null).getMessages();
		assertEquals(1, messages.size());
		assertEquals("在吗", messages.get(0).getBody());
	}

	@Test
	public void eachInvitationOpensAndShowsItself() throws Exception {
		String first = reason("第一");
		invite(first);
		String second = reason("第二");
		String design = "design@conference." + AndroidHost.DOMAIN;
		sendInvitation(design, "设计组", second);
		assertTrue(AndroidHost.idleUntil(() -> invitation(design) != null, 10000));
		Intent secondIntent = shadowOf(invitation(design).contentIntent).getSavedIntent();
		// Each notification keeps its own reason extra, so the second invitation did not overwrite
		// the first.
		assertEquals(second, secondIntent.getStringExtra("reason"));
		assertEquals(first, shadowOf(invitation(ROOM).contentIntent).getSavedIntent().getStringExtra("reason"));

		// The screen, open on the first, is handed the second.
		ActivityController<CGroupInviteUI> screen = Robolectric.buildActivity(CGroupInviteUI.class, mInvite).setup();
		// newIntent hands the second invitation to the screen already open on the first; the shown
		// text must switch to the second room.
		screen.newIntent(secondIntent);
		assertEquals("[群]设计组邀请您加入！\n附加信息：" + second,
				((TextView) screen.get().findViewById(R.id.c_group_invite_reason)).getText().toString());
	}

	@Test
	public void refuseOnlySendsTheRefusal() throws Exception {
		String reason = reason("不去");
		CGroupInviteUI screen = invite(reason);
		screen.findViewById(R.id.c_group_invite_refuse_btn).performClick();
		assertTrue(screen.isFinishing());
		// The refusal is sent after the screen finishes, so the server is polled until an answer
		// is recorded.
		assertTrue(AndroidHost.idleUntil(() -> answers(reason).length() > 0, 5000));
		assertEquals("reject " + WANGWU + " 老王", answers(reason));
		// The true flag marks the contact as a room; no MUC chat may exist for it, and wangwu must
		// not be an occupant.
		assertNull(mService.getBind().getChatManager().getMUCChat(new Contact(ROOM, true)));
		assertFalse(inRoom());
	}

	@Test
	public void cancelSendsNothing() throws Exception {
		String reason = reason("再说");
		CGroupInviteUI screen = invite(reason);
		screen.findViewById(R.id.c_group_invite_cancle_btn).performClick();
		assertTrue(screen.isFinishing());
		// A vCard round trip: an answer sent before it would have been recorded by now.
		mService.getBind().getContact("lisi@" + AndroidHost.DOMAIN);
		assertEquals("", answers(reason));
		assertNull(mService.getBind().getChatManager().getMUCChat(new Contact(ROOM, true)));
	}
}
