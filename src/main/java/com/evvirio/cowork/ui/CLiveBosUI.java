/*
 * The service is bound through the application context in onCreate; on connection the count
 * listener is registered and LoadConfigTask runs once. The task's first progress call installs the
 * module list, with mChatList last, and adds the tabs. Later progress calls swap in icons, and at
 * the end each module's count is requested. Counts come back through mModuleNumListener, are
 * posted to mHandler and land in updateNum, which updates mNums, the grid and the tab dots. A grid
 * click opens the chat list for mChatList, or otherwise the module's screen from getModuleIntent.
 */
package com.evvirio.cowork.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvirio.cowork.R;
import com.evvirio.cowork.iq.MobileConfigBeen;
import com.evvirio.cowork.iq.MobileModulesBeen;
import com.evvirio.cowork.utils.Sharedutils;
import com.qualatec.project.beem.BeemApplication;
import com.qualatec.project.beem.service.aidl.IModuleNumUpdateListener;
import com.qualatec.project.beem.service.aidl.IXmppFacade;
import com.qualatec.project.beem.ui.dialogs.builders.ChatList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Home tab ("host") of CCoworkTabs: the grid of the configuration's visible modules with their
 * icons and counts, then the open chats with the unread chat total, and one more tab for each
 * tab id of the configuration. It is bound to the service and listens for counts from onCreate
 * to onDestroy, so counts also light the dots of the other tabs while they are shown.
 */
public class CLiveBosUI extends Activity {

	private static final String TAG = "CLiveBosUI";

	/** Customer-build switch (信达期货) read by the web views; nothing sets it. */
	public static boolean isXinDaQiHuo;

	private static final Intent SERVICE_INTENT = new Intent();

	static {
		SERVICE_INTENT.setComponent(new ComponentName("com.evvirio.cowork",
				"com.qualatec.project.beem.BeemService"));
	}

	private final ServiceConnection mServConn = new BeemServiceConnection();

	private IXmppFacade mXmppFacade;

	private boolean mBinded;

	/**
	 * An AsyncTask can be executed once only, so this single instance also keeps the configuration
	 * from loading twice across reconnections.
	 */
	private final LoadConfigTask mLoadConfigTask = new LoadConfigTask();

	/**
	 * Created with the activity on the UI thread, so the Runnables it receives run there.
	 */
	private final Handler mHandler = new Handler();

	/** Visible modules of the configuration, in grid order. */
	private List<MobileModulesBeen> mModules = new ArrayList<MobileModulesBeen>();

	/** Module id to icon, filled off the UI thread. */
	private final Map<String, Bitmap> mIcons = new ConcurrentHashMap<String, Bitmap>();

	/** Module id to count, touched on the UI thread only. */
	private final Map<String, String> mNums = new HashMap<String, String>();

	private final ModuleAdapter mAdapter = new ModuleAdapter();

	/** The app's own item after the modules: the open chats, with the unread chat total. */
	private final MobileModulesBeen mChatList = new MobileModulesBeen();

