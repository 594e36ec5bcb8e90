/*
 * Checks the home tab CLiveBosUI shown inside CCoworkTabs after login: the module grid with names,
 * count badges and icons, the icon cache, the tabs, what clicking a module starts, and the
 * chat-list item. The class runs with the RealTabHost shadows, and the home activity is fetched
 * from the tabs' LocalActivityManager under the tag host. The helpers build a fresh adapter view
 * for a grid position on every call, so each read reflects the adapter's current data. mService
 * and mOther are disconnected after each test.
 */
package com.evvirio.cowork.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvirio.cowork.AndroidHost;
import com.evvirio.cowork.R;
import com.qualatec.project.beem.BeemApplication;
import com.qualatec.project.beem.BeemService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The home tab after login, against the stand-in's configuration (modules todo, mail, contacts,
 * news and the hidden report; tabs todo and contacts), and the app's own chat-list item.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class, RealTabHost.NoSandbox.class })
public class CLiveBosUITest {

	// Kept across openHome calls so that a second call reuses the same login.
	private BeemService mService;

	private CCoworkTabs mTabs;

	private XMPPConnection mOther;

	@After
	public void logout() throws Exception {
		if (mOther != null) {
			mOther.disconnect();
		}
		if (mService != null) {
			mService.getBind().disconnect();
		}
	}

	/** Logs in, opens the tabs and returns the home tab once its modules show. */
	private CLiveBosUI openHome(String user) throws Exception {
		// Logs in only on the first call, so a test can reopen the tabs within one session.
		if (mService == null) {
			mService = AndroidHost.login(user, user);
		}
		mTabs = Robolectric.buildActivity(CCoworkTabs.class).setup().get();
		final CLiveBosUI home = (CLiveBosUI) mTabs.getLocalActivityManager().getActivity("host");
		// Waits up to 15 s until the grid holds 5 cells, the count the first test lists.
		assertTrue(AndroidHost.idleUntil(() -> grid(home).getCount() == 5, 15000));
		return home;
	}

	private static GridView grid(CLiveBosUI home) {
		return (GridView) home.findViewById(R.id.c_livebos_Grid);
	}

	private static View item(CLiveBosUI home, int position) {
		// Passing null as the convert view makes the adapter build a new cell each time.
		return grid(home).getAdapter().getView(position, null, grid(home));
	}

	/** The count badge of a module, "" when it is hidden. */
	private static String num(CLiveBosUI home, int position) {
		TextView num = (TextView) item(home, position).findViewById(R.id.c_livebos_ItemNum);
		// A hidden badge reads as "", so modules without a count appear as their name followed by
		// a space.
		return num.getVisibility() == View.VISIBLE ? num.getText().toString() : "";
	}

	private static int iconColor(CLiveBosUI home, int position) {
		ImageView icon = (ImageView) item(home, position).findViewById(R.id.c_livebos_ItemImage);
		// Only one pixel is compared with one pixel of the source file, so icons of different
		// colours tell which file was used.
		return ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(1, 1);
	}

	private static int fileColor(String icon) {
		return BitmapFactory.decodeFile("stubs/server/files/" + icon).getPixel(0, 0);
	}

	private static View tabDot(int index) {
		// Constant.tabHost is the static tab host, read here to find a tab's dot view.
		return Constant.tabHost.getTabWidget().getChildTabViewAt(index).findViewById(R.id.c_livebos_tab_point);
	}

	@Test
	public void homeShowsVisibleModulesWithIconsCountsAndTabs() throws Exception {
		// The icon cache lives on external storage, which must be mounted, and the cached mail
		// icon is deleted so the first open has to download it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File cached = new File("/sdcard/CoWork/icon/mail.png");
		cached.delete();
		final CLiveBosUI home = openHome("zhangsan");
		// Counts arrive after the grid is filled, so the test waits for mail's badge of 5 before
		// reading every cell.
		assertTrue(AndroidHost.idleUntil(() -> "5".equals(num(home, 1)), 10000));
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < grid(home).getCount(); i++) {
			shown.add(((TextView) item(home, i).findViewById(R.id.c_livebos_ItemText)).getText() + " " + num(home, i));
		}
		assertEquals("[待办流程 2, 邮件 5, 通讯录 , 公司新闻 , 切换会话 ]", shown.toString());
		assertEquals(fileColor("mail.png"), iconColor(home, 1));
		assertTrue(cached.isFile());
		assertEquals(3, Constant.tabHost.getTabWidget().getChildCount());
		assertEquals("{contacts=2, host=0, todo=1}",
				new TreeMap<String, Integer>(((BeemApplication) home.getApplication()).mCoWorkTabItemID).toString());

