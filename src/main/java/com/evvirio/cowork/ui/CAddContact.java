/*
 * Lets the user search for chat users by text, then add one to the roster or open their profile.
 * onCreate wires the find button and registers a receiver for connection-closed broadcasts.
 * onResume binds the service and onPause unbinds it, and mXmppFacade is set only between
 * onServiceConnected and onServiceDisconnected. A find click calls queryUser, stores the result in
 * mListContact and installs a fresh ContactAdapter that renders that list. Tapping a row opens a
 * dialog whose add button goes through OkListener to the roster. mListContact is shared by the
 * click handlers and the adapter, which both read it by position.
 */
package com.evvirio.cowork.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvirio.cowork.R;
import com.qualatec.project.beem.BeemService;
import com.qualatec.project.beem.service.Contact;
import com.qualatec.project.beem.service.aidl.IXmppFacade;
import com.qualatec.project.beem.utils.BeemBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

public class CAddContact extends Activity {

	private static final String TAG = "CAddContact";

	/**
	 * Request code used when adding a contact.
	 */
	protected static final int ADD_CONTACT_REQUEST_CODE = 101;
	/**
	 * The button that starts the user search.
	 */
	private Button findBtn;

	/**
	 * Intent targeting the Beem service.
	 */
	private static final Intent SERVICE_INTENT = new Intent();

	/**
	 * Prepare service intent.
	 */
	static {
		// Targets the service by explicit package and class names rather than by an action string.
		SERVICE_INTENT.setComponent(new ComponentName("com.evvirio.cowork",
				"com.qualatec.project.beem.BeemService"));
	}

	/**
	 * Layout inflater service.
	 */
	private LayoutInflater mInflater;
	/**
	 * The adapter used to display the contact rendering.
	 */
	private ContactAdapter mContactAdapter;

	/**
	 * Group names for new contact.
	 */
	private final List<String> mGroup = new ArrayList<String>();

	/**
	 * Service connection for bindService.
	 */
	private final ServiceConnection mServConn = new BeemServiceConnection();

	/**
	 * Beem Service interface.
	 */
	private IXmppFacade mXmppFacade;

	/**
	 * Receiver listening to connection and disconnection events.
	 */
	private final BeemBroadcastReceiver mReceiver = new BeemBroadcastReceiver();

	/**
	 * Listener that searches users matching the entered text.
	 */
	private View.OnClickListener mFindBtnListener = new FindBtnListener();

	/**
	 * Results of the last search. Each queryUser call replaces the whole list, and it becomes null
	 * if the call returns null, which getCount allows for.
	 */
	private List<Contact> mListContact = new ArrayList<Contact>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Hides the status bar for this activity's window.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.c_addcontact);

		findBtn = (Button) findViewById(R.id.c_addcontact_find_button);
		findBtn.setOnClickListener(mFindBtnListener);

		// Kept so ContactAdapter.getView can inflate rows without looking up the inflater each
		// time.
		mInflater = LayoutInflater.from(this);
		// Register for the "BeemConnectionClosed" broadcast.
		registerReceiver(mReceiver, new IntentFilter("BeemConnectionClosed"));
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with unbindService in onPause, so each resume/pause cycle binds once and unbinds
		// once; BIND_AUTO_CREATE starts the service if it is not running.
		bindService(new Intent(this, BeemService.class), mServConn,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unbindService(mServConn);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate, so the receiver lives exactly as long as the
		// activity.
		unregisterReceiver(mReceiver);
	}

	/**
	 * Service connection.
	 * 
	 */
	private class BeemServiceConnection implements ServiceConnection {

		/**
		 * Default constructor.
		 */
		public BeemServiceConnection() {
		}

		public void onServiceConnected(ComponentName className, IBinder service) {
			// Wraps the binder in a proxy; from here the find and add handlers can make remote
			// calls.
			mXmppFacade = IXmppFacade.Stub.asInterface(service);

		}

		public void onServiceDisconnected(ComponentName className) {
			// Null marks the service as gone; both click handlers check for it before any remote
			// call.
			mXmppFacade = null;
		}
	}

	/**
	 * Click listener that searches users matching the entered text and lists
	 * them.
	 */
	private class FindBtnListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			EditText findText = (EditText) CAddContact.this
					.findViewById(R.id.c_addcontact_find_editText);

