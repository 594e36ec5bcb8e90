/*
 * Hosts the main tabbed screen, keeps the CPU awake while it exists, and holds a binding to the
 * background chat service for the options menu. onCreate takes a partial wake lock, registers two
 * broadcast receivers and a call-state listener, builds the single home tab and styles the tab
 * strip, and onDestroy undoes each of these. The service is bound in onStart and unbound in
 * onStop, and the connection callbacks fill in the facade and chat manager that the chat-list menu
 * item reads. A tab index carried by the newest intent is applied in onResume, and exit asks for
 * confirmation before clearing stored passwords when saving is off, stopping services and
 * finishing.
 */
package com.evvirio.cowork.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.evvirio.cowork.R;
import com.evvirio.cowork.receivers.CUpdateAppReceiver;
import com.evvirio.cowork.utils.Utils;
import com.qualatec.project.beem.BeemApplication;
import com.qualatec.project.beem.service.Contact;
import com.qualatec.project.beem.service.aidl.IChatManager;
import com.qualatec.project.beem.service.aidl.IXmppFacade;
import com.qualatec.project.beem.ui.dialogs.builders.ChatList;
import com.qualatec.project.beem.utils.BeemBroadcastReceiver;

import java.io.File;
import java.util.List;

public class CCoworkTabs extends TabActivity
{
	private static final String TAG = "CCoworkTabs";
	private PowerManager.WakeLock wakeLock;
	private final BeemBroadcastReceiver mReceiver = new BeemBroadcastReceiver();
	private final CUpdateAppReceiver mUpdateAppReceiver = new CUpdateAppReceiver();
	private SharedPreferences mSettings;
	private TabWidget tabWidget;
	public CCoworkTabs ct;

	/** Service connexion. */
	private final ServiceConnection mServConn = new BeemServiceConnection();
	/**
	 * Explicit intent naming the chat service component by package and class; it is used for
	 * binding in onStart and for stopping the service on exit.
	 */
	private static final Intent SERVICE_INTENT = new Intent();
	static {
		SERVICE_INTENT.setComponent(new ComponentName("com.evvirio.cowork",
				"com.qualatec.project.beem.BeemService"));
	}