	/** Counts arrive on a binder, Smack or timer thread and are handed to the UI thread. */
	private final IModuleNumUpdateListener mModuleNumListener = new IModuleNumUpdateListener.Stub() {
		@Override
		public void updateWithNewNum(final String id, final String num) throws RemoteException {
			mHandler.post(new Runnable() {
				public void run() {
					updateNum(id, num);
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		setContentView(R.layout.c_livebos);
		GridView grid = (GridView) findViewById(R.id.c_livebos_Grid);
		grid.setAdapter(mAdapter);
		// "chatlist" is also the id under which the unread total arrives, so updateNum's badge
		// lands on this item.
		mChatList.setId("chatlist");
		mChatList.setDescribe(getString(R.string.chat_menu_change_chat));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A reference comparison, so only this object opens the chat list, whatever ids
				// the modules carry.
				if (mModules.get(position) == mChatList) {
					showChatList();
					return;
				}
				startActivity(getModuleIntent(CLiveBosUI.this, mModules.get(position)));
			}
		});
		// Bound through the application context, as the other tab contents do.
		mBinded = getApplicationContext().bindService(SERVICE_INTENT, mServConn, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A cancelled task stops at its next isCancelled check and skips onPostExecute, so no
		// toast appears after destroy.
		mLoadConfigTask.cancel(true);
		if (mXmppFacade != null) {
			try {
				// Removed before the facade is dropped, so the service stops sending counts to
				// this activity.
				mXmppFacade.removeModuleNumUpdateListener(mModuleNumListener);
			} catch (RemoteException e) {
				Log.e(TAG, "removeModuleNumUpdateListener", e);
			}
			mXmppFacade = null;
		}
		if (mBinded) {
			getApplicationContext().unbindService(mServConn);
			mBinded = false;
		}
	}

	/**
	 * The screen a module opens, from its url: "contacts:..." opens the company contacts,
	 * "phonegap:<url>" the Cordova web view at <url>, any other url the web view.
	 */
	public static Intent getModuleIntent(Context context, MobileModulesBeen module) {
		// A null url becomes "", which matches neither prefix and opens the web view with an empty
		// originalUrl.
		String url = module.getUrl() == null ? "" : module.getUrl();
		Intent intent;
		if (url.startsWith("contacts:")) {
			intent = new Intent(context, CDefaultContactsUI.class);
			intent.putExtra("icon-name", module.getIcon());
			// The rest of a contacts url is not passed on; only the icon name is.
			return intent;
		}
		if (url.startsWith("phonegap:")) {
			intent = new Intent(context, CLiveBosPhonegapWebViewUI.class);
			// The prefix is cut off: "phonegap:index.html" passes "index.html" as originalUrl.
			url = url.substring("phonegap:".length());
		} else {
			intent = new Intent(context, CLiveBosWebViewUI.class);
		}
		intent.putExtra("title", module.getDescribe());
		intent.putExtra("originalUrl", url);
		intent.putExtra("id", module.getId());
		return intent;
	}

	/** Lists the open chats, as the tabs' menu item does. */
	private void showChatList() {
		try {
			new ChatList(this, mXmppFacade.getChatManager().getOpenedChatList()).create().show();
		} catch (RemoteException e) {
			Log.e(TAG, "getOpenedChatList", e);
		}
	}

	/**
	 * Sets the badge of module id ("chatlist" is the unread chat total, shown on the chat-list item)
	 * and, for a count on a tab that is not shown, that tab's dot.
	 */
	private void updateNum(String id, String num) {
		Log.i(TAG, "updateWithNewNum " + id + "=" + num);
		// Stored even when it is zero, so a later "0" hides the badge on the next getView.
		mNums.put(id, num);
		mAdapter.notifyDataSetChanged();
		View tabView = getTabView(id);
		// A non-null tabView means the map holds id, so the Integer compared with the current tab
		// is never null. The dot is only ever shown here, never hidden.
		if (tabView != null && isPositive(num)
				&& Constant.tabHost.getCurrentTab() != ((BeemApplication) getApplication()).mCoWorkTabItemID.get(id)) {
			tabView.findViewById(R.id.c_livebos_tab_point).setVisibility(View.VISIBLE);
		}
	}

	private static boolean isPositive(String num) {
		// Trimmed before the checks: "3" and " 3 " count, while null, "", "  " and "0" do not.
		return num != null && !"".equals(num.trim()) && !"0".equals(num.trim());
	}

	/** The indicator view of the tab recorded for id, or null. */
	private View getTabView(String id) {
		// Filled by addTabs with the index of each module tab.
		Integer index = ((BeemApplication) getApplication()).mCoWorkTabItemID.get(id);
		if (index == null || Constant.tabHost == null) {
			return null;
		}
		return Constant.tabHost.getTabWidget().getChildTabViewAt(index);
	}

	/**
	 * Ids here are non-null, because the task keeps only modules with an id and mChatList gets
	 * "chatlist" in onCreate.
	 */
	private MobileModulesBeen findModule(String id) {
		for (MobileModulesBeen module : mModules) {
			if (module.getId().equals(id)) {
				return module;
			}
		}
		return null;
	}

	/** Adds a tab for each tab id of the configuration that names a visible module. */
	private void addTabs(List<String> tabs) {
		// Without tab ids, or before a tab host is set, no tabs are added.
		if (tabs == null || Constant.tabHost == null) {
			return;
		}
		LayoutInflater inflater = getLayoutInflater();
		for (String id : tabs) {
			// Tab ids that name no visible module are skipped.
			MobileModulesBeen module = id == null ? null : findModule(id);
			if (module == null) {
				continue;
			}
			View view = inflater.inflate(R.layout.c_livebos_tab, null);
			// addTabs runs from the first progress call, before any icon has loaded, so this is
			// usually the default; onProgressUpdate swaps the icon in later.
			view.findViewById(R.id.c_livebos_TabImage).setBackgroundDrawable(getIcon(id));
			TextView tabText = (TextView) view.findViewById(R.id.c_livebos_TabText);
			tabText.setText(module.getDescribe());
			// If the colour fails to load, the error is ignored and the label keeps its default
			// colour.
			try {
				// The same label colours as the home tab.
				tabText.setTextColor(ColorStateList.createFromXml(getResources(),
						getResources().getXml(R.color.c_tab_font_selector)));
			} catch (Exception e) {
			}
			// The dot starts hidden; updateNum shows it.
			view.findViewById(R.id.c_livebos_tab_point).setVisibility(View.GONE);
			// Read before addTab, so it is the index the new tab gets, e.g. 1 when only the home
			// tab exists.
			int index = Constant.tabHost.getTabWidget().getChildCount();
			Constant.tabHost.addTab(Constant.tabHost.newTabSpec(id).setIndicator(view)
					.setContent(getModuleIntent(this, module)));
			((BeemApplication) getApplication()).mCoWorkTabItemID.put(id, index);
			Log.i(TAG, "addTab " + id + " at " + index);
		}
		// The tab widget is resized only when the parent is CCoworkTabs.
		if (getParent() instanceof CCoworkTabs) {
			((CCoworkTabs) getParent()).setTabWidgetSize();
		}
	}

	private Drawable getIcon(String id) {
		// Icons are written from the task's thread, hence the concurrent map; a module without an
		// icon gets the default drawable.
		Bitmap icon = mIcons.get(id);
		if (icon != null) {
			return new BitmapDrawable(getResources(), icon);
		}
		return getResources().getDrawable(R.drawable.c_livebos_default);
	}

	private class BeemServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName name, IBinder service) {
			mXmppFacade = IXmppFacade.Stub.asInterface(service);
			try {
				// Registered before the load, so the counts that getLivebosNum requests reach it.
				mXmppFacade.addModuleNumUpdateListener(mModuleNumListener);
			} catch (RemoteException e) {
				Log.e(TAG, "addModuleNumUpdateListener", e);
			}
			// Loads once, so the tabs are added once.
			if (mLoadConfigTask.getStatus() == AsyncTask.Status.PENDING) {
				mLoadConfigTask.execute(mXmppFacade);
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			mXmppFacade = null;
		}
	}

	/**
	 * Loads the configuration, shows it (progress without value), then each module's icon
	 * (progress with its id), then asks each module's count, which comes to the listener.
	 */
	private class LoadConfigTask extends AsyncTask<IXmppFacade, String, MobileConfigBeen> {

		/**
		 * Written only in doInBackground, before the first publishProgress; onProgressUpdate
		 * copies it rather than sharing it.
		 */
		private final List<MobileModulesBeen> mLoaded = new ArrayList<MobileModulesBeen>();

		private List<String> mTabs;

		@Override
		protected MobileConfigBeen doInBackground(IXmppFacade... params) {
			IXmppFacade facade = params[0];
			MobileConfigBeen config = null;
			try {
				// Falls back to getMobileConfig when the extended call returns null; if the
				// extended call throws, the fallback is skipped and config stays null.
				config = facade.getMobileConfigEx();
				if (config == null) {
					config = facade.getMobileConfig();
				}
			} catch (RemoteException e) {
				Log.e(TAG, "getMobileConfig", e);
			}
			if (config == null) {
				return null;
			}
			if (config.getModules() != null) {
				for (MobileModulesBeen module : config.getModules()) {
					// A module is kept only if it has an id and its visibility is exactly "true";
					// "TRUE" or null leaves it out.
					if (module.getId() != null && "true".equals(module.getVisibility())) {
						mLoaded.add(module);
					}
				}
			}
			mTabs = config.getTabs();
			// A progress call without ids signals that the list and the tabs can be shown.
			publishProgress();
			for (MobileModulesBeen module : mLoaded) {
				if (isCancelled()) {
					return config;
				}
				String iconName = module.getIcon();
				if (iconName == null || "".equals(iconName)) {
					continue;
				}
				// Modules without an icon name keep the default icon; a progress call follows each
				// icon that loads.
				Bitmap icon = Sharedutils.loadIcon(CLiveBosUI.this, facade, iconName);
				if (icon != null) {
					mIcons.put(module.getId(), icon);
					publishProgress(module.getId());
				}
			}
			for (MobileModulesBeen module : mLoaded) {
				if (isCancelled()) {
					return config;
				}
				try {
					// No count is returned here; it arrives later through mModuleNumListener.
					facade.getLivebosNum(module.getId());
				} catch (RemoteException e) {
					Log.e(TAG, "getLivebosNum", e);
				}
			}
			return config;
		}

		@Override
		protected void onProgressUpdate(String... ids) {
			// No ids means the configuration is ready; one id means that module's icon has loaded.
			if (ids.length == 0) {
				mModules = new ArrayList<MobileModulesBeen>(mLoaded);
				mModules.add(mChatList);
				mAdapter.notifyDataSetChanged();
				addTabs(mTabs);
				return;
			}
			// The grid redraws with the new icon, and the module's tab, if it has one, gets the
			// icon too.
			mAdapter.notifyDataSetChanged();
			View tabView = getTabView(ids[0]);
			if (tabView != null) {
				tabView.findViewById(R.id.c_livebos_TabImage).setBackgroundDrawable(getIcon(ids[0]));
			}
		}

		@Override
		protected void onPostExecute(MobileConfigBeen config) {
			if (config == null) {
				// Shown only when neither call gave a configuration.
				Toast.makeText(CLiveBosUI.this, R.string.c_mobile_config_error, Toast.LENGTH_LONG).show();
			}
		}
	}

	private class ModuleAdapter extends BaseAdapter {

		public int getCount() {
			return mModules.size();
		}

		public Object getItem(int position) {
			return mModules.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = getLayoutInflater().inflate(R.layout.c_livebos_item, null);
			}
			MobileModulesBeen module = mModules.get(position);
			((ImageView) v.findViewById(R.id.c_livebos_ItemImage)).setImageDrawable(getIcon(module.getId()));
			((TextView) v.findViewById(R.id.c_livebos_ItemText)).setText(module.getDescribe());
			TextView numText = (TextView) v.findViewById(R.id.c_livebos_ItemNum);
			// A module with no count yet gets null here and shows no badge.
			String num = mNums.get(module.getId());
			if (isPositive(num)) {
				numText.setText(num);
				numText.setVisibility(View.VISIBLE);
			} else {
				numText.setVisibility(View.GONE);
			}
			return v;
		}
	}
}
