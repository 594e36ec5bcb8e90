/*
 * Logs in as lisi and checks the company directory screen, its search provider and result screen,
 * the contact card, and the avatar cache against the data the server returns. open() logs in,
 * starts the directory activity and waits for the grouped list. pick chooses a banner group, row
 * finds a person's row in whichever list is visible, and buttons, photoOf and shown turn widgets
 * into strings or bitmaps for comparison. mFacade holds the binding from the latest login and
 * logout disconnects it after every test, so every test must log in first.
 */
package com.evvirio.cowork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvirio.cowork.search.DefaultContactSearchResultUI;
import com.evvirio.cowork.utils.Sharedutils;
import com.evvirio.cowork.ui.CChat;
import com.evvirio.cowork.ui.CContactInfoUI;
import com.evvirio.cowork.ui.CDefaultContactsUI;
import com.qualatec.project.beem.providers.AvatarProvider;
import com.qualatec.project.beem.service.Contact;
import com.qualatec.project.beem.service.aidl.IXmppFacade;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Issue 7: the company contacts, their search and the contact card, as lisi against the
 * stand-in's directory (data.lua).
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultContactsTest {

	/**
	 * This image file's bytes are the reference for zhangsan's photo, both as a bitmap and through
	 * its SHA-1 name in the avatar store.
	 */
	private static final String PHOTO = "stubs/server/files/photo-zhangsan.png";
	private IXmppFacade mFacade;
	private CDefaultContactsUI mUi;

	@After
	public void logout() throws Exception {
		mFacade.disconnect();
	}

	private void open() throws Exception {
		// The extra names the icon shown in the screen's title.
		mFacade = AndroidHost.login("lisi", "lisi").getBind();
		mUi = Robolectric.buildActivity(CDefaultContactsUI.class,
				new Intent().putExtra("icon-name", "contacts.png")).setup().get();
		final ExpandableListView groups = (ExpandableListView) mUi.findViewById(R.id.AllDefaultContactList);
		// The poll needs both an adapter and at least one group. On timeout it returns false and
		// the assertion fails.
		assertTrue(AndroidHost.idleUntil(() -> groups.getExpandableListAdapter() != null
				&& groups.getExpandableListAdapter().getGroupCount() > 0, 10000));
	}

	/** Picks a group in the banner. */
	private void pick(String group) {
		Gallery banner = (Gallery) mUi.findViewById(R.id.contactlist_banner);
		// The child index is used as the item position, which holds while the banner's first child
		// is item 0. Every child whose text matches is clicked.
		for (int i = 0; i < banner.getCount(); i++) {
			if (group.equals(text(banner.getChildAt(i)))) {
				banner.performItemClick(banner.getChildAt(i), i, i);
			}
		}
		AndroidHost.idle();
	}

	/** A person's row in the list shown. */
	private View row(String name) {
		// When the flat list is visible it is searched; otherwise the expandable list is searched.
		View list = mUi.findViewById(mUi.findViewById(R.id.defaultcontactlist).getVisibility() == View.VISIBLE
				? R.id.defaultcontactlist : R.id.AllDefaultContactList);
		ArrayList<View> found = new ArrayList<View>();
		list.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
		// The first view with matching text is taken, and its grandparent is treated as the row,
		// which depends on the row layout's nesting depth. If no view matches, get(0) throws.
		return (View) found.get(0).getParent().getParent();
	}

	@Test
	public void showsGroupsSubGroupsAndPeople() throws Exception {
		open();
		// Only the length of the stored value is checked: 40 characters once the directory has
		// loaded.
		assertEquals(40, PreferenceManager.getDefaultSharedPreferences(mUi).getString("default_contact", "").length());
		Gallery banner = (Gallery) mUi.findViewById(R.id.contactlist_banner);
		assertEquals(4, banner.getCount());
		assertEquals("全部联系人", text(banner.getChildAt(0)));
		assertNotNull(((ImageView) mUi.findViewById(R.id.c_contacts_imageView)).getDrawable());

		pick("研发中心");
		ExpandableListView groups = (ExpandableListView) mUi.findViewById(R.id.AllDefaultContactList);
		String headers = "";
		// Each group is expanded and its children counted, which builds strings such as "平台组[1]".
		for (int i = 0; i < groups.getExpandableListAdapter().getGroupCount(); i++) {
			groups.expandGroup(i);
			headers += groups.getExpandableListAdapter().getGroup(i) + "[" + groups.getExpandableListAdapter().getChildrenCount(i) + "]";
		}
		assertEquals("平台组[1]移动组[1]", headers);
		AndroidHost.idle();
		// The format is mobile|call visibility|sms visibility, where View.VISIBLE is 0 and
		// View.GONE is 8. "|8|8" therefore means no number and both buttons hidden.
		assertEquals("13800000001|0|0", buttons(row("张三")));
		assertEquals("|8|8", buttons(row("李四")));
		final Bitmap photo = avatar(PHOTO);
		// The photo arrives asynchronously, so the row is polled until it matches the stored
		// avatar.
		assertTrue(AndroidHost.idleUntil(() -> photoOf(row("张三")).sameAs(photo), 10000));
		assertFalse(photoOf(row("李四")).sameAs(photo));

		pick("市场部");
		assertEquals(View.VISIBLE, mUi.findViewById(R.id.defaultcontactlist).getVisibility());
		assertEquals("13800000003|0|0", buttons(row("王五")));
		assertEquals("13800000009|0|0", buttons(row("测试")));
	}

	@Test
	public void contactsComeBackWhenTheServiceConnectionReturns() throws Exception {
		open();
		pick("研发中心");
		ExpandableListView groups = (ExpandableListView) mUi.findViewById(R.id.AllDefaultContactList);
		groups.expandGroup(0);
		groups.expandGroup(1);
		final Bitmap photo = avatar(PHOTO);
		// This is the small default face shown for people who have no photo.
		final Bitmap none = BitmapFactory.decodeResource(mUi.getResources(), R.drawable.facedefaultsmall_m);
		assertTrue(AndroidHost.idleUntil(() -> photoOf(row("张三")).sameAs(photo) && photoOf(row("李四")).sameAs(none), 10000));
		// Android calls each connection to a service that is lost, and again when it is back
		List<ServiceConnection> bound = shadowOf(AndroidHost.app()).getBoundServiceConnections();
		// Every bound connection is told the service is gone, as Android would do.
		for (ServiceConnection c : bound) {
			c.onServiceDisconnected(AndroidHost.BEEM_SERVICE);
		}
		AndroidHost.idle();
		final Gallery banner = (Gallery) mUi.findViewById(R.id.contactlist_banner);
		// An empty banner shows that the screen cleared its groups on disconnect.
		assertEquals(0, banner.getCount());
		groups.collapseGroup(0);
		groups.collapseGroup(1);
		AndroidHost.idle();
		// Smack collectors are counted before reconnecting, so a request that leaves a collector
		// behind changes the number.
		int collectors = RosterTest.collectors(mFacade);
		for (ServiceConnection c : bound) {
			// The same binder is handed back, as if the service had returned.
			c.onServiceConnected(AndroidHost.BEEM_SERVICE, mFacade.asBinder());
		}
		assertTrue(AndroidHost.idleUntil(() -> banner.getCount() == 4, 10000));
		// the title icon was fetched again, and its request leaves no collector behind
		assertEquals(collectors, RosterTest.collectors(mFacade));
		pick("市场部");
		assertEquals("13800000003|0|0", buttons(row("王五")));
	}

	@Test
	public void photoGoneFromTheCacheShowsTheDefaultInChatAndRows() throws Exception {
		// The avatar store names both files after the photo's hex SHA-1; the second file has an
		// "_offline" suffix.
		String hash = StringUtils.encodeHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(Paths.get(PHOTO))));
		File[] files = { new File(AvatarProvider.AVATAR_DIR, hash), new File(AvatarProvider.AVATAR_DIR, hash + "_offline") };
		byte[][] kept = new byte[2][];
		// Android's handler for an uncaught exception ends the app
		final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
		Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions are recorded instead of ending the run. The finally block restores
		// the previous handler.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			mFacade = AndroidHost.login("lisi", "lisi").getBind();
			final CChat first = ChatTest.open(CChat.class, new Contact("zhangsan@localhost"), R.id.chat_messages, 0);
			// This waits until the card is cached under the account's local part, before the photo
			// files are removed.
			assertTrue(AndroidHost.idleUntil(() -> Sharedutils.loadVCard(first, "zhangsan") != null, 10000));
			// the system clears the app's cache: the photo goes, the cached card stays
			for (int i = 0; i < 2; i++) {
				kept[i] = Files.readAllBytes(files[i].toPath());
				files[i].delete();
			}
			// This second chat screen starts when the cached card exists but its photo files do
			// not.
			CChat chat = ChatTest.open(CChat.class, new Contact("zhangsan@localhost"), R.id.chat_messages, 0);
			final ImageView icon = (ImageView) chat.findViewById(R.id.chat_contact_icon);
			final Drawable shown = icon.getDrawable();
			// The poll waits up to 5 seconds for a crash or an icon change. Its result is ignored,
			// and the next assertion requires that nothing was recorded.
			AndroidHost.idleUntil(() -> !crashes.isEmpty() || icon.getDrawable() != shown, 5000);
			assertEquals("[]", crashes.toString());

			mUi = Robolectric.buildActivity(CDefaultContactsUI.class).setup().get();
			final ExpandableListView groups = (ExpandableListView) mUi.findViewById(R.id.AllDefaultContactList);
			assertTrue(AndroidHost.idleUntil(() -> groups.getExpandableListAdapter() != null
					&& groups.getExpandableListAdapter().getGroupCount() > 0, 10000));
			pick("研发中心");
			groups.expandGroup(0);
			groups.expandGroup(1);
			final Bitmap none = BitmapFactory.decodeResource(mUi.getResources(), R.drawable.facedefaultsmall_m);
			// A directory row whose photo is missing from the cache must show the default face.
			assertTrue(AndroidHost.idleUntil(() -> photoOf(row("张三")).sameAs(none), 10000));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(platform);
			// Only the files actually read are written back, so a failure before the read restores
			// nothing.
			for (int i = 0; i < 2; i++) {
				if (kept[i] != null) {
					Files.write(files[i].toPath(), kept[i]);
				}
			}
		}
	}

	@Test
	public void rowButtonsDialTextAndOpenTheCard() throws Exception {
		open();
		pick("市场部");
		View wangwu = row("王五");
		// The row's mobile button starts ACTION_CALL with a tel: URI, the SMS button starts
		// smsto:, and a click on the row opens the card.
		wangwu.findViewById(R.id.defaultcontact_btn_mobile).performClick();
		Intent call = shadowOf(mUi).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL + " tel:13800000003", call.getAction() + " " + call.getDataString());
		wangwu.findViewById(R.id.defaultcontact_btn_sms).performClick();
		assertEquals("smsto:13800000003", shadowOf(mUi).getNextStartedActivity().getDataString());
		wangwu.performClick();
		assertOpens(CContactInfoUI.class, "wangwu@localhost", mUi);
	}

	@Test
	public void searchFindsByPinyinInitialsAndByName() throws Exception {
		open();
		String provider = "com.evvirio.cowork.search.DefaultContactSearchProvider";
		// The first suggestion can take a moment, so the query is polled until the provider
		// answers at all. Every later answer is expected as "name|group path|jid;".
		assertTrue(AndroidHost.idleUntil(() -> AndroidHost.suggest(provider, "zs").length() > 0, 5000));
		assertEquals("张三|研发中心/移动组|zhangsan@localhost;", AndroidHost.suggest(provider, "zs"));
		assertEquals("张三|研发中心/移动组|zhangsan@localhost;", AndroidHost.suggest(provider, "张"));
		assertEquals("王五|市场部|wangwu@localhost;", AndroidHost.suggest(provider, "wangwu"));
		// a Latin name, by its start and whole, and picked
		assertEquals("Lucy|市场部|lucy@localhost;", AndroidHost.suggest(provider, "lu"));
		assertEquals("Lucy|市场部|lucy@localhost;", AndroidHost.suggest(provider, "Lucy"));
		assertOpens(CContactInfoUI.class, "lucy@localhost", Robolectric.buildActivity(
				DefaultContactSearchResultUI.class, new Intent(Intent.ACTION_VIEW, Uri.parse("lucy@localhost"))).create().get());

		Activity results = Robolectric.buildActivity(DefaultContactSearchResultUI.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ZS ")).setup().get();
		ListView list = (ListView) results.findViewById(R.id.Search_Result_ListView);
		assertEquals(1, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("张三", text(first.findViewById(android.R.id.text1)));
		first.performClick();
		// A search result row opens a chat, while an ACTION_VIEW intent on the result screen opens
		// the card.
		assertOpens(CChat.class, "zhangsan@localhost", results);

		assertOpens(CContactInfoUI.class, "zhangsan@localhost", Robolectric.buildActivity(
				DefaultContactSearchResultUI.class, new Intent(Intent.ACTION_VIEW, Uri.parse("zhangsan@localhost"))).create().get());
	}

	@Test
	public void cardShowsTheServersFieldsAndPhoto() throws Exception {
		mFacade = AndroidHost.login("lisi", "lisi").getBind();
		// The cached card file is deleted so the card must be fetched from the server.
		new File("/sdcard/CoWork/vcard/zhangsan.vcard").delete();
		Activity card = Robolectric.buildActivity(CContactInfoUI.class,
				new Intent().setData(new Contact("zhangsan@localhost").toUri())).setup().get();
		final ListView fields = (ListView) card.findViewById(R.id.viewuser_list);
		assertTrue(AndroidHost.idleUntil(() -> fields.getAdapter().getCount() > 0, 10000));
		// The fields appear in this order, and only the fields the card fills are listed.
		assertEquals("姓名=张三;昵称=三哥;手机=13800000001;职务=工程师;", shown(fields));
		assertEquals("三哥", text(card.findViewById(R.id.ViewUserNickName_TextView)));
		ImageView photo = (ImageView) card.findViewById(R.id.ViewUserSelfIcon_ImageView);
		assertTrue(((BitmapDrawable) photo.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeFile(PHOTO)));

		// Item 2 is the mobile field. The card dials with ACTION_DIAL, whereas the directory row
		// calls with ACTION_CALL.
		fields.getAdapter().getView(2, null, fields).findViewById(R.id.contactview_item_mobile).performClick();
		Intent dial = shadowOf(card).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL + " tel:13800000001", dial.getAction() + " " + dial.getDataString());
	}

	@Test
	public void cardRefreshShowsTheCardChangedOnTheServer() throws Exception {
		mFacade = AndroidHost.login("lisi", "lisi").getBind();
		Activity card = Robolectric.buildActivity(CContactInfoUI.class,
				new Intent().setData(new Contact("lucy@localhost").toUri())).setup().get();
		final ListView fields = (ListView) card.findViewById(R.id.viewuser_list);
		assertTrue(AndroidHost.idleUntil(() -> fields.getAdapter().getCount() > 0, 10000));
		// the app keeps the card it fetched
		card.findViewById(R.id.view_ref_button).performClick();
		assertTrue(AndroidHost.idleUntil(() -> Sharedutils.loadVCard(card, "lucy") != null, 10000));

		// A separate client saves a changed card as lucy. A nickname unique to this run means the
		// expected text cannot come from a card stored by an earlier run.
		XMPPConnection lucy = AndroidHost.otherClient("lucy", "lucy", "test");
		VCard changed = new VCard();
		changed.load(lucy);
		String nick = "露西" + System.nanoTime();
		changed.setNickName(nick);
		// The number saved with type CELL is the one the card must show under the mobile label.
		changed.setPhoneHome("CELL", "13800000010");
		changed.save(lucy);
		lucy.disconnect();
		card.findViewById(R.id.view_ref_button).performClick();
		// The refresh must fetch the changed card and not reuse the cached one. lucy's card shows
		// no job field.
		assertTrue(AndroidHost.idleUntil(() -> shown(fields).equals("姓名=Lucy;昵称=" + nick + ";手机=13800000010;"), 10000));
	}

	/** The card's fields as "label=text;". */
	private static String shown(ListView fields) {
		String shown = "";
		// Each field row is rebuilt with a null convertView and appended as "label=text;".
		for (int i = 0; i < fields.getAdapter().getCount(); i++) {
			View item = fields.getAdapter().getView(i, null, fields);
			shown += text(item.findViewById(R.id.contactview_item_label)) + "=" + text(item.findViewById(R.id.contactview_item_text)) + ";";
		}
		return shown;
	}

	private static void assertOpens(Class<?> screen, String jid, Activity from) {
		Intent started = shadowOf(from).getNextStartedActivity();
		// The class and JID are compared as one string, so a failure shows both parts.
		// getNextStartedActivity consumes the intent, so each call checks the next start.
		assertEquals(screen.getName() + " " + jid, started.getComponent().getClassName() + " " + new Contact(started.getData()).getJID());
	}

	/** Mobile and the visibility of the call and SMS buttons of a row. */
	private static String buttons(View row) {
		return text(row.findViewById(R.id.defaultcontact_item_mobile)) + "|" + row.findViewById(R.id.defaultcontact_btn_mobile).getVisibility()
				+ "|" + row.findViewById(R.id.defaultcontact_btn_sms).getVisibility();
	}

	private static Bitmap photoOf(View row) {
		return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.defaultcontact_item_ContactIcon)).getDrawable()).getBitmap();
	}

	/** The avatar stored for a vCard photo, as AvatarProvider serves it under the photo's SHA-1. */
	private static Bitmap avatar(String photoFile) throws Exception {
		// AvatarProvider serves the avatar under the hex SHA-1 of the photo's bytes.
		String hash = StringUtils.encodeHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(Paths.get(photoFile))));
		// try-with-resources closes the provider's stream even when decoding fails.
		try (InputStream in = AndroidHost.app().getContentResolver().openInputStream(
				AvatarProvider.CONTENT_URI.buildUpon().appendPath(hash).build())) {
			return ((BitmapDrawable) Drawable.createFromStream(in, hash)).getBitmap();
		}
	}

	private static String text(View view) {
		// Throws ClassCastException if the view is not a TextView.
		return ((TextView) view).getText().toString();
	}
}