		// The next start takes the icon from the cache, not from the server.
		Files.copy(new File("stubs/server/files/news.png").toPath(), cached.toPath(), StandardCopyOption.REPLACE_EXISTING);
		CLiveBosUI again = openHome("zhangsan");
		assertEquals(fileColor("news.png"), iconColor(again, 1));
		// The cached copy is removed so later runs start without it.
		cached.delete();
	}

	@Test
	public void plainConfigurationErrorLeavesTheConnectionWorking() throws Exception {
		mService = AndroidHost.login("lucy", "lucy");
		// the server has no plain configuration for lucy: its reply's query holds no mobile element
		assertNull(mService.getBind().getMobileConfig());
		// versionCode 1 is below the stand-in's 10: error code 2
		assertEquals("2", mService.getBind().checkVersionIQ());
	}

	@Test
	public void pushedCountChangesBadgeAndLightsTabDotUntilSelected() throws Exception {
		// The count is set on the server before login, so it arrives as soon as the home tab
		// shows.
		AndroidHost.stub("set-count", "user", "lisi", "module", "todo", "count", "1");
		final CLiveBosUI home = openHome("lisi");
		assertTrue(AndroidHost.idleUntil(() -> "1".equals(num(home, 0)), 10000));
		assertEquals(View.VISIBLE, tabDot(1).getVisibility());
		Constant.tabHost.setCurrentTab(1);
		assertEquals(View.GONE, tabDot(1).getVisibility());
		Constant.tabHost.setCurrentTab(0);

		AndroidHost.stub("set-count", "user", "lisi", "module", "todo", "count", "7");
		assertTrue(AndroidHost.idleUntil(() -> "7".equals(num(home, 0)), 10000));
		assertEquals(View.VISIBLE, tabDot(1).getVisibility());

		// A count message (type ending in 3 in hex) applies 5 s later.
		AndroidHost.stub("push-message", "user", "lisi", "id", "mail", "type", "19", "params", "9");
		assertTrue(AndroidHost.idleUntil(() -> "9".equals(num(home, 1)), 10000));
	}

	@Test
	public void clickingModuleOpensItsScreen() throws Exception {
		CLiveBosUI home = openHome("wangwu");
		// With a null view the click is dispatched by position alone; the id argument just repeats
		// the position.
		grid(home).performItemClick(null, 0, 0);
		Intent web = shadowOf(home).getNextStartedActivity();
		assertEquals(CLiveBosWebViewUI.class.getName(), web.getComponent().getClassName());
		assertEquals("待办流程 /touch/workflow/todo.jsp todo", web.getStringExtra("title") + " "
				+ web.getStringExtra("originalUrl") + " " + web.getStringExtra("id"));

		// The contacts module opens the app's own contacts screen and passes the icon name in an
		// extra.
		grid(home).performItemClick(null, 2, 2);
		Intent contacts = shadowOf(home).getNextStartedActivity();
		assertEquals(CDefaultContactsUI.class.getName(), contacts.getComponent().getClassName());
		assertEquals("contacts.png", contacts.getStringExtra("icon-name"));

		// The news module opens the PhoneGap web view with its relative address.
		grid(home).performItemClick(null, 3, 3);
		Intent phonegap = shadowOf(home).getNextStartedActivity();
		assertEquals(CLiveBosPhonegapWebViewUI.class.getName(), phonegap.getComponent().getClassName());
		assertEquals("/touch/news/index.html", phonegap.getStringExtra("originalUrl"));
	}

	@Test
	public void chatListItemShowsTheUnreadTotalAndListsTheOpenChats() throws Exception {
		final CLiveBosUI home = openHome("test");
		// zhangsan's two messages raise the badge of the chat item at position 4 to the total
		// unread count.
		mOther = AndroidHost.otherClient("zhangsan", "zhangsan", "test");
		AndroidHost.sendChat(mOther, "test@" + AndroidHost.DOMAIN, "在吗");
		assertTrue(AndroidHost.idleUntil(() -> "1".equals(num(home, 4)), 10000));
		AndroidHost.sendChat(mOther, "test@" + AndroidHost.DOMAIN, "开会了");
		assertTrue(AndroidHost.idleUntil(() -> "2".equals(num(home, 4)), 10000));

		// Clicking that item lists the open chats, which is one row for zhangsan despite the two
		// messages.
		grid(home).performItemClick(null, 4, 4);
		ListView chats = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals(1, chats.getAdapter().getCount());
		assertEquals("张三", chats.getAdapter().getItem(0).toString());
	}

	@Test
	public void chatListMenuSaysNoMoreChatsWithNoneOpen() throws Exception {
		openHome("test");
		// With no chat open, the chat-list menu item shows the no-more-chats message.
		shadowOf(mTabs).clickMenuItem(R.id.c_menu_chatlist);
		assertEquals(mTabs.getString(R.string.chat_no_more_chats),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
