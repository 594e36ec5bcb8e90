/*
 * Shows one contact's card as a title, nickname, avatar and labelled rows, with buttons to
 * refresh, chat and go back. onResume binds the service, and onPause unbinds it and clears the
 * facade. On each connection LoadVCardAsyncTask loads the card off the UI thread, unless a card is
 * already shown. The task hands the card to showVCard, which rebuilds mItems for InfoListAdapter.
 * The broadcast receiver is registered from onCreate to onDestroy, whatever the binding does.
 */
package com.evvirio.cowork.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvirio.cowork.R;
import com.evvirio.cowork.utils.Sharedutils;
import com.evvirio.cowork.utils.UIutils;
import com.evvirio.cowork.vcard.VCardManager;
import com.qualatec.project.beem.service.Contact;
import com.qualatec.project.beem.service.aidl.IXmppFacade;
import com.qualatec.project.beem.utils.BeemBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smackx.packet.VCard;

/**
 * Contact card: the vCard the server holds for the contact of the intent's URI, who need not be
 * in the roster. Cards are cached by VCardManager; the refresh button fetches the card again.
 */
public class CContactInfoUI extends Activity {

	private static final String TAG = "CContactInfoUI";

	/**
	 * Names the service class explicitly, so binding reaches that component in this app's package
	 * without intent resolution.
	 */
	private static final Intent SERVICE_INTENT = new Intent();

	static {
		SERVICE_INTENT.setComponent(new ComponentName("com.evvirio.cowork",
				"com.qualatec.project.beem.BeemService"));
	}

	/**
	 * Built in onCreate from the intent's data URI; it gives the JID to load and the name used
	 * until the card has one.
	 */
	private Contact mContact;
	/**
	 * Non-null only between onServiceConnected and the next onPause or disconnect.
	 */
	private IXmppFacade mXmppFacade;
	/**
	 * True from a successful bindService until unbindService, so onResume never binds twice and
	 * onPause only unbinds a binding that was made.
	 */
	private boolean mBinded;
	private final ServiceConnection mServConn = new CoWorkServiceConnection();
	private final BeemBroadcastReceiver mReceiver = new BeemBroadcastReceiver();
	private VCardManager mVCardManager;
	/**
	 * Null until the first load has finished; then a rebind does not load again.
	 */
	private VCard mVCard;