			String findStr = findText.getText().toString();
			// Empty input shows a form error toast and no query is made.
			if (findStr.length() == 0) {
				Toast.makeText(CAddContact.this,
						getString(R.string.AddCBadForm), Toast.LENGTH_SHORT)
						.show();
			} else {
				
				// Nothing to search with until the service has connected.
				if (mXmppFacade == null) {
					return;
				}
				try {
					// On RemoteException the previous contents of mListContact are kept, and the
					// list below is rebuilt from them.
					mListContact = mXmppFacade
							.queryUser(findStr);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
				ListView findList = (ListView) findViewById(R.id.c_addcontact_listView);
				// A cache color hint of 0 is transparent, so the list does not paint a solid
				// background while scrolling.
				findList.setCacheColorHint(0);

				// A new adapter is made on each search; it reads mListContact directly, so it
				// shows whatever list the field holds when the rows are drawn.
				mContactAdapter = new ContactAdapter();

				findList.setAdapter(mContactAdapter);

				findList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							final int pos, long lpos) {

						// The add button captures the tapped row's JID when the dialog is built,
						// while the profile button reads mListContact.get(pos) again when it is
						// clicked.
						Dialog d = new AlertDialog.Builder(CAddContact.this)
								.setTitle("选择")
								.setPositiveButton(
										"添加好友",
										new OkListener(mListContact.get(pos)
												.getJID()))
								.setNeutralButton("查看资料",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.cancel();
												// The Contact is built from the JID only to produce
												// a URI, which CContactInfoUI receives as the intent
												// data.
												Contact c = new Contact(mListContact
														.get(pos).getJID());
												Intent in = new Intent(
														CAddContact.this,
														CContactInfoUI.class);
												in.setData(c.toUri());
												CAddContact.this
														.startActivity(in);
											}

										})
								.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.cancel();
											}
										}).create();
						d.show();
					}
				});
				// Asks the list to redraw its rows from mListContact.
				mContactAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Listener called when positive button is clicked.
	 * 
	 */
	private class OkListener implements DialogInterface.OnClickListener {
		/**
		 * contact jid.
		 */
		private String jid = "";

		public OkListener(String jid) {
			this.jid = jid;
		}

		/**
		 * Called when the positive button is clicked. Add a contact in Roster.
		 */
		public void onClick(DialogInterface dialog, int which) {
			try {

				if (mXmppFacade != null) {
					// A non-null roster entry means the JID is already a contact: its groups are
					// appended to mGroup and no add is attempted.
					if (mXmppFacade.getRoster().getContact(jid) != null) {
						mGroup.addAll(mXmppFacade.getRoster().getContact(jid)
								.getGroups());
						Toast.makeText(CAddContact.this,
								getString(R.string.AddCContactAlready),
								Toast.LENGTH_SHORT).show();
					} else {

						// The display name comes from getContact(jid) on the facade. The groups
						// are whatever mGroup holds, which is empty unless an earlier click on an
						// existing contact filled it. A null return counts as failure; on success
						// the activity closes.
						if (mXmppFacade.getRoster().addContact(
								jid,
								mXmppFacade.getContact(jid).getName(),
								mGroup.toArray(new String[mGroup.size()])) == null) {
							Toast.makeText(CAddContact.this,
									getString(R.string.AddCContactAddedError),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(CAddContact.this,
									getString(R.string.AddCContactAdded),
									Toast.LENGTH_SHORT).show();
							finish();
						}
					}
				}
			} catch (RemoteException e) {
				// Remote failures are shown to the user with the exception message and are also
				// logged.
				Toast.makeText(CAddContact.this, e.getMessage(),
						Toast.LENGTH_SHORT).show();
				Log.e(TAG, "Problem adding contact", e);
			}

		}
	}

	/**
	 * The adapter used to display the found contacts in the ListView.
	 * 
	 */
	class ContactAdapter extends BaseAdapter {
		public ContactAdapter() {
		}

		@Override
		public int getCount() {
			// A null list counts as zero rows, so the ListView stays empty instead of throwing.
			return (mListContact != null) ? mListContact.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mListContact.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; rows are identified by position, which is what the click
			// listener uses.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse the ViewHolder stored in their tag, so findViewById runs only
			// when a row is first inflated.
			if (convertView == null) {

				holder = new ViewHolder();

				convertView = mInflater.inflate(
						R.layout.c_addcontact_contacts, null);

				holder.jidText = (TextView) convertView
						.findViewById(R.id.c_addcontact_item_jid_textView);
				holder.nameText = (TextView) convertView
						.findViewById(R.id.c_addcontact_item_name_textView);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Both texts come from the same position in mListContact, so the shown JID and name
			// match what the click listener reads for that row.
			holder.jidText.setText(mListContact.get(position).getJID());

			holder.nameText.setText(mListContact.get(position).getName());
			return convertView;
		}
	}
	
	/**
	 * Holds the views of a list item.
	 * 
	 */
	public final class ViewHolder {
		/* view(s) */
		public TextView jidText;
		/**
		 * Filled once in getView when the row is inflated, then reused through the row's tag.
		 */
		public TextView nameText;
	}
}
