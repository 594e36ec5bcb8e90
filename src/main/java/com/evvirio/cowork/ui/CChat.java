/*
 * Binds to BeemService on every resume and unbinds on every pause. Once connected, it fetches the
 * chat manager and our own bare JID, then LoadWaitAsyncTask resolves the contact's display name
 * off the UI thread and openChat opens the chat and loads its stored messages. Every message
 * passes through addMessage and addBody into mListMessages, split into text rows and picture rows,
 * and MessagesListAdapter renders those rows. Listener callbacks arrive on other threads and only
 * post work to mHandler, so mListMessages is touched on the UI thread alone. onResume rebuilds
 * mContact before binding, so the service callbacks and the task see the current contact.
 */
package com.evvirio.cowork.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvirio.cowork.R;
import com.evvirio.cowork.cache.BitmapCacher;
import com.evvirio.cowork.modle.SNSEmoticonAdapter;
import com.evvirio.cowork.ui.bean.MessagePicture;
import com.evvirio.cowork.utils.AsyncImageLoader;
import com.evvirio.cowork.utils.BitmapUtils;
import com.evvirio.cowork.utils.UIutils;
import com.qualatec.project.beem.service.Contact;
import com.qualatec.project.beem.service.Message;
import com.qualatec.project.beem.service.UserInfo;
import com.qualatec.project.beem.service.aidl.IChat;
import com.qualatec.project.beem.service.aidl.IChatMUC;
import com.qualatec.project.beem.service.aidl.IChatManager;
import com.qualatec.project.beem.service.aidl.IMessageListener;
import com.qualatec.project.beem.service.aidl.IRoster;
import com.qualatec.project.beem.service.aidl.IXmppFacade;
import com.qualatec.project.beem.ui.dialogs.builders.ChatList;
import com.qualatec.project.beem.utils.BeemBroadcastReceiver;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Chat with one contact, or with a room when the contact URI carries the MUC flag. Opened with
 * the contact's URI (Contact.toUri()) as intent data.
 */
public class CChat extends Activity {

	private static final String TAG = "CChat";

	/**
	 * An explicit component, so the bind reaches BeemService in this package.
	 */
	private static final Intent SERVICE_INTENT = new Intent();

	/**
	 * A picture token in a body (":)0012jpg") names the file <number>.jpg in this directory, the
	 * one CChatHistoryUI reads pictures from.
	 */
	private static final String PICTURE_DIR_PATH = new StringBuilder().append(
		"/mnt/sdcard").append(File.separator).append("CoWork").append(
		File.separator).append("picture").toString();
	/**
	 * 0* swallows leading zeros: ":)0012jpg" captures "12", giving 12.jpg, and ":)000jpg" leaves
	 * the last zero to \d+, giving 0.jpg.
	 */
	private static final Pattern PICTURE_PATTERN = Pattern.compile(":\\)0*(\\d+)jpg");

	static {
		SERVICE_INTENT.setComponent(new ComponentName("com.evvirio.cowork",
				"com.qualatec.project.beem.BeemService"));
	}

	private Contact mContact;
	private String mContactName;
	private IXmppFacade mXmppFacade;
	private IChatManager mChatManager;
	private IChat mChat;
	private IChatMUC mChatMUC;
	/**
	 * True only while bindService has succeeded, so onPause unbinds only a live binding and
	 * onResume never binds twice.
	 */
	private boolean mBinded;
	private final ServiceConnection mServConn = new CoWorkServiceConnection();
	private final IMessageListener mMessageListener = new OnMessageListener();
	private final BeemBroadcastReceiver mReceiver = new BeemBroadcastReceiver();
	private final AsyncImageLoader mAsyncImageLoader = new AsyncImageLoader();
	private final Handler mHandler = new Handler();

	private SharedPreferences mSettings;
	/**
	 * The nickname, or the account username when the nickname is empty; set in onResume.
	 */
	private String mySelfName;
	/**
	 * Filled when the service connects and left empty if getUserInfo returns null or fails; rows
	 * whose sender equals it are drawn as ours.
	 */
	private String mSelfBareJid = "";

