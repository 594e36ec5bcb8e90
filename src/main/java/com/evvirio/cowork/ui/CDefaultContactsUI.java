/*
 * Shows the contacts the bound service returns as default contacts, split into named groups.
 * onResume prepares a LoadWaitAsyncTask and binds the service. Once BeemServiceConnection receives
 * the facade, it runs the task, which fetches the contact source, fills the group banner list and
 * hands every contact to the search helper. On success defaultContactShow builds the banner and
 * shows the all-contacts group. Picking a banner entry calls buildContactList, which shows either
 * an expandable list of subgroups or a flat list of that group's contacts, both read from the
 * service on demand through mIDefaultContact, mListGroup and mSelectFirstGroupName.
 */
package com.evvirio.cowork.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvirio.cowork.R;
import com.evvirio.cowork.search.DefaultContactSearchUtil;
import com.evvirio.cowork.utils.AsyncImageLoader;
import com.evvirio.cowork.utils.Sharedutils;
import com.qualatec.project.beem.service.Contact;
import com.qualatec.project.beem.service.DefaultContactGroupBeen;
import com.qualatec.project.beem.service.aidl.IDefaultContact;
import com.qualatec.project.beem.service.aidl.IXmppFacade;
import com.qualatec.project.beem.utils.BeemBroadcastReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity whose Back key switches Constant.tabHost to its first tab instead of finishing, so it
 * runs as one tab of a tab host.
 */
public class CDefaultContactsUI extends Activity{
	
	/** Intent representing the service to bind for accessing the API. */
	private static final Intent SERVICE_INTENT = new Intent();
	