	private TextView mTitleTextView;
	private ImageView mAvatarImageView;
	private TextView mNickNameTextView;
	private final List<InfoItem> mItems = new ArrayList<InfoItem>();
	private final InfoListAdapter mInfoListAdapter = new InfoListAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.c_viewuserinfo);
		mContact = new Contact(getIntent().getData());
		mVCardManager = new VCardManager(this);

		mTitleTextView = (TextView) findViewById(R.id.ViewUserTitle);
		mAvatarImageView = (ImageView) findViewById(R.id.ViewUserSelfIcon_ImageView);
		mNickNameTextView = (TextView) findViewById(R.id.ViewUserNickName_TextView);
		// The title shows the roster name at first; showVCard replaces it once the card arrives.
		mTitleTextView.setText(mContact.getName());
		((ListView) findViewById(R.id.viewuser_list)).setAdapter(mInfoListAdapter);

		findViewById(R.id.view_ref_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Between onPause and the next connection there is no facade, so a click then does
				// nothing.
				if (mXmppFacade != null) {
					// Each click starts its own task, so several refreshes can run at once and the
					// last one to finish fills the screen.
					new LoadVCardAsyncTask(true).execute(mXmppFacade);
				}
			}
		});
		findViewById(R.id.view_chat_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CContactInfoUI.this, CChat.class);
				intent.setData(mContact.toUri());
				startActivity(intent);
			}
		});
		findViewById(R.id.viewuser_back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 注册连接关闭的广播
		registerReceiver(mReceiver, new IntentFilter("BeemConnectionClosed"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!mBinded) {
			// A failed bind leaves the flag false, so the next onResume tries again.
			mBinded = bindService(SERVICE_INTENT, mServConn, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mBinded) {
			unbindService(mServConn);
			mBinded = false;
		}
		// A running task keeps the facade it was given in execute, so clearing the field does not
		// stop it.
		mXmppFacade = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	private class CoWorkServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mXmppFacade = IXmppFacade.Stub.asInterface(service);
			// A rebind while the first load is still running also sees null here and starts a
			// second load.
			if (mVCard == null) {
				new LoadVCardAsyncTask(false).execute(mXmppFacade);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mXmppFacade = null;
		}
	}

	/**
	 * Loads the card off the UI thread: the cached one unless it is missing or its avatar changed,
	 * or, on refresh, the server's. The avatar is read from the cache that loading filled, under
	 * the card's avatar hash (SAHASH).
	 */
	private class LoadVCardAsyncTask extends AsyncTask<IXmppFacade, Integer, VCard> {
		private final boolean mRefresh;
		private Bitmap mAvatar;

		public LoadVCardAsyncTask(boolean refresh) {
			mRefresh = refresh;
		}

		@Override
		protected VCard doInBackground(IXmppFacade... params) {
			// The facade comes in as a parameter rather than from mXmppFacade, which onPause may
			// clear in the meantime.
			IXmppFacade xmppFacade = params[0];
			String jid = mContact.getJID();
			VCard vcard = null;
			if (mRefresh) {
				vcard = UIutils.refVCard(CContactInfoUI.this, xmppFacade, jid);
				try {
					// The refreshed card is cached as the UTF-8 bytes of its string form; a
					// caching error is only logged, and the card is still shown.
					mVCardManager.putVCard(jid, vcard.toString().getBytes("UTF-8"));
				} catch (Exception e) {
					Log.e(TAG, "Error while caching the vCard", e);
				}
			} else {
				// downloadVCard runs first, so loadVCard then reads whatever the cache holds; only
				// when the cache gives nothing is the card fetched with UIutils.getVCard.
				mVCardManager.downloadVCard(CContactInfoUI.this, xmppFacade, jid);
				vcard = mVCardManager.loadVCard(jid);
				if (vcard == null) {
					vcard = UIutils.getVCard(CContactInfoUI.this, xmppFacade, jid);
				}
			}
			// Loaded here so that decoding the bitmap stays off the UI thread; onPostExecute reads
			// mAvatar only after doInBackground has returned.
			mAvatar = Sharedutils.loadAvatar(CContactInfoUI.this, vcard.getField("SAHASH"));
			return vcard;
		}

		@Override
		protected void onPostExecute(VCard vcard) {
			mVCard = vcard;
			showVCard(vcard);
			if (mAvatar != null) {
				mAvatarImageView.setImageBitmap(mAvatar);
			} else {
				// Without a cached avatar the default icon is shown, which also replaces an avatar
				// from an earlier load.
				mAvatarImageView.setImageResource(R.drawable.c_icon);
			}
		}
	}

	private void showVCard(VCard vcard) {
		String name = vcard.getField("NAME");
		// For example, a card with NAME "" shows mContact.getName() both as the title and in the
		// first row.
		if (name == null || "".equals(name)) {
			name = mContact.getName();
		}
		mTitleTextView.setText(name);
		mNickNameTextView.setText(vcard.getNickName());

		// Cleared first, so a refresh replaces the rows instead of appending a second set.
		mItems.clear();
		addItem("姓名", name, false);
		addItem("昵称", vcard.getNickName(), false);
		// Rows keep this order, work before home, and appear only for non-empty values; if both
		// work and home mobiles are set, two rows are labelled 手机. The true flag gives the row a
		// dial button.
		addItem("手机", vcard.getPhoneWork("CELL"), true);
		addItem("手机", vcard.getPhoneHome("CELL"), true);
		addItem("电话", vcard.getPhoneWork("VOICE"), true);
		addItem("电话", vcard.getPhoneHome("VOICE"), true);
		addItem("邮箱", vcard.getEmailWork(), false);
		addItem("邮箱", vcard.getEmailHome(), false);
		addItem("单位", vcard.getOrganization(), false);
		addItem("部门", vcard.getOrganizationUnit(), false);
		addItem("职务", vcard.getField("TITLE"), false);
		mInfoListAdapter.notifyDataSetChanged();
	}

	/**
	 * Only fields the card holds get a row.
	 */
	private void addItem(String label, String text, boolean isPhone) {
		if (text != null && !"".equals(text)) {
			mItems.add(new InfoItem(label, text, isPhone));
		}
	}

	private static class InfoItem {
		String label;
		String text;
		boolean isPhone;

		InfoItem(String label, String text, boolean isPhone) {
			this.label = label;
			this.text = text;
			this.isPhone = isPhone;
		}
	}

	private class InfoListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.c_viewuserinfo_item, null);
			}
			// Final so the click listener dials this row's value.
			final InfoItem item = mItems.get(position);
			((TextView) convertView.findViewById(R.id.contactview_item_label)).setText(item.label);
			((TextView) convertView.findViewById(R.id.contactview_item_text)).setText(item.text);
			View mobileButton = convertView.findViewById(R.id.contactview_item_mobile);
			// The dial button shows on phone rows only.
			mobileButton.setVisibility(item.isPhone ? View.VISIBLE : View.GONE);
			// A new listener on every bind, so a recycled row dials its current value and not that
			// of the row it showed before.
			mobileButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// ACTION_DIAL only opens the dialer with the number filled in; the row text
					// goes after "tel:" unchanged.
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + item.text)));
				}
			});
			return convertView;
		}
	}
}
