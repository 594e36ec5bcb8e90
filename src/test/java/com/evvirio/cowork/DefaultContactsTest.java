package com.evvirio.cowork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvirio.cowork.search.DefaultContactSearchResultUI;
import com.evvirio.cowork.ui.CChat;
import com.evvirio.cowork.ui.CContactInfoUI;
import com.evvirio.cowork.ui.CDefaultContactsUI;
import com.qualatec.project.beem.BeemService;
import com.qualatec.project.beem.providers.AvatarProvider;
import com.qualatec.project.beem.service.Contact;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.jivesoftware.smack.util.StringUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Issue 7: the company contacts module against the stand-in's directory (data.lua).
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultContactsTest {

	private BeemService mService;
	private CDefaultContactsUI mUi;

	@After
	public void logout() throws Exception {
		mService.getBind().disconnect();
	}

	private CDefaultContactsUI open() throws Exception {
		mService = AndroidHost.login("lisi", "lisi");
		mUi = Robolectric.buildActivity(CDefaultContactsUI.class,
				new Intent().putExtra("icon-name", "contacts.png")).setup().get();
		final ExpandableListView groups = (ExpandableListView) mUi.findViewById(R.id.AllDefaultContactList);
		assertTrue(AndroidHost.idleUntil(() -> groups.getExpandableListAdapter() != null
				&& groups.getExpandableListAdapter().getGroupCount() > 0, 10000));
		return mUi;
	}

	private void pick(String group) {
		Gallery banner = (Gallery) mUi.findViewById(R.id.contactlist_banner);
		for (int i = 0; i < banner.getCount(); i++) {
			if (group.equals(((TextView) banner.getChildAt(i)).getText().toString())) {
				banner.performItemClick(banner.getChildAt(i), i, i);
			}
		}
		AndroidHost.idle();
	}

	/** The row of a person in the shown list. */
	private View row(String name) {
		View list = mUi.findViewById(mUi.findViewById(R.id.defaultcontactlist).getVisibility() == View.VISIBLE
				? R.id.defaultcontactlist : R.id.AllDefaultContactList);
		ArrayList<View> found = new ArrayList<View>();
		list.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
		return (View) found.get(0).getParent().getParent();
	}

	@Test
	public void showsGroupsSubGroupsAndPeople() throws Exception {
		open();
		Gallery banner = (Gallery) mUi.findViewById(R.id.contactlist_banner);
		assertEquals(4, banner.getCount());
		assertEquals("全部联系人", ((TextView) banner.getChildAt(0)).getText().toString());
		assertNotNull(((ImageView) mUi.findViewById(R.id.c_contacts_imageView)).getDrawable());

		pick("研发中心");
		ExpandableListView groups = (ExpandableListView) mUi.findViewById(R.id.AllDefaultContactList);
		assertEquals(View.VISIBLE, groups.getVisibility());
		assertEquals(2, groups.getExpandableListAdapter().getGroupCount());
		String headers = "";
		for (int i = 0; i < 2; i++) {
			groups.expandGroup(i);
			headers += groups.getExpandableListAdapter().getGroup(i) + "[" + groups.getExpandableListAdapter().getChildrenCount(i) + "]";
		}
		assertEquals("平台组[1]移动组[1]", headers);
		AndroidHost.idle();
		View zhangsan = row("张三");
		assertEquals("13800000001", text(zhangsan, R.id.defaultcontact_item_mobile));
		assertEquals(View.VISIBLE, zhangsan.findViewById(R.id.defaultcontact_btn_mobile).getVisibility());
		assertEquals(View.VISIBLE, zhangsan.findViewById(R.id.defaultcontact_btn_sms).getVisibility());
		View lisi = row("李四");
		assertEquals("", text(lisi, R.id.defaultcontact_item_mobile));
		assertEquals(View.GONE, lisi.findViewById(R.id.defaultcontact_btn_mobile).getVisibility());
		assertEquals(View.GONE, lisi.findViewById(R.id.defaultcontact_btn_sms).getVisibility());
		final Bitmap photo = avatar("stubs/server/files/photo-zhangsan.png");
		assertTrue(AndroidHost.idleUntil(() -> photoOf(row("张三")).sameAs(photo), 10000));
		assertTrue(!photoOf(lisi).sameAs(photo));

		pick("市场部");
		ListView people = (ListView) mUi.findViewById(R.id.defaultcontactlist);
		assertEquals(View.VISIBLE, people.getVisibility());
		assertEquals(2, people.getAdapter().getCount());
		assertEquals("13800000003", text(row("王五"), R.id.defaultcontact_item_mobile));
	}

	@Test
	public void rowButtonsCallTextAndOpenTheCard() throws Exception {
		open();
		pick("市场部");
		View wangwu = row("王五");
		wangwu.findViewById(R.id.defaultcontact_btn_mobile).performClick();
		Intent call = shadowOf(mUi).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000003", call.getDataString());
		wangwu.findViewById(R.id.defaultcontact_btn_sms).performClick();
		assertEquals("smsto:13800000003", shadowOf(mUi).getNextStartedActivity().getDataString());
		wangwu.performClick();
		Intent card = shadowOf(mUi).getNextStartedActivity();
		assertEquals(CContactInfoUI.class.getName(), card.getComponent().getClassName());
		assertEquals("wangwu@localhost", new Contact(card.getData()).getJID());
	}

	/** What the search box suggests for a query (SearchManager asks the provider this way). */
	private static String suggest(String query) {
		Cursor c = AndroidHost.app().getContentResolver().query(Uri.parse("content://"
				+ "com.evvirio.cowork.search.DefaultContactSearchProvider/search_suggest_query/" + query), null, null, null, null);
		String rows = "";
		while (c.moveToNext()) {
			rows += c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4) + ";";
		}
		c.close();
		return rows;
	}

	@Test
	public void searchFindsByPinyinInitialsAndByName() throws Exception {
		open();
		assertTrue(AndroidHost.idleUntil(() -> suggest("zs").length() > 0, 5000));
		assertEquals("张三|研发中心/移动组|张三;", suggest("zs"));
		assertEquals("张三|研发中心/移动组|张三;", suggest("张"));
		assertEquals("王五|市场部|王五;", suggest("wangwu"));

		// the search button's query lists the matches; a tap opens the chat
		Activity results = Robolectric.buildActivity(DefaultContactSearchResultUI.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ZS ")).setup().get();
		ListView list = (ListView) results.findViewById(R.id.Search_Result_ListView);
		assertEquals(1, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("张三", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
		first.performClick();
		Intent chat = shadowOf(results).getNextStartedActivity();
		assertEquals(CChat.class.getName(), chat.getComponent().getClassName());
		assertEquals("zhangsan@localhost", new Contact(chat.getData()).getJID());

		// a picked suggestion (its intent data) opens the contact card
		Activity view = Robolectric.buildActivity(DefaultContactSearchResultUI.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("张三"))).create().get();
		Intent card = shadowOf(view).getNextStartedActivity();
		assertEquals(CContactInfoUI.class.getName(), card.getComponent().getClassName());
		assertEquals("zhangsan@localhost", new Contact(card.getData()).getJID());
	}

	@Test
	public void cardShowsTheServersFieldsAndPhotoAndDials() throws Exception {
		mService = AndroidHost.login("lisi", "lisi");
		new File("/sdcard/CoWork/vcard/zhangsan.vcard").delete();
		Activity card = Robolectric.buildActivity(CContactInfoUI.class,
				new Intent().setData(new Contact("zhangsan@localhost").toUri())).setup().get();
		final ListView fields = (ListView) card.findViewById(R.id.viewuser_list);
		assertTrue(AndroidHost.idleUntil(() -> fields.getAdapter().getCount() > 0, 10000));
		String shown = "";
		for (int i = 0; i < fields.getAdapter().getCount(); i++) {
			View item = fields.getAdapter().getView(i, null, fields);
			shown += ((TextView) item.findViewById(R.id.contactview_item_label)).getText() + "="
					+ ((TextView) item.findViewById(R.id.contactview_item_text)).getText() + ";";
		}
		assertEquals("姓名=张三;昵称=三哥;手机=13800000001;职务=工程师;", shown);
		assertEquals("三哥", ((TextView) card.findViewById(R.id.ViewUserNickName_TextView)).getText().toString());
		Bitmap photo = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.ViewUserSelfIcon_ImageView)).getDrawable()).getBitmap();
		assertTrue(photo.sameAs(BitmapFactory.decodeFile("stubs/server/files/photo-zhangsan.png")));

		fields.getAdapter().getView(2, null, fields).findViewById(R.id.contactview_item_mobile).performClick();
		Intent dial = shadowOf(card).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800000001", dial.getDataString());
	}

	private static Bitmap photoOf(View row) {
		return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.defaultcontact_item_ContactIcon)).getDrawable()).getBitmap();
	}

	/** The avatar the app stores for a vCard photo, as AvatarProvider serves it (by its SHA-1). */
	static Bitmap avatar(String photoFile) throws Exception {
		String hash = StringUtils.encodeHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(Paths.get(photoFile))));
		InputStream in = AndroidHost.app().getContentResolver().openInputStream(
				AvatarProvider.CONTENT_URI.buildUpon().appendPath(hash).build());
		try {
			return ((BitmapDrawable) Drawable.createFromStream(in, hash)).getBitmap();
		} finally {
			in.close();
		}
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