	private static final String TAG = "DefaultContactsUI";
	/**
	 * Shows the selected banner group's subgroups; buildContactList makes it visible only when
	 * that group has at least one subgroup.
	 */
	private ExpandableListView eListView;
	/**
	 * Flat list of the selected group's contacts, shown when that group has no subgroups;
	 * buildContactList hides one list whenever it shows the other.
	 */
	private ListView listView;
	/**
	 * Service connection object.
	 */
	private final ServiceConnection mServConn = new BeemServiceConnection();
	/**
	 * Boolean used to know if the service is bound.
	 */
	private boolean mBinded;
	/**
	 * Beem Broadcast receiver.
	 */
	private final BeemBroadcastReceiver mReceiver = new BeemBroadcastReceiver();
	/**
	 * IXmppFacade.
	 */
	private IXmppFacade mXmppFacade;
	/**
	 * IDefaultContact
	 */
	private IDefaultContact mIDefaultContact;
	/**
	 * List which contain the information of Groups.
	 */
	private final List<DefaultContactGroupBeen> mFirstListGroup = new ArrayList<DefaultContactGroupBeen>();
	/**
	 * This preferences
	 */
	private SharedPreferences mSettings;
	/**
	 * Shared by the banner and both list adapters to inflate their rows.
	 */
	private LayoutInflater mInflater;
	/**
	 * Reads mFirstListGroup directly, so changes to that list appear after notifyDataSetChanged.
	 */
	private BeemBanner mAdapterBanner;
	private ProgressBar mProgressBar;
	private DefaultContactList mAdapterContactList;
	private BaseDefaultContactList mAdapterBaseContactList;
	private ImageView titleImage;
	/**
	 * Name of the selected banner group; DefaultContactList passes it to the service for every
	 * count, item and click lookup.
	 */
	private String mSelectFirstGroupName;
	private ImageButton mSearchContactButton;
	/**
	 * Groups the expandable list shows; buildContactList points it at the cached list for the
	 * selected group rather than copying it.
	 */
	private List<DefaultContactGroupBeen> mListGroup=new ArrayList<DefaultContactGroupBeen>();
	/**
	 * Subgroups per banner group name. The all-contacts entry is stored by the load task; any
	 * other group is fetched again on each selection and overwrites its earlier entry.
	 */
	private final Map<String, List<DefaultContactGroupBeen>> mSelectListGroup = new HashMap<String, List<DefaultContactGroupBeen>>();
	/**
	 * An AsyncTask can execute only once, so a new instance replaces this one when it was
	 * cancelled or finished without loading contacts.
	 */
	private AsyncTask<IXmppFacade, Void, Boolean> mLoadWaitAsyncTask;
	/**
	 * Shared by both list adapters to fetch contact avatars off the UI thread.
	 */
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	
	static{
		// Names the service class explicitly so the bind targets that exact component in this
		// package.
		SERVICE_INTENT.setComponent(new ComponentName("com.evvirio.cowork",
				"com.qualatec.project.beem.BeemService"));
	}
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle saveBundle) {
		super.onCreate(saveBundle);
		Log.i(TAG, "onCreate");
		setContentView(R.layout.c_defaultcontactlist);
		
		// Registered on the application context; onDestroy unregisters from the same context.
		getApplicationContext().registerReceiver(mReceiver,
				new IntentFilter("BeemConnectionClosed"));
		mSettings = PreferenceManager.getDefaultSharedPreferences(this);
		mInflater = getLayoutInflater();
		// The banner adapter keeps a reference to mFirstListGroup itself, so the load task's clear
		// and addAll on that list are what the banner shows.
		mAdapterBanner = new BeemBanner(mInflater, mFirstListGroup);
		eListView=(ExpandableListView) findViewById(R.id.AllDefaultContactList);
		// Removes the built-in expand arrow; getGroupView sets its own indicator image on each
		// header.
		eListView.setGroupIndicator(null);  
		// A transparent cache colour hint keeps the list background from being painted over during
		// scrolling.
		eListView.setCacheColorHint(0);
		// Created here but attached only by buildContactList when a group with subgroups is shown.
		mAdapterBaseContactList=new BaseDefaultContactList(eListView);
		mProgressBar = (ProgressBar) findViewById(R.id.c_default_contact_progressBar);
		listView = (ListView) findViewById(R.id.defaultcontactlist);
		listView.setCacheColorHint(0);
		registerForContextMenu(listView);
		mAdapterContactList = new DefaultContactList(listView);
		
		titleImage = (ImageView) findViewById(R.id.c_contacts_imageView); 
	}
	
	@Override
	protected void onResume() {
		super.onResume();	
		
		// A cancelled task cannot run again, so it is replaced here; a finished one is kept and
		// reconsidered in onServiceConnected.
		if (mLoadWaitAsyncTask == null || mLoadWaitAsyncTask.isCancelled()) {
			mLoadWaitAsyncTask = new LoadWaitAsyncTask();
		}
		
		// mBinded records whether bindService succeeded, and onPause unbinds only then; each
		// resume therefore binds again and the connection callback runs again.
		if (!mBinded) {
			mBinded = getApplicationContext().bindService(SERVICE_INTENT,
					mServConn, (BIND_AUTO_CREATE));
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Unbinding on every pause means onServiceConnected reruns on resume, reloading the title
		// icon and possibly the contacts.
		if (mBinded) {
			getApplicationContext().unbindService(mServConn);
			mBinded = false;
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling an unfinished load makes onCancelled run instead of onPostExecute, so no list
		// is built after destruction; the service references are then dropped.
		mLoadWaitAsyncTask.cancel(true);
		mIDefaultContact=null;
		mXmppFacade=null;
		getApplicationContext().unregisterReceiver(mReceiver);
		Log.e(TAG, "onDestroy activity");
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		final int MENU_RESOURCE = R.menu.c_default_contact_list;
		inflater.inflate(MENU_RESOURCE, menu);
		
		// The menu is inflated first and true is returned regardless of super, so the menu is
		// always shown.
		super.onCreateOptionsMenu(menu);
		return (true);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		super.onOptionsItemSelected(item);
		boolean result = true;

		// Only the search entry is handled; any other id returns false so the framework can
		// process it.
		switch (item.getItemId()) {

		case R.id.default_contact_list_menu_search:
			onSearchRequested();
			break;
		default:
			result = false;
			break;
		}
		return (result);
	}
	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Search are consumed here by returning true; every other key goes to the default
		// handling.
		boolean flag = true;
		Log.i(TAG, " " + keyCode);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Constant.tabHost.setCurrentTab(0);
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			onSearchRequested();
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	/**
	 * Runs after a successful load: the banner must exist before the list is built, and
	 * all-contacts is shown first to match the banner's selection of position 0.
	 */
	private void defaultContactShow(){
		showGroups();
		String group = getString(R.string.contact_list_all_contact);
		buildContactList(group);
	}
	
	
	/**
	 * For the all-contacts group it uses the first-level groups the load task cached; for any
	 * other group it asks the service for that group's subgroups and caches them. Example: a group
	 * with 3 subgroups shows 3 expandable headers, while a group with none shows its own contacts
	 * in the flat list.
	 */
	private void buildContactList(final String group) {
		Log.d(TAG, "buildContactList for group " + group);
		if (!group
				.equals(getString(R.string.contact_list_all_contact))) {
			List<DefaultContactGroupBeen> groupSecondNames = null;
			try {
				groupSecondNames = mIDefaultContact.getSecondGroupsNames(group);
			} catch (RemoteException e) {
				e.printStackTrace();
				// On a remote failure it returns before touching any view, so whichever list was
				// visible stays unchanged.
				return;
			}
			mSelectListGroup.put(group, groupSecondNames);
		}
		
		if (mSelectListGroup.get(group).size() > 0) {
			listView.setVisibility(View.GONE);
			eListView.setAdapter(mAdapterBaseContactList);
			eListView.setVisibility(View.VISIBLE);
			// mListGroup is swapped after the adapter is attached; notifyDataSetChanged then makes
			// the expandable list reread its groups from it.
			mListGroup=mSelectListGroup.get(group);
			mAdapterBaseContactList.notifyDataSetChanged();
		} else {
			eListView.setVisibility(View.GONE);
			listView.setAdapter(mAdapterContactList);
			listView.setVisibility(View.VISIBLE);
			// The flat list reads rows by mSelectFirstGroupName, which the banner click sets
			// before calling here and showGroups sets to all-contacts on first show.
			mAdapterContactList.notifyDataSetChanged();
		}
		// The search helper is marked loaded only once a list is on screen; the load task set the
		// flag to false before handing over contacts.
		DefaultContactSearchUtil.getInstance().mLoaded = true;
	}
	
	/**
	 * This method inflates the group stub.
	 */
	private void showGroups() {
		ViewStub stub = (ViewStub) findViewById(R.id.contactlist_stub);

		// A ViewStub removes itself on inflate, so a null stub means the banner already exists and
		// only needs showing and refreshing.
		if (stub != null) {
			/* Inflate it. */
			View v = stub.inflate();

			/* Set the adapter. */
			Gallery g = (Gallery) v.findViewById(R.id.contactlist_banner);
			g.setOnItemClickListener(new OnItemClickGroupName());
			g.setAdapter(mAdapterBanner);
			// Position 0 is the all-contacts entry the load task puts first.
			g.setSelection(0);
			
			mSelectFirstGroupName=getResources().getString(R.string.contact_list_all_contact);
			
			mSearchContactButton = (ImageButton) v.findViewById(R.id.c_contactlist_groupstub_searchButton);
			mSearchContactButton.setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onSearchRequested();
				}
			});
		} else {
			// Made visible here since the banner container may have been hidden after the first
			// inflate.
			LinearLayout groupstub = (LinearLayout) findViewById(R.id.contactlist_groupstub);
			groupstub.setVisibility(View.VISIBLE);

			Gallery g = (Gallery) findViewById(R.id.contactlist_banner);
			mAdapterBanner.notifyDataSetChanged();
			g.setSelection(0);
		}
	}
	/**
	 * Adapter for the horizontal group banner; each item is the inflated layout itself used as a
	 * TextView showing the group name.
	 */
	private static class BeemBanner extends BaseAdapter {

		/**
		 * Groups name.
		 */
		private List<DefaultContactGroupBeen> mGroups;
		/**
		 * LayoutInflater.
		 */
		private LayoutInflater mInflater;

		/**
		 * C'tor.
		 * 
		 * @param inflater
		 *            : LayoutInflater.
		 * @param groups
		 *            : groups name.
		 */
		public BeemBanner(final LayoutInflater inflater,
				final List<DefaultContactGroupBeen> groups) {
			mGroups = groups;
			mInflater = inflater;
		}

		@Override
		public int getCount() {
			return (mGroups.size());
		}

		@Override
		public Object getItem(final int position) {
			return (mGroups.get(position));
		}

		@Override
		public long getItemId(final int position) {
			// Ids are the positions, matching the indexes the click listener uses into
			// mFirstListGroup.
			return (position);
		}

		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {
			View v = convertView;

			// Recycled views are reused as they are; only their text is replaced.
			if (convertView == null) {
				v = mInflater.inflate(R.layout.c_contactlist_group, null);
			}

			((TextView) v).setText(mGroups.get(position).getGroupName());

			return (v);
		}

	}
	/**
	 * Loads the default contacts and their groups from the service, showing a
	 * loading wheel meanwhile.
	 */
	public class LoadWaitAsyncTask extends
			AsyncTask<IXmppFacade, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work; the bar stays until onPostExecute
			// succeeds or the task is cancelled.
			mProgressBar.setVisibility(View.VISIBLE);
		}

		
		/**
		 * Runs off the UI thread and writes fields the adapters read, which is why
		 * onServiceConnected hides both lists before a reload. Returns false only on a
		 * RemoteException; a null contact source still returns true and leaves the groups as they
		 * were.
		 */
		@Override
		protected Boolean doInBackground(final IXmppFacade... params) {

			boolean result = true;
			final IXmppFacade facade = params[0];
			try {
				// The stored default_contact preference, empty when unset, is passed to the
				// service to select the contact source.
				String hash = mSettings.getString(
						"default_contact", "");
				mIDefaultContact = facade.getDefaultContacts(hash);
				if (mIDefaultContact != null) {
					List<DefaultContactGroupBeen> firstGroups = mIDefaultContact
							.getFirstGroupsNames();// 获取所有用户分组
					// The banner list is rebuilt from scratch: a synthetic all-contacts entry
					// first, then the service's first-level groups. Example: with 2 service groups
					// the banner holds 3 entries and position 0 is all-contacts.
					mFirstListGroup.clear();
					DefaultContactGroupBeen group = new DefaultContactGroupBeen();
					group.setAllGroupName(getString(R.string.contact_list_all_contact));
					group.setGroupName(getString(R.string.contact_list_all_contact));
					mFirstListGroup.add(group);
					mFirstListGroup.addAll(firstGroups);
					
					// The cache stores the first-level groups without the synthetic entry, so
					// showing all-contacts lists them as expandable subgroups.
					mSelectListGroup.put(getString(R.string.contact_list_all_contact), firstGroups);
					// Replaced by the cached list as soon as buildContactList runs for
					// all-contacts.
					mListGroup=mFirstListGroup;
					// The search helper is emptied, refilled with every contact, its loaded flag
					// reset and ensureLoaded called, all before any list appears.
					DefaultContactSearchUtil.getInstance().clear();
					DefaultContactSearchUtil.getInstance().setContacts(mIDefaultContact.getContactList());
					DefaultContactSearchUtil.getInstance().mLoaded = false;
					DefaultContactSearchUtil.getInstance().ensureLoaded();
					
				}
			} catch (RemoteException e) {
				// With false, onPostExecute leaves the progress bar visible and builds no list.
				result = false;
			}
			return result;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			mProgressBar.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// Guards against a null result as well as false before hiding the bar and building the
			// lists.
			if (result != null && result) {

				mProgressBar.setVisibility(View.GONE);
				defaultContactShow();
			}
		}
	}
	/**
	 * Banner positions equal mFirstListGroup indexes because the banner adapter reads that same
	 * list.
	 */
	private class OnItemClickGroupName implements AdapterView.OnItemClickListener {

		public OnItemClickGroupName() {
		}

		@Override
		public void onItemClick(final AdapterView<?> parent, final View view,
				final int position, final long id) {
			mSelectFirstGroupName=mFirstListGroup.get(position).getGroupName();
			buildContactList(mSelectFirstGroupName);
		}

	}
	/**
	 * Flat adapter that caches nothing: count, items and rows are fetched from the service by the
	 * selected group name and position. With no contact source the count is 0 and the list is
	 * empty.
	 */
	private class DefaultContactList extends BaseAdapter {

		private ListView listView;

		public DefaultContactList(ListView listView) {
			this.listView = listView;
		}

		@Override
		public int getCount() {
			int count = 0;
			if (mIDefaultContact != null) {
				try {
					// A RemoteException leaves the count at 0, so the list shows no rows.
					count = mIDefaultContact.getGroupRosterNum(mSelectFirstGroupName);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			return count;
		}

		@Override
		public Object getItem(int position) {
			Contact ct=null;
			if (mIDefaultContact != null) {
				try {
					ct = mIDefaultContact.getGroupContact(mSelectFirstGroupName, position);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			return ct;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// Child views are looked up once per inflated row and kept in its tag; recycled rows
			// reuse them.
			ViewHolder holder = null;
			if(convertView ==null){
				convertView = mInflater.inflate(R.layout.c_defaultcontact_list_contact, null);
				holder = new ViewHolder();

				/* 获得每个view中的每个组件 */
				holder.name = (TextView) convertView.findViewById(R.id.defaultcontact_item_name);
				holder.mobilePhone = (TextView) convertView.findViewById(R.id.defaultcontact_item_mobile);
				holder.avatar = (ImageView) convertView.findViewById(R.id.defaultcontact_item_ContactIcon);
				holder.mobilePhoneBtn = (Button)convertView.findViewById(R.id.defaultcontact_btn_mobile);
				holder.smsBtn = (Button)convertView.findViewById(R.id.defaultcontact_btn_sms);
			
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final ViewHolder fholder=holder;
			
			
			Contact c = null;
			if (mIDefaultContact != null) {
				try {
					c = mIDefaultContact.getGroupContact(mSelectFirstGroupName,
							position);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			
			// The avatar is tagged with the contact's JID and reset to the default icon, so a
			// recycled row never keeps another contact's picture; the callback updates only the
			// view whose tag equals the reported imageUrl.
			fholder.avatar.setTag(c.getJID());
			fholder.avatar.setImageDrawable(getResources().getDrawable(R.drawable.c_icon));
			Drawable[] cachedImage = asyncImageLoader.loadDrawable(CDefaultContactsUI.this,mXmppFacade,c, new AsyncImageLoader.ImageCallback() {					
				@Override
				public void imageLoaded(Drawable[] imageDrawable, String imageUrl, int status) {
					ImageView imageViewByTag = (ImageView) listView.findViewWithTag(imageUrl);
				    if (imageViewByTag != null) { 
				    	imageViewByTag.setImageBitmap(((BitmapDrawable)imageDrawable[0]).getBitmap());
				    }
					
				}});
			// When loadDrawable returns drawables, the first is shown at once instead of waiting
			// for the callback.
			if (cachedImage != null) {
				fholder.avatar.setImageDrawable(cachedImage[0]);
			}
		
			fholder.name.setText(c.getName());
			fholder.mobilePhone.setText(c.getMobilePhone());
		
		    //show the phone number and send sms number button
		    if(c.getMobilePhone() == null || c.getMobilePhone().equals("")){	
		    	fholder.mobilePhoneBtn.setVisibility(View.GONE);
		    	fholder.smsBtn.setVisibility(View.GONE);
		    }
		    else{
		    	fholder.mobilePhoneBtn.setBackgroundResource(android.R.drawable.sym_action_call);
		    	fholder.mobilePhoneBtn.setVisibility(View.VISIBLE);
		    	
		    	fholder.smsBtn.setBackgroundResource(android.R.drawable.sym_action_email);
		    	fholder.smsBtn.setVisibility(View.VISIBLE);	
		    }
		
		    // Listeners are replaced on every bind, and each fetches the contact again by position
		    // when clicked rather than holding c.
		    fholder.mobilePhoneBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Contact c = null;
					if (mIDefaultContact != null) {
						try {
							c = mIDefaultContact.getGroupContact(mSelectFirstGroupName,
									position);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						try{
							// ACTION_CALL places the call directly; any exception from building or
							// starting the intent is caught and printed.
							Intent call = new Intent(Intent.ACTION_CALL,
									Uri.parse("tel:"+c.getMobilePhone()));
							startActivity(call);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
		    });
		    
		    fholder.smsBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Contact c = null;
					if (mIDefaultContact != null) {
						try {
							c = mIDefaultContact.getGroupContact(mSelectFirstGroupName,
									position);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						// ACTION_SENDTO with an smsto URI opens a message addressed to the
						// contact's mobile number.
						Intent sms = new Intent(Intent.ACTION_SENDTO,
								Uri.parse("smsto:"+c.getMobilePhone()));
						 
						startActivity(sms);
					}
				}
		    
		    });
			
		    // A row click opens the contact details screen with the contact's URI as intent data.
		    convertView.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					Contact c = null;
					if (mIDefaultContact != null) {
						try {
							c = mIDefaultContact.getGroupContact(mSelectFirstGroupName,
									position);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						Intent in = new Intent(CDefaultContactsUI.this, CContactInfoUI.class);
						in.setData(c.toUri());
						startActivity(in);
					}
				}
		    });
			return convertView;
		}
	}
	/**
	 * Expandable adapter with one header per mListGroup entry. Children are fetched from the
	 * service by that entry's all-group name and the child index, while header counts come from
	 * the entry's stored number.
	 */
	private class BaseDefaultContactList extends BaseExpandableListAdapter {

		private ExpandableListView listView;
		
		public BaseDefaultContactList(ExpandableListView listView) {
			this.listView=listView;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			Contact c=null;
			if (mIDefaultContact != null) {
				try {
					// Lookups use the all-group name, while headers display getGroupName.
					c = mIDefaultContact.getGroupContact(
							mListGroup.get(groupPosition).getAllGroupName(),
							childPosition);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			return c;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(final int groupPosition,final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if(convertView ==null){
				convertView = mInflater.inflate(R.layout.c_defaultcontact_list_contact, null);
				holder = new ViewHolder();

				/* 获得每个view中的每个组件 */
				holder.name = (TextView) convertView.findViewById(R.id.defaultcontact_item_name);
				holder.mobilePhone = (TextView) convertView.findViewById(R.id.defaultcontact_item_mobile);
				holder.avatar = (ImageView) convertView.findViewById(R.id.defaultcontact_item_ContactIcon);
				holder.mobilePhoneBtn = (Button)convertView.findViewById(R.id.defaultcontact_btn_mobile);
				holder.smsBtn = (Button)convertView.findViewById(R.id.defaultcontact_btn_sms);
			
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final ViewHolder fholder=holder;
			
			
			Contact c = null;
			if (mIDefaultContact != null) {
				try {
					c = mIDefaultContact.getGroupContact(
							mListGroup.get(groupPosition).getAllGroupName(),
							childPosition);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			// Without a contact the row is returned as inflated or recycled, keeping whatever it
			// showed before.
			if (c == null) {
				return convertView;
			}
			
			fholder.avatar.setTag(c.getJID());
			fholder.avatar.setImageDrawable(getResources().getDrawable(R.drawable.c_icon));
			Drawable[] cachedImage = asyncImageLoader.loadDrawable(CDefaultContactsUI.this,mXmppFacade,c, new AsyncImageLoader.ImageCallback() {					
				@Override
				public void imageLoaded(Drawable[] imageDrawable, String imageUrl, int status) {
					ImageView imageViewByTag = (ImageView) listView.findViewWithTag(imageUrl);
				    if (imageViewByTag != null) { 
				    	imageViewByTag.setImageBitmap(((BitmapDrawable)imageDrawable[0]).getBitmap());
				    }
					
				}});
			if (cachedImage != null) {
				fholder.avatar.setImageDrawable(cachedImage[0]);
			}
		
			fholder.name.setText(c.getName());
			fholder.mobilePhone.setText(c.getMobilePhone());
		
		    //show the phone number and send sms number button
		    if(c.getMobilePhone() == null || c.getMobilePhone().equals("")){	
		    	fholder.mobilePhoneBtn.setVisibility(View.GONE);
		    	fholder.smsBtn.setVisibility(View.GONE);
		    }
		    else{
		    	fholder.mobilePhoneBtn.setBackgroundResource(android.R.drawable.sym_action_call);
		    	fholder.mobilePhoneBtn.setVisibility(View.VISIBLE);
		    	
		    	fholder.smsBtn.setBackgroundResource(android.R.drawable.sym_action_email);
		    	fholder.smsBtn.setVisibility(View.VISIBLE);	
		    }
		
		    // As in the flat list, every handler re-fetches its contact by group and child index
		    // when clicked.
		    fholder.mobilePhoneBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Contact c = null;
					if (mIDefaultContact != null) {
						try {
							c = mIDefaultContact.getGroupContact(
									mListGroup.get(groupPosition).getAllGroupName(),
									childPosition);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						try{
							Intent call = new Intent(Intent.ACTION_CALL,
									Uri.parse("tel:"+c.getMobilePhone()));
							startActivity(call);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
		    });
		    
		    fholder.smsBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Contact c = null;
					if (mIDefaultContact != null) {
						try {
							c = mIDefaultContact.getGroupContact(
									mListGroup.get(groupPosition).getAllGroupName(),
									childPosition);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						Intent sms = new Intent(Intent.ACTION_SENDTO,
								Uri.parse("smsto:"+c.getMobilePhone()));
						 
						startActivity(sms);
					}
				}
		    
		    });
			
		    convertView.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					if (mIDefaultContact != null) {
						Contact c = null;
						try {
							c = mIDefaultContact.getGroupContact(
									mListGroup.get(groupPosition).getAllGroupName(),
									childPosition);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						Intent in = new Intent(CDefaultContactsUI.this, CContactInfoUI.class);
						in.setData(c.toUri());
						startActivity(in);
					}
				}
		    });
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// The count stored in the group entry decides how many child indexes are asked of the
			// service.
			return mListGroup.get(groupPosition).getGroupNum();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mListGroup.get(groupPosition).getGroupName();
		}

		@Override
		public int getGroupCount() {
			return mListGroup.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
		/**
		 * Writes the title and count into the name and number text views of an already inflated
		 * header.
		 */
		public void getGenericView( View view, String title,
				String contactNum) {
			TextView groupName = (TextView) view
					.findViewById(R.id.c_defaultcontact_groupname);
			groupName.setText(title);
			TextView groupNumber = (TextView) view
					.findViewById(R.id.c_defaultcontact_contactnumber);
			groupNumber.setText(contactNum);
		}
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View v = convertView;

			if (convertView == null) {
				v = mInflater.inflate(R.layout.c_defaultcontact_list_group, null);
			}
			ImageView groupImage = (ImageView) v
					.findViewById(R.id.c_defaultcontact_groupimage);
			// Swaps the arrow image to match the expanded state, standing in for the indicator
			// removed in onCreate.
			if (isExpanded)
				groupImage.setImageResource(R.drawable.c_narrow_select);
			else
				groupImage.setImageResource(R.drawable.c_narrow);
			String groupName=getGroup(groupPosition).toString();
			// Example: a group holding 12 contacts shows [12] beside its name.
			String contactNum=("[" + getChildrenCount(groupPosition) + "]");
			getGenericView(v, groupName, contactNum);
			return v;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}
	/**
	 * Class which implements ServiceConnection.
	 */
	private class BeemServiceConnection implements ServiceConnection {
		/**
		 * C'tor.
		 */
		public BeemServiceConnection() {
		}

		/**
		 * Runs on every bind: stores the facade, sets the title icon named by the icon-name extra
		 * (empty when the intent has no extras), then decides whether to start a load.
		 */
		@Override
		public void onServiceConnected(final ComponentName componentName,
				final IBinder iBinder) {

			mXmppFacade = IXmppFacade.Stub.asInterface(iBinder);

			Bundle bundle = getIntent().getExtras();
			String strIconName = "";
			if (bundle != null) {
				strIconName = bundle.getString("icon-name");
			}
			Bitmap icon = Sharedutils.loadIcon(CDefaultContactsUI.this, mXmppFacade,strIconName);
			titleImage.setImageBitmap(icon);
			// Only a task that has never run is started. A running or finished task is left alone
			// when the service reconnects, unless it left no contacts (a lost connection drops
			// them): then a new task loads them. execute returns the same task object.
			if (mLoadWaitAsyncTask.getStatus() == AsyncTask.Status.FINISHED && mIDefaultContact == null) {
				// The task changes what the lists' adapters read, so the lists stay hidden until
				// it shows them again.
				eListView.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				mLoadWaitAsyncTask = new LoadWaitAsyncTask();
			}
			if (mLoadWaitAsyncTask.getStatus() == AsyncTask.Status.PENDING) {
				mLoadWaitAsyncTask = mLoadWaitAsyncTask.execute(mXmppFacade);
			}

		}

		/**
		 * Called when the service goes away while still bound, not on unbind. Dropping
		 * mIDefaultContact makes the flat list empty and lets the next onServiceConnected start a
		 * new load.
		 */
		@Override
		public void onServiceDisconnected(final ComponentName componentName) {
			mXmppFacade = null;
			mIDefaultContact = null;
			// Empties the banner; the all-contacts entry in mSelectListGroup stays until the next
			// load overwrites it.
			mFirstListGroup.clear();
			mAdapterBanner.notifyDataSetChanged();
			mAdapterContactList.notifyDataSetChanged();
			mAdapterBaseContactList.notifyDataSetChanged();
		}
	}
	
	/**
	 * One row's child views, stored as the row's tag by both list adapters.
	 */
	public final class ViewHolder {
		public TextView name;
		public TextView mobilePhone;
		public ImageView avatar;
		public Button mobilePhoneBtn;	
		public Button smsBtn;
	}

}