	/** XMPP Facade access. */
	private IChatManager mChatManager;
	/**
	 * Holds the result of bindService, so onStop only unbinds after a successful bind and a failed
	 * bind is tried again on the next onStart.
	 */
	private boolean mBinded;
	private IXmppFacade mXmppFacade;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.c_coworktabs);

		// 保持CPU运行
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A partial lock keeps the CPU running with the screen off; it is held from here until
		// onDestroy releases it.
		wakeLock = pm.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, TAG);
		wakeLock.acquire();

		// Both receivers registered here are unregistered in onDestroy; the second one listens for
		// connection-closed, queue-status and connectivity-change broadcasts.
		registerReceiver(mUpdateAppReceiver, new IntentFilter("com.evvirio.cowork.CUpdateAppReceiver"));
		IntentFilter filter = new IntentFilter("BeemConnectionClosed");
		filter.addAction(BeemBroadcastReceiver.FP_QUEUE_STATUS);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mReceiver, filter);
		mSettings = PreferenceManager.getDefaultSharedPreferences(this);
		ct = this;
		// The tab host is kept in a shared static field that setTabWidgetSize, onResume and the
		// tab-change listener all read, so it must be set before any of them runs.
		Constant.tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabWidget = Constant.tabHost.getTabWidget();
		LayoutInflater layoutInflater = getLayoutInflater();
    	View tabIndicator = layoutInflater.inflate(R.layout.c_livebos_tab, null);
		tabIndicator.findViewById(R.id.c_livebos_TabImage).setBackgroundDrawable(getResources().getDrawable(R.drawable.c_tab_home));
		TextView tabText = (TextView) tabIndicator.findViewById(R.id.c_livebos_TabText);
		tabText.setText("首页");
		// If the colour selector cannot be read, the label keeps its default colour and setup
		// continues.
		try{
			final XmlResourceParser xpp = getResources().getXml(R.color.c_tab_font_selector);
			final ColorStateList csl = ColorStateList.createFromXml(getResources(), xpp);
			tabText.setTextColor(csl);
		}catch(Exception e){
		}
		Constant.tabHost.addTab(Constant.tabHost.newTabSpec("host").setIndicator(tabIndicator)
		.setContent(new Intent(this, CLiveBosUI.class)));
		((BeemApplication)getApplication()).mCoWorkTabItemID.put("host", 0);
		// Must run after the tab is added, since it sizes and styles whatever children the tab
		// widget holds at that moment.
		setTabWidgetSize();

		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The listener stays registered until onDestroy switches it to LISTEN_NONE.
		mTelephonyMgr.listen(mTeleListener, PhoneStateListener.LISTEN_CALL_STATE);
		// The update checker starts only when it is not already running and the update profile
		// resource string is not empty.
		if (!Utils.isServiceRunning(this, "com.evvirio.cowork.CCompareUpdateApp")
				&& !getResources().getString(R.string.c_updateProFile).equals(""))
		{
			startService(new Intent("com.evvirio.cowork.CCompareUpdateApp"));
		}
	}

	// 是否有来电
	private boolean call_state_ringing = false;

	/** Listens to the call state from onCreate to onDestroy. */
	private final TeleListener mTeleListener = new TeleListener();

	class TeleListener extends PhoneStateListener
	{
		public void onCallStateChanged(int state, String incomingNumber)
		{
			super.onCallStateChanged(state, incomingNumber);
			switch (state)
			{
			case TelephonyManager.CALL_STATE_IDLE:
				Log.i(TAG, "CALL_STATE_IDLE(挂机)");
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				Log.i(TAG, "CALL_STATE_RINGING(来电)");
				// The flag is set only on ringing and cleared in onResume; idle and off-hook
				// states only log.
				call_state_ringing = true;
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				Log.i(TAG, "CALL_STATE_OFFHOOK(接听)");
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Guarded so repeated onStart calls do not stack bindings.
		if (!mBinded)
			mBinded = bindService(SERVICE_INTENT, mServConn, BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (mBinded)
		{
			unbindService(mServConn);
			// Clearing the flag lets the next onStart bind again.
			mBinded = false;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Returning to the screen clears any earlier ringing mark.
		call_state_ringing = false;
		Bundle b = getIntent().getExtras();
		// Missing extras and a missing "index" key both give -1, which leaves the current tab
		// unchanged; an index of 0 selects the home tab.
		int index = b == null ? -1 : b.getInt("index", -1);
		if (index != -1)
		{
			Constant.tabHost.setCurrentTab(index);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Replacing the stored intent lets onResume, which runs after this, read the index from
		// the newest launch instead of the first one.
		setIntent(intent);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Releases the lock taken in onCreate; this is its only release, so the two must stay
		// paired.
		wakeLock.release();
		unregisterReceiver(mReceiver);
		unregisterReceiver(mUpdateAppReceiver);
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mTeleListener, PhoneStateListener.LISTEN_NONE);
	}

	/**
	 * 设置选项
	 */
	public void setTabWidgetSize()
	{
		// The count is read once; with only the home tab it is 1, so the width branch below is
		// skipped.
		int count = tabWidget.getChildCount();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		Log.i("test", "screenWidth=" + screenWidth);

		// 当个数>=5的时候，就要设置每个选项的宽度来调整，如果小于5，交给tabhost自己调整
		if (count > 4)
		{
			// Example: on a screen 480 pixels wide each tab gets a minimum width of (480 - 40) / 4
			// = 110 pixels, so five or more tabs together are wider than the screen.
			for (int i = 0; i < count; i++)
				tabWidget.getChildTabViewAt(i).setMinimumWidth((screenWidth - 40) / 4);
		}

		// 设置选项的背景和文字颜色，文字颜色使用c_tab_font_selector
		Constant.tabHost.setCurrentTab(0);
		// Each pass parses the colour selector again; a parse failure or a missing title view is
		// caught and only skips that tab's text colour.
		for (int i = 0; i < tabWidget.getChildCount(); i++)
		{
			if (Integer.parseInt(Build.VERSION.SDK) > 5)
			{
				Constant.tabHost.setPadding(Constant.tabHost.getPaddingLeft(), Constant.tabHost.getPaddingTop(),
						Constant.tabHost.getPaddingRight(), Constant.tabHost.getPaddingBottom());
			}

			tabWidget.getChildAt(i).setBackgroundResource(R.drawable.c_tab_indicator);
			final XmlResourceParser xpp = getResources().getXml(R.color.c_tab_font_selector);
			try
			{
				final ColorStateList csl = ColorStateList.createFromXml(getResources(), xpp);
				final TextView tv = (TextView) tabWidget.getChildAt(i).findViewById(android.R.id.title);
				tv.setTextColor(csl);
			}
			catch (final Exception e)
			{
			}
		}
		// Selecting a tab hides its small marker view, but only for tab ids registered in the
		// application's map; other ids are ignored.
		Constant.tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				if(((BeemApplication)getApplication()).mCoWorkTabItemID.get(tabId)!=null){
		    		// The map value is the tab's position, so "host" maps to 0 and picks the first
		    		// child view.
		    		View tabView = Constant.tabHost.getTabWidget().getChildTabViewAt(((BeemApplication)getApplication()).mCoWorkTabItemID.get(tabId));
		    		ImageView tabPoint = (ImageView) tabView.findViewById(R.id.c_livebos_tab_point);
		    		tabPoint.setVisibility(View.GONE);
		    	}
			}
		});
	}

	/* 功能菜单 */
	@Override
	public final boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.c_cowork_tabs, menu);
		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		boolean handled = true;
		switch (item.getItemId())
		{
		case R.id.c_menu_chatlist:
			try
			{
				// Reads the chat manager set by the service connection; the call crosses the
				// service binding, so a RemoteException only logs and no dialog appears.
				List<Contact> openedChats = mChatManager.getOpenedChatList();
				Log.d(TAG, "opened chats = " + openedChats);
				Dialog chatList = new ChatList(this, openedChats).create();
				chatList.show();
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
			break;
		case R.id.c_menu_settings:
			intent = new Intent(this, CSettings.class);
			startActivity(intent);
			break;
		case R.id.c_menu_disconnect:
			this.exit();
			break;
		default:
			// Unknown item ids return false so the framework can handle them elsewhere.
			handled = false;
		}
		return handled;
	}

	/**
	 * 退出程序
	 */
	public void exit()
	{
		// Nothing happens until the confirm button is pressed; the cancel button only dismisses
		// the dialog.
		Dialog dialog = new AlertDialog.Builder(this).setTitle("退出").setMessage("你确定要退出吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// When keeping the password is not enabled, both stored password entries
						// are removed before leaving, so the next login must supply it again.
						if (false == mSettings.getBoolean("if_save_password", false))
						{
							// 如果不选择保存密码
							SharedPreferences.Editor edit = mSettings.edit();
							// 把保存的全局变量重新配置密码再登陆密码清空
							edit.remove("account_relogin_password");
							// 把保存的密码清空
							edit.remove("account_password");
							edit.commit();
						}
						// Stops the network and session services and the chat service; the binding
						// made in onStart is separate and is released in onStop as the activity
						// finishes.
						CCoworkTabs.this.stopService(new Intent("com.evvirio.cowork.CNetWorkState"));
						CCoworkTabs.this.stopService(new Intent("com.evvirio.cowork.CValidateSession"));
						CCoworkTabs.this.stopService(SERVICE_INTENT);
						File file = new File("/sdcard/CoWork/files/tmpfile.tmp");
						// Removes the leftover temporary file only when it exists as a regular
						// file.
						if(file.isFile() && file.exists()){    
							file.delete();    
						} 
						// Finishing leads to onStop and onDestroy, which unbind the service and
						// release the wake lock, receivers and call listener.
						CCoworkTabs.this.finish();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
					}
				}).create();
		dialog.show();
	}

	/**
	 * Keeps the facade and chat manager for this activity. On disconnect it clears both; the binding
	 * stays, so onStop still unbinds it.
	 */
	private class BeemServiceConnection implements ServiceConnection
	{
		public BeemServiceConnection()
		{
			super();
		}

		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// If fetching the chat manager then fails, only the stack trace is printed and
			// mChatManager keeps its earlier value.
			mXmppFacade = IXmppFacade.Stub.asInterface(service);
			try
			{
				mChatManager = mXmppFacade.getChatManager();
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName className)
		{
			mXmppFacade = null;
			mChatManager = null;
		}
	};
}
