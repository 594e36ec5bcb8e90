/*
 * Checks the app's roster features against a live XMPP server reached through AndroidHost: adding
 * a contact, presence status, the own vCard and avatar, and the contact search suggestions. Each
 * test logs the app's service in and keeps its IXmppFacade in mFacade. Some tests also open a
 * second plain Smack client in mOther to play the other party. The @After method disconnects both,
 * so every test must assign mFacade before anything can fail; otherwise logout throws on a null
 * facade. UI flows run real activities under Robolectric and read results from shadows, toasts and
 * the latest alert dialog, and server round trips are awaited with AndroidHost.idleUntil and a
 * timeout.
 */
package com.evvirio.cowork;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evvirio.cowork.search.ContactSearchResultUI;
import com.evvirio.cowork.ui.CAddContact;
import com.evvirio.cowork.ui.CChat;
import com.qualatec.project.beem.service.Contact;
import com.qualatec.project.beem.service.PresenceAdapter;
import com.qualatec.project.beem.service.XmppConnectionAdapter;
import com.qualatec.project.beem.service.aidl.IXmppFacade;
import com.qualatec.project.beem.utils.PresenceType;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collection;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 9: the roster, adding a contact, the roster search, status and the own card.
 */
@RunWith(RobolectricTestRunner.class)
public class RosterTest {

	/**
	 * Binder to the logged-in service, set by every test and disconnected in logout.
	 */
	private IXmppFacade mFacade;
	/**
	 * Null in tests that need no second party, which is why logout checks it before disconnecting.
	 */
	private XMPPConnection mOther;

	@After
	public void logout() throws Exception {
		mFacade.disconnect();
		if (mOther != null) {
			mOther.disconnect();
		}
	}

	/**
	 * Logs in as user on its own resource and drops contact from that roster if present; when the
	 * entry is missing it does nothing, so calling it again changes nothing.
	 */
	private static void unfriend(String user, String contact) throws Exception {
		XMPPConnection c = AndroidHost.otherClient(user, user, "clean");
		// The roster is keyed by bare JID, so the entry is looked up as contact@DOMAIN.
		RosterEntry entry = c.getRoster().getEntry(contact + "@" + AndroidHost.DOMAIN);
		if (entry != null) {
			c.getRoster().removeEntry(entry);
		}
		c.disconnect();
	}