	private TextView mContactNameTextView;
	private TextView mContactStatusMsgTextView;
	private TextView mContactChatState;
	private ImageView mContactIcon;
	private ListView mMessagesListView;
	private EditText mInputField;
	private GridView mEmoticonGrid;

	/**
	 * Holds MessageText and MessagePicture entries; getView tells them apart with instanceof.
	 */
	private final List<Object> mListMessages = new ArrayList<Object>();
	/**
	 * Must be notified after every change to mListMessages, which refreshMessages does.
	 */
	private final MessagesListAdapter mMessagesListAdapter = new MessagesListAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.c_chat);
		mSettings = PreferenceManager.getDefaultSharedPreferences(this);

		mContactNameTextView = (TextView) findViewById(R.id.chat_contact_name);
		mContactStatusMsgTextView = (TextView) findViewById(R.id.chat_contact_status_msg);
		mContactChatState = (TextView) findViewById(R.id.chat_contact_chat_state);
		mContactIcon = (ImageView) findViewById(R.id.chat_contact_icon);
		mMessagesListView = (ListView) findViewById(R.id.chat_messages);
		mMessagesListView.setAdapter(mMessagesListAdapter);
		mInputField = (EditText) findViewById(R.id.chat_input);

		findViewById(R.id.chat_send_message).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});

		// 表情
		mEmoticonGrid = (GridView) findViewById(R.id.Emoticon_GridView01);
		mEmoticonGrid.setAdapter(new SNSEmoticonAdapter(this));
		// Hidden until the emoticon button shows it.
		mEmoticonGrid.setVisibility(View.GONE);
		mEmoticonGrid.setOnItemClickListener(new EmoticonsListOnClick());
		findViewById(R.id.chat_emoticon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles between the emoticon grid and the soft keyboard, as CNewblog2UI does.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (mEmoticonGrid.getVisibility() == View.VISIBLE) {
					mEmoticonGrid.setVisibility(View.GONE);
					if (imm != null) {
						imm.showSoftInput(mInputField, 0);
					}
				} else {
					if (imm != null) {
						imm.hideSoftInputFromWindow(mInputField.getWindowToken(), 0);
					}
					mEmoticonGrid.setVisibility(View.VISIBLE);
				}
			}
		});

		// 注册连接关闭的广播
		registerReceiver(mReceiver, new IntentFilter("BeemConnectionClosed"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on every resume, so an intent stored by onNewIntent opens the new contact.
		mContact = new Contact(getIntent().getData());
		mySelfName = mSettings.getString("account_nickname", "");
		// An empty nickname falls back to the username.
		if (mySelfName.equals("")) {
			mySelfName = mSettings.getString("account_username", "");
		}
		if (!mBinded) {
			// If the bind fails, mBinded stays false and the next resume tries again.
			mBinded = bindService(SERVICE_INTENT, mServConn, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closing the chat lets the service count and notify new messages again.
		try {
			if (mChat != null) {
				mChat.setOpen(false);
				mChat.removeMessageListener(mMessageListener);
			}
			if (mChatMUC != null) {
				mChatMUC.setOpen(false);
				mChatMUC.removeMessageListener(mMessageListener);
			}
		} catch (RemoteException e) {
			Log.e(TAG, "Error while closing the chat", e);
		}
		// Cleared even when closing failed, because these proxies belong to the binding that is
		// about to be dropped; sendMessage does nothing until openChat runs again.
		mChat = null;
		mChatMUC = null;
		if (mBinded) {
			unbindService(mServConn);
			mBinded = false;
		}
		mXmppFacade = null;
		mChatManager = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistered here and not in onPause, matching the registration made in onCreate.
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.chat, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.chat_menu_change_chat:
			try {
				if (mChatManager != null) {
					// Shows the service's list of open chats so the user can switch to another
					// one.
					new ChatList(this, mChatManager.getOpenedChatList()).create().show();
				}
			} catch (RemoteException e) {
				Log.e(TAG, "Error while listing the opened chats", e);
			}
			return true;
		case R.id.chat_menu_close_chat:
			try {
				if (mChatManager != null && mChat != null) {
					// Only a 1:1 chat is destroyed here; the activity finishes whether or not that
					// succeeded.
					mChatManager.destroyChat(mChat);
				}
			} catch (RemoteException e) {
				Log.e(TAG, "Error while closing the chat", e);
			}
			finish();
			return true;
		case R.id.chat_menu_history:
			Intent intent = new Intent(this, CChatHistoryUI.class);
			// History opens for the same contact URI that this screen was opened with.
			intent.setData(mContact.toUri());
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private class CoWorkServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mXmppFacade = IXmppFacade.Stub.asInterface(service);
			try {
				mChatManager = mXmppFacade.getChatManager();
				UserInfo userInfo = mXmppFacade.getUserInfo();
				if (userInfo != null) {
					mSelfBareJid = StringUtils.parseBareAddress(userInfo.getJid());
				}
			} catch (RemoteException e) {
				Log.e(TAG, "Error while getting the chat manager", e);
			}
			// Started even if reading the chat manager failed; openChat then fills the header and
			// stops.
			new LoadWaitAsyncTask().execute(mXmppFacade);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mXmppFacade = null;
			mChatManager = null;
		}
	}

	/**
	 * Looks up the contact's name (roster name, else the vCard's NAME or NICKNAME, which may
	 * need the server), then opens the chat so its rows carry that name.
	 */
	private class LoadWaitAsyncTask extends AsyncTask<IXmppFacade, Integer, String> {

		@Override
		protected String doInBackground(IXmppFacade... params) {
			IXmppFacade xmppFacade = params[0];
			String name = null;
			try {
				IRoster roster = xmppFacade.getRoster();
				// The roster name is preferred when the contact is in the roster.
				Contact c = (roster != null) ? roster.getContact(mContact.getJID()) : null;
				if (c != null) {
					name = c.getName();
				}
			} catch (RemoteException e) {
				Log.e(TAG, "Error while reading the roster", e);
			}
			// The vCard is consulted only outside rooms, and only when the roster gave no name or
			// gave the bare JID itself, for example a roster name equal to user@host.
			if (!mContact.isMUC() && (name == null || name.equals(mContact.getJID()))) {
				VCard vcard = UIutils.getVCard(CChat.this, xmppFacade, mContact.getJID());
				// The vCard's NAME field wins over its nickname.
				name = (vcard.getField("NAME") != null) ? vcard.getField("NAME") : vcard.getNickName();
			}
			// Falls back to the name that Contact holds when every lookup gave nothing or an empty
			// string.
			return (name == null || "".equals(name)) ? mContact.getName() : name;
		}

		@Override
		protected void onPostExecute(String name) {
			// The screen may have been paused, and unbound, meanwhile.
			if (mXmppFacade != null) {
				mContactName = name;
				openChat();
			}
		}
	}

	/**
	 * Fills the header, opens the chat (or the room) with our listener, clears its unread count
	 * and lists the messages it holds.
	 */
	private void openChat() {
		mContactNameTextView.setText(mContactName);
		// Shows whatever showAvatar returns right away; avatarLoaded replaces it when the loader
		// delivers the image.
		mContactIcon.setImageDrawable(mAsyncImageLoader.showAvatar(this, mXmppFacade, mContact,
				new AsyncImageLoader.AvatarCallback() {
					@Override
					public void avatarLoaded(Drawable drawable, String imageUrl) {
						mContactIcon.setImageDrawable(drawable);
					}
				}));
		try {
			IRoster roster = mXmppFacade.getRoster();
			if (roster != null) {
				mContactStatusMsgTextView.setText(roster.getPresence(mContact.getJID()).getStatusText());
			}
			// Without a chat manager the header is filled but no chat is opened and no messages
			// are listed.
			if (mChatManager == null) {
				return;
			}
			List<Message> messages = new ArrayList<Message>();
			if (mContact.isMUC()) {
				// An existing room chat is reused, and a new one is created with login only when
				// the service has none.
				mChatMUC = mChatManager.getMUCChat(mContact);
				if (mChatMUC == null) {
					mChatMUC = mChatManager.createMUCChatWithLogin(mContact, mMessageListener);
				}
				if (mChatMUC != null) {
					mChatMUC.addMessageListener(mMessageListener);
					mChatMUC.setOpen(true);
					messages = mChatMUC.getMessages();
				}
			} else {
				mChat = mChatManager.createChat(mContact, mMessageListener);
				if (mChat != null) {
					mChat.setOpen(true);
					messages = mChat.getMessages();
				}
			}
			// Clears the contact's unread count and refreshes the unread indicator, since the chat
			// is now on screen.
			mXmppFacade.removeUnreadContactMessage(mContact);
			mXmppFacade.updateUnreadChatMessageUI();
			// Cleared before refilling, so reopening after a pause does not list the stored
			// messages twice.
			mListMessages.clear();
			for (Message msg : messages) {
				addMessage(msg);
			}
			refreshMessages();
		} catch (RemoteException e) {
			Log.e(TAG, "Error while opening the chat", e);
		}
	}

	/**
	 * Sends the typed text (empty text sends nothing). A 1:1 message is listed here; a room sends
	 * each message back to its sender, so that copy is listed through processMUCMessage.
	 */
	private void sendMessage() {
		String inputContent = mInputField.getText().toString();
		if ("".equals(inputContent)) {
			return;
		}
		// Rooms need the group-chat type; a 1:1 chat uses the plain chat type.
		Message msgToSend = new Message(mContact.getJID(),
				mContact.isMUC() ? Message.MSG_TYPE_GROUP_CHAT : Message.MSG_TYPE_CHAT);
		msgToSend.setBody(inputContent);
		try {
			if (mChatMUC != null) {
				mChatMUC.sendMessage(msgToSend);
			} else if (mChat != null) {
				mChat.sendMessage(msgToSend);
				// Only the 1:1 copy is listed locally, under our own JID and name, with the
				// timestamp of the sent message.
				addBody(mSelfBareJid, mySelfName, inputContent, msgToSend.getTimestamp());
				refreshMessages();
			} else {
				// With no chat open, the typed text stays in the field.
				return;
			}
			// The field is cleared only after sending succeeded; a RemoteException leaves the text
			// in place.
			mInputField.setText(null);
		} catch (RemoteException e) {
			Log.e(TAG, "Error while sending the message", e);
		}
	}

	/**
	 * Lists one message of the chat. In a 1:1 chat a message not from the contact is our own; in
	 * a room the sender is the nick (the real user when the server names it), ours when it is our
	 * name.
	 */
	private void addMessage(Message msg) {
		String from;
		String name;
		if (mContact.isMUC()) {
			from = msg.getFrom();
			name = msg.getNickName();
			if (name == null || "".equals(name)) {
				name = StringUtils.parseResource(from);
			} else if (name.indexOf('@') != -1) {
				// A nick that is a full address is cut to its local part: user@host gives "user".
				name = StringUtils.parseName(name);
			}
			// Matching either the local part of our JID or our display name marks the row as ours.
			if (name.equals(StringUtils.parseName(mSelfBareJid)) || name.equals(mySelfName)) {
				from = mSelfBareJid;
				name = mySelfName;
			} else if ("".equals(name)) {
				// An empty sender name falls back to the contact's name.
				name = mContactName;
			}
		} else if (mContact.getJID().equals(StringUtils.parseBareAddress(msg.getFrom()))) {
			from = mContact.getJID();
			name = mContactName;
		} else {
			from = mSelfBareJid;
			name = mySelfName;
		}
		String body = msg.getBody();
		if (msg.getType() == Message.MSG_TYPE_ERROR) {
			// Error messages are always listed, even without a body, and are flagged so getView
			// draws them in red.
			mListMessages.add(new CChatHistoryUI.MessageText(from, name, (body == null) ? "" : body, true, msg.getTimestamp()));
		} else if (body != null) {
			addBody(from, name, body, msg.getTimestamp());
		}
	}

	/**
	 * Lists a body as text rows, with a picture row for each picture token whose file exists.
	 */
	private void addBody(String from, String name, String body, Date date) {
		// For "hi :)12jpg bye" with 12.jpg present, this adds "hi ", a picture row and " bye"; if
		// the file is missing, start does not move and the token stays in the text.
		Matcher m = PICTURE_PATTERN.matcher(body);
		int start = 0;
		while (m.find()) {
			File pictureFile = new File(PICTURE_DIR_PATH, m.group(1) + ".jpg");
			if (pictureFile.exists()) {
				if (m.start() > start) {
					mListMessages.add(new CChatHistoryUI.MessageText(from, name, body.substring(start, m.start()), false, date));
				}
				mListMessages.add(new MessagePicture(from, name, pictureFile.getPath(), date));
				start = m.end();
			}
		}
		// Adds the text left after the last picture; a body that is only a picture token yields a
		// single picture row.
		if (start < body.length()) {
			mListMessages.add(new CChatHistoryUI.MessageText(from, name, body.substring(start), false, date));
		}
	}

	private void refreshMessages() {
		mMessagesListAdapter.notifyDataSetChanged();
		// Selecting past the last row scrolls the list to the end.
		mMessagesListView.setSelection(mListMessages.size());
	}

	/**
	 * Same day: the time only; else date and time.
	 */
	private String formatDate(Date date) {
		if (date == null) {
			return "";
		}
		DateFormat day = DateFormat.getDateInstance();
		// Compares the date-only text of now and of the message to decide whether it is today.
		if (day.format(new Date()).equals(day.format(date))) {
			return DateFormat.getTimeInstance(DateFormat.MEDIUM).format(date);
		}
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(date);
	}

	/**
	 * Called on the binder or Smack thread: every change goes to the UI thread through mHandler.
	 */
	private class OnMessageListener extends IMessageListener.Stub {
		@Override
		public void processMessage(IChat chat, final Message msg) throws RemoteException {
			// Messages whose bare sender is not this contact are dropped, so another chat's
			// messages never show here.
			if (!mContact.getJID().equals(StringUtils.parseBareAddress(msg.getFrom()))) {
				return;
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					addMessage(msg);
					refreshMessages();
				}
			});
		}

		@Override
		public void stateChanged(IChat chat) throws RemoteException {
			// The state is read on the calling thread, before posting, so the runnable uses that
			// value.
			final String state = chat.getState();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// "paused" has no text of its own, so it shows nothing, as an unknown state.
					String text = "";
					if ("active".equals(state)) {
						text = getString(R.string.chat_state_active);
					} else if ("composing".equals(state)) {
						text = getString(R.string.chat_state_composing);
					} else if ("gone".equals(state)) {
						text = getString(R.string.chat_state_gone);
					} else if ("inactive".equals(state)) {
						text = getString(R.string.chat_state_inactive);
					}
					mContactChatState.setText(text);
				}
			});
		}

		@Override
		public void processMUCMessage(IChatMUC chat, final Message msg) throws RemoteException {
			// Room messages are listed without filtering by sender, including the echo of our own
			// messages.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					addMessage(msg);
					refreshMessages();
				}
			});
		}
	}

	// 表情列表
	private class EmoticonsListOnClick implements AdapterView.OnItemClickListener {
		@SuppressWarnings("unchecked")
		public void onItemClick(AdapterView<?> parent, View convertView, int pos, long id) {
			// Inserts the code at the caret and renders the smileys, as SmiliesEditText.insertIcon.
			HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(pos);
			String code = (String) item.get("ItemText");
			SpannableStringBuilder text = new SpannableStringBuilder(mInputField.getText().toString());
			// getSelectionEnd gives -1 when the field has no caret, and the code is then appended
			// at the end.
			int selection = mInputField.getSelectionEnd();
			if (selection < 0) {
				selection = text.length();
			}
			text.insert(selection, code);
			// setText moves the caret to the start, so it is placed again on the next line.
			mInputField.setText(UIutils.addSmileySpans(CChat.this, text));
			// Puts the caret right after the inserted code.
			mInputField.setSelection(selection + code.length());
		}
	}

	private class MessagesListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mListMessages.size();
		}

		@Override
		public Object getItem(int position) {
			return mListMessages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView;
			Object item = mListMessages.get(position);
			if (item instanceof MessagePicture) {
				final MessagePicture message = (MessagePicture) item;
				// Picture rows are always inflated anew and get no tag, so the tag check below
				// never reuses one as a text row.
				rowView = getLayoutInflater().inflate(R.layout.chat_picture, null);
				TextView msgName = (TextView) rowView.findViewById(R.id.chatmessagename);
				msgName.setText(message.getNickName());
				msgName.setTextColor(getResources().getColor(
						mSelfBareJid.equals(message.getFrom()) ? R.color.green_my : R.color.blue_you));
				ImageView imageView = (ImageView) rowView.findViewById(R.id.chatmessagepicture);
				// Decoded on the UI thread the first time; later calls come from the cache.
				imageView.setImageBitmap(loadPicture(message.getPictureFilePath()));
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(CChat.this, CGestureImageView.class);
						intent.putExtra("imageFilePath", message.getPictureFilePath());
						startActivity(intent);
					}
				});
				TextView msgDate = (TextView) rowView.findViewById(R.id.chatmessagedate);
				msgDate.setText(formatDate(message.getTimestamp()));
			} else {
				CChatHistoryUI.MessageText message = (CChatHistoryUI.MessageText) item;
				ViewHolder holder;
				if (convertView != null && convertView.getTag() instanceof ViewHolder) {
					rowView = convertView;
					holder = (ViewHolder) convertView.getTag();
				} else {
					rowView = getLayoutInflater().inflate(R.layout.chat_msg_row, null);
					holder = new ViewHolder();
					holder.name = (TextView) rowView.findViewById(R.id.chatmessagename);
					holder.date = (TextView) rowView.findViewById(R.id.chatmessagedate);
					holder.text = (TextView) rowView.findViewById(R.id.chatmessagetext);
					rowView.setTag(holder);
				}
				holder.name.setText(message.getName());
				holder.name.setTextColor(getResources().getColor(
						mSelfBareJid.equals(message.getBareJid()) ? R.color.green_my : R.color.blue_you));
				// Clears any error mark that a recycled row kept from an earlier error message.
				holder.name.setError(null);
				//解析表情字串
				holder.text.setText(UIutils.addSmileySpans(CChat.this, message.getMessage()));
				holder.date.setText(formatDate(message.getTimestamp()));
				// An error row shows the error text in red in place of the sender's name.
				if (message.isError()) {
					String err = getString(R.string.chat_error);
					holder.name.setText(err);
					holder.name.setTextColor(Color.RED);
					holder.name.setError(err);
				}
			}
			return rowView;
		}
	}

	/**
	 * A thumbnail of the picture, decoded once per file as CChatHistoryUI does.
	 */
	private Bitmap loadPicture(String imageFilePath) {
		BitmapCacher bmpCacher = BitmapCacher.getCacher();
		Bitmap bmp = bmpCacher.get(imageFilePath);
		if (bmp == null) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first pass only measures the image, without allocating pixels, so the sample
			// size can be chosen before the real decode.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imageFilePath, opts);
			opts.inSampleSize = BitmapUtils.computeSampleSize(opts, 80, 16384);
			opts.inJustDecodeBounds = false;
			bmp = BitmapFactory.decodeFile(imageFilePath, opts);
			if (bmp != null) {
				// Only successful decodes are cached, so a missing or broken file is tried again
				// next time.
				bmpCacher.put(imageFilePath, bmp);
			}
		}
		return bmp;
	}

	/**
	 * Views of a message row. direction tells CChatHistoryUI's voice rows apart: 0 received, 1 sent.
	 */
	static class ViewHolder {
		int direction;
		TextView text;
		TextView date;
		TextView name;
	}
}
