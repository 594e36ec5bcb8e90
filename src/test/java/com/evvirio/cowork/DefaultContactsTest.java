package com.evvirio.cowork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvirio.cowork.ui.CDefaultContactsUI;
import com.qualatec.project.beem.BeemService;
import com.qualatec.project.beem.providers.AvatarProvider;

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