	/** Searches in CAddContact and picks the first result's dialog button. */
	private static CAddContact search(String text, int button) {
		// setup() runs the whole create-to-visible lifecycle, and the idle after it lets the
		// service binding arrive before the search button is pressed.
		CAddContact ui = Robolectric.buildActivity(CAddContact.class).setup().get();
		AndroidHost.idle();
		((EditText) ui.findViewById(R.id.c_addcontact_find_editText)).setText(text);
		ui.findViewById(R.id.c_addcontact_find_button).performClick();
		ListView found = (ListView) ui.findViewById(R.id.c_addcontact_listView);
		// With no adapter or no rows nothing is clicked, so the caller can check the toast
		// instead; otherwise the first row raises a dialog and the given button is pressed on it.
		if (found.getAdapter() != null && found.getAdapter().getCount() > 0) {
			found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
			((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
			// Lets the button's work (roster add, activity start or finish) complete before the
			// caller asserts.
			AndroidHost.idle();
		}
		return ui;
	}

	@Test
	public void addContactFindsAddsAndSaysAlreadyThere() throws Exception {
		// Both directions are removed so the add below creates a fresh subscription and the final
		// search sees only the entry made here.
		unfriend("test", "wangwu");
		unfriend("wangwu", "test");
		// wangwu must be online on its own connection for its roster to receive the subscription
		// from test.
		mOther = AndroidHost.otherClient("wangwu", "wangwu", "other");
		mFacade = AndroidHost.login("test", "test").getBind();

		// An empty query finds nothing, so no dialog button is pressed and only the prompt toast
		// is left to check.
		search("", AlertDialog.BUTTON_POSITIVE);
		assertEquals("请输入要查找的帐号", ShadowToast.getTextOfLatestToast());

		// The neutral button does not add the contact; it starts an activity whose data URI parses
		// back to wangwu's JID.
		CAddContact ui = search("NGW", AlertDialog.BUTTON_NEUTRAL);
		ListView found = (ListView) ui.findViewById(R.id.c_addcontact_listView);
		assertEquals(1, found.getAdapter().getCount());
		assertEquals("王五", ((TextView) found.getAdapter().getView(0, null, found)
				.findViewById(R.id.c_addcontact_item_name_textView)).getText().toString());
		assertEquals("wangwu@localhost", new Contact(shadowOf(ui).getNextStartedActivity().getData()).getJID());

		// A character of the display name finds the same single contact, and the positive button
		// adds it, shows a toast and finishes the activity.
		ui = search("五", AlertDialog.BUTTON_POSITIVE);
		assertEquals("已添加联系人", ShadowToast.getTextOfLatestToast());
		assertTrue(ui.isFinishing());
		assertEquals("王五", mFacade.getRoster().getContact("wangwu@localhost").getName());
		// The subscription reaches wangwu through the server, so this waits up to 5 s for test to
		// appear in that roster.
		assertTrue(AndroidHost.idleUntil(() -> mOther.getRoster().getEntry("test@localhost") != null, 5000));

		// Searching for a contact already in the roster must show the refusal toast rather than
		// add it a second time.
		search("wangwu", AlertDialog.BUTTON_POSITIVE);
		assertEquals("该联系人已在联系人列表中", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchTappedBeforeTheServiceConnectsWaitsForIt() throws Exception {
		mFacade = AndroidHost.login("test", "test").getBind();
		// No visible() and no idle, so the service connection is still pending when the first
		// click happens.
		CAddContact ui = Robolectric.buildActivity(CAddContact.class).create().start().resume().get();
		((EditText) ui.findViewById(R.id.c_addcontact_find_editText)).setText("wangwu");
		ui.findViewById(R.id.c_addcontact_find_button).performClick();
		// The idle delivers the connection, and the search tapped earlier runs then; the collector
		// count is taken after it.
		AndroidHost.idle();
		int collectors = collectors(mFacade);
		// A second search with the connection present must give one row and leave the number of
		// registered packet collectors unchanged.
		ui.findViewById(R.id.c_addcontact_find_button).performClick();
		assertEquals(1, ((ListView) ui.findViewById(R.id.c_addcontact_listView)).getAdapter().getCount());
		assertEquals(collectors, collectors(mFacade));
	}

	/** The packet collectors the service's connection still holds. */
	static int collectors(IXmppFacade facade) throws Exception {
		// Smack keeps the collector list behind a non-public method, so it is reached by
		// reflection on the Smack connection that the service's XmppConnectionAdapter wraps.
		Method collectors = Connection.class.getDeclaredMethod("getPacketCollectors");
		collectors.setAccessible(true);
		return ((Collection<?>) collectors.invoke(((XmppConnectionAdapter) facade.createConnection()).getAdaptee())).size();
	}

	@Test
	public void rosterSearchByPinyinInitialsOpensTheChat() throws Exception {
		mFacade = AndroidHost.login("zhangsan", "zhangsan").getBind();
		String provider = "com.evvirio.cowork.search.ContactSearchProvider";
		// The suggestion index is filled asynchronously after login, so the first query is polled
		// until it returns anything.
		assertTrue(AndroidHost.idleUntil(() -> AndroidHost.suggest(provider, "ls").length() > 0, 5000));
		// Each suggestion row is name|group|JID ending in ';', and the initials ls match only
		// lisi.
		assertEquals("李四|同事|lisi@localhost;", AndroidHost.suggest(provider, "ls"));
		// a Latin name, by its start and whole, and picked
		assertEquals("Lucy|同事|lucy@localhost;", AndroidHost.suggest(provider, "lu"));
		assertEquals("Lucy|同事|lucy@localhost;", AndroidHost.suggest(provider, "Lucy"));
		// A VIEW intent whose data is a JID makes the result activity start the chat at once on
		// create, without showing a list.
		Activity lucy = Robolectric.buildActivity(ContactSearchResultUI.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("lucy@localhost"))).create().get();
		assertEquals("lucy@localhost", new Contact(shadowOf(lucy).getNextStartedActivity().getData()).getJID());

		// A SEARCH intent shows a result list instead, and clicking its row starts CChat for that
		// contact.
		Activity results = Robolectric.buildActivity(ContactSearchResultUI.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ls")).setup().get();
		ListView list = (ListView) results.findViewById(R.id.Search_Result_ListView);
		assertEquals(1, list.getAdapter().getCount());
		list.getAdapter().getView(0, null, list).performClick();
		Intent chat = shadowOf(results).getNextStartedActivity();
		assertEquals(CChat.class.getName(), chat.getComponent().getClassName());
		assertEquals("lisi@localhost", new Contact(chat.getData()).getJID());

		Activity picked = Robolectric.buildActivity(ContactSearchResultUI.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("lisi@localhost"))).create().get();
		assertEquals("lisi@localhost", new Contact(shadowOf(picked).getNextStartedActivity().getData()).getJID());
	}

	@Test
	public void statusChangesShowOnBothSides() throws Exception {
		// lisi is logged in separately so both directions of the presence exchange can be
		// observed.
		mOther = AndroidHost.otherClient("lisi", "lisi", "other");
		mFacade = AndroidHost.login("zhangsan", "zhangsan").getBind();
		mFacade.changeStatus(PresenceType.STATUS_AWAY, "开会");
		assertTrue(AndroidHost.idleUntil(() -> mOther.getRoster().getPresence("zhangsan@localhost").getMode()
				== Presence.Mode.away, 5000));
		assertEquals("开会", mOther.getRoster().getPresence("zhangsan@localhost").getStatus());

		// Priority 0 and mode dnd; the app's roster must map this to STATUS_DND on its side.
		mOther.sendPacket(new Presence(Presence.Type.available, "忙", 0, Presence.Mode.dnd));
		assertTrue(AndroidHost.idleUntil(() -> mFacade.getRoster().getPresence("lisi@localhost").getStatus()
				== PresenceType.STATUS_DND, 5000));
		// A JID that is not in the roster yields a presence reporting STATUS_OFFLINE, not a null
		// presence.
		assertEquals(PresenceType.STATUS_OFFLINE, mFacade.getRoster().getPresence("nobody@localhost").getStatus());
	}

	@Test
	public void savedNicknameAndPublishedPhotoComeBackOnAFreshLogin() throws Exception {
		mOther = AndroidHost.otherClient("zhangsan", "zhangsan", "other");
		mFacade = AndroidHost.login("test", "test").getBind();
		// The suffix (0 to 999 from the clock) makes a nickname from an earlier run unlikely to
		// satisfy the final check.
		String nickname = "测试" + System.currentTimeMillis() % 1000;
		Contact me = mFacade.getContact("test@localhost");
		me.getVCard().setNickName(nickname);
		mFacade.saveVCard(me);
		File photo = new File("stubs/server/files/todo.png");
		// The hex SHA-1 of the photo bytes is what the other side must see as test's avatar hash
		// once publishing succeeds.
		String hash = StringUtils.encodeHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(photo.toPath())));
		assertTrue(mFacade.publishAvatar(Uri.fromFile(photo)));
		assertTrue(AndroidHost.idleUntil(() -> hash.equals(new PresenceAdapter(mOther.getRoster()
				.getPresence("test@localhost")).getHash()), 5000));
		// After publishing is disabled, the hash seen in test's presence must go back to null.
		mFacade.disableAvatarPublishing();
		assertTrue(AndroidHost.idleUntil(() -> new PresenceAdapter(mOther.getRoster()
				.getPresence("test@localhost")).getHash() == null, 5000));
		mFacade.disconnect();

		// Removing the local vCard copy makes the next login fetch the vCard from the server, so
		// nickname and avatar bytes prove the server kept them.
		new File("/sdcard/CoWork/vcard/test.vcard").delete();
		mFacade = AndroidHost.login("test", "test").getBind();
		me = mFacade.getContact("test@localhost");
		assertEquals(nickname, me.getVCard().getNickName());
		assertArrayEquals(Files.readAllBytes(photo.toPath()), me.getVCard().getAvatar());
	}

	@Test
	public void rosterSearchTellsNamesakesApartKeepsRareCharactersAndOutlivesARelogin() throws Exception {
		// mOther is logged in as lucy too, so the two entries it adds land in the same roster the
		// app loads afterwards.
		mOther = AndroidHost.otherClient("lucy", "lucy", "other");
		// zhang3 gets the same display name as zhangsan, which makes two suggestions for one
		// query.
		mOther.getRoster().createEntry("zhang3@localhost", "张三", null);
		mOther.getRoster().createEntry("shime@localhost", "乄子", null);
		mFacade = AndroidHost.login("lucy", "lucy").getBind();
		String provider = "com.evvirio.cowork.search.ContactSearchProvider";
		// a character the pinyin library has no reading for
		assertTrue(AndroidHost.idleUntil(() -> AndroidHost.suggest(provider, "乄子").startsWith("乄子|"), 5000));
		// two contacts named alike: each suggestion picked opens its own contact
		assertTrue(AndroidHost.idleUntil(() -> AndroidHost.suggest(provider, "张三").split(";").length == 2, 5000));
		// A TreeSet sorts the JIDs, so the order in which rows come back does not matter to the
		// string comparison.
		java.util.Set<String> opened = new java.util.TreeSet<String>();
		for (String row : AndroidHost.suggest(provider, "张三").split(";")) {
			Activity picked = Robolectric.buildActivity(ContactSearchResultUI.class,
					new Intent(Intent.ACTION_VIEW, Uri.parse(row.substring(row.lastIndexOf('|') + 1)))).create().get();
			opened.add(new Contact(shadowOf(picked).getNextStartedActivity().getData()).getJID());
		}
		assertEquals("[zhang3@localhost, zhangsan@localhost]", opened.toString());

		// the result list shown stays usable when a relogin's index no longer holds a contact
		Activity results = Robolectric.buildActivity(ContactSearchResultUI.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "张三")).setup().get();
		// The entries are removed before the relogin so the new index holds only zhangsan, while
		// the list created above still shows both rows.
		mOther.getRoster().removeEntry(mOther.getRoster().getEntry("zhang3@localhost"));
		mOther.getRoster().removeEntry(mOther.getRoster().getEntry("shime@localhost"));
		mFacade.disconnect();
		mFacade = AndroidHost.login("lucy", "lucy").getBind();
		assertTrue(AndroidHost.idleUntil(() -> AndroidHost.suggest(provider, "张三").equals("张三|同事|zhangsan@localhost;"), 5000));
		ListView list = (ListView) results.findViewById(R.id.Search_Result_ListView);
		opened.clear();
		// Each row still opens its own JID, so the shown list keeps its contacts regardless of the
		// rebuilt index.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			list.getAdapter().getView(i, null, list).performClick();
			opened.add(new Contact(shadowOf(results).getNextStartedActivity().getData()).getJID());
		}
		assertEquals("[zhang3@localhost, zhangsan@localhost]", opened.toString());
	}
}
