/*
 * Keeps the chats of one connection for bound clients: a ChatAdapter for each bare contact JID,
 * the set of JIDs counted as open, and the joined rooms by room JID. Chats the contact starts
 * arrive through Smack's chat listener, and chats the user starts arrive through createChat; both
 * paths go through getChatAdapter, so one address gets one adapter, and both add mChatListener.
 * That listener marks the chat open and, when no screen shows it, posts a notification and updates
 * the unread counts through the facade. The maps and the set are guarded by this object's lock.
 */
package com.qualatec.project.beem.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import com.evvirio.cowork.R;
import com.evvirio.cowork.ui.CChat;
import com.qualatec.project.beem.BeemService;
import com.qualatec.project.beem.service.aidl.IChat;
import com.qualatec.project.beem.service.aidl.IChatMUC;
import com.qualatec.project.beem.service.aidl.IChatManager;
import com.qualatec.project.beem.service.aidl.IMessageListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatStateManager;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * The chats of the connection: one-to-one chats by contact and the joined rooms. Its listener
 * raises a notification and counts the message when a chat is not on screen.
 */
public class BeemChatManager extends IChatManager.Stub {

	private static final String TAG = "BeemChatManager";

	private final XMPPConnection mConnection;
	private final BeemService mService;
	/** Every chat of the connection, by contact; Smack keeps delivering to them. */
	private final Map<String, ChatAdapter> mChats = new HashMap<String, ChatAdapter>();
	/** The contacts of the chats that are open (not closed since their last message). */
	private final Set<String> mOpenedChats = new LinkedHashSet<String>();
	private final Map<String, ChatMUCAdapter> mMUCChats = new HashMap<String, ChatMUCAdapter>();
	private final ChatListener mChatListener = new ChatListener();

	public BeemChatManager(XMPPConnection connection, BeemService service) {
		mConnection = connection;
		mService = service;
		// Makes Smack report the contacts' chat states.
		ChatStateManager.getInstance(connection);
		connection.getChatManager().addChatListener(new ChatManagerListener() {
			@Override
			public void chatCreated(Chat chat, boolean createdLocally) {
				// Chats created locally are skipped here because createChat adds the listener to
				// them itself.
				if (!createdLocally) {
					getChatAdapter(chat).addMessageListener(mChatListener);
				}
			}
		});
	}

	private synchronized ChatAdapter getChatAdapter(Chat chat) {
		// Keying by bare address makes every resource of a contact, e.g. a@b/phone and a@b/pc,
		// share one adapter: the one built for the first chat.
		String jid = StringUtils.parseBareAddress(chat.getParticipant());
		ChatAdapter adapter = mChats.get(jid);
		if (adapter == null) {
			adapter = new ChatAdapter(chat, mConnection, mService);
			mChats.put(jid, adapter);
		}
		return adapter;
	}

	/**
	 * The chat with a contact, created when there is none; the listener is added to it.
	 */
	@Override
	public IChat createChat(Contact contact, IMessageListener listener) {
		ChatAdapter adapter;
		synchronized (this) {
			// Contact JIDs are already bare, so this lookup uses the same key that getChatAdapter
			// stores under.
			adapter = mChats.get(contact.getJID());
			mOpenedChats.add(contact.getJID());
		}
		// The lookup and the creation are not under one lock, but getChatAdapter is synchronized,
		// so a second caller racing in gets the adapter that is already stored.
		if (adapter == null) {
			ChatManager chatManager = mConnection.getChatManager();
			adapter = getChatAdapter(chatManager.createChat(contact.getJID(), null));
			adapter.addMessageListener(mChatListener);
		}
		adapter.addMessageListener(listener);
		return adapter;
	}

	@Override
	public synchronized void destroyChat(IChat chat) throws RemoteException {
		// Only the open mark is removed; the adapter stays in mChats and keeps receiving messages,
		// and the next one marks the chat open again.
		mOpenedChats.remove(chat.getParticipant().getJID());
	}

	@Override
	public synchronized List<Contact> getOpenedChatList() {
		List<Contact> contacts = new ArrayList<Contact>();
		// The LinkedHashSet keeps the order in which chats were first marked open; a chat closed
		// and then opened again moves to the end.
		for (String jid : mOpenedChats) {
			contacts.add(mChats.get(jid).getParticipant());
		}
		return contacts;
	}

	@Override
	public synchronized IChatMUC getMUCChat(Contact contact) {
		return mMUCChats.get(contact.getJID());
	}

	/**
	 * Joins a room under the user's own name, without the room's old messages.
	 */
	@Override
	public IChatMUC createMUCChatWithLogin(Contact contact, IMessageListener listener) {
		MultiUserChat muc = new MultiUserChat(mConnection, contact.getJID());
		DiscussionHistory history = new DiscussionHistory();
		// Zero stanzas asks the room to send none of its past messages on join.
		history.setMaxStanzas(0);
		try {
			// The nickname is the local part of the user's JID, e.g. alice for alice@host/res;
			// join blocks for up to the reply timeout.
			muc.join(StringUtils.parseName(mConnection.getUser()), null, history, SmackConfiguration.getPacketReplyTimeout());
		} catch (XMPPException e) {
			Log.w(TAG, "Error while joining " + contact.getJID(), e);
			// On failure no adapter is stored and the caller gets null.
			return null;
		}
		ChatMUCAdapter adapter = new ChatMUCAdapter(muc, mService);
		adapter.addMessageListener(listener);
		synchronized (this) {
			mMUCChats.put(contact.getJID(), adapter);
		}
		return adapter;
	}

	public ChatListener getChatListener() {
		return mChatListener;
	}

	/**
	 * Notices the messages of chats that are not on screen.
	 */
	public class ChatListener extends IMessageListener.Stub {

		@Override
		public void processMessage(IChat chat, Message msg) throws RemoteException {
			Contact contact = chat.getParticipant();
			synchronized (BeemChatManager.this) {
				// Every incoming message puts the contact back in the open list, even one already
				// on screen or one without a body.
				mOpenedChats.add(contact.getJID());
			}
			// A message without a body, such as a bare chat-state notice, raises no notification
			// and no unread count.
			if (chat.isOpen() || msg.getBody() == null) {
				return;
			}
			Intent intent = new Intent(mService, CChat.class).setData(contact.toUri());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			String text = mService.getString(R.string.BeemChatManagerNewMessage);
			Notification notification = new Notification(R.drawable.c_icon_unread_msg, text, System.currentTimeMillis());
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.setLatestEventInfo(mService, contact.getName(), msg.getBody(),
					PendingIntent.getActivity(mService, contact.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT));
			// The id comes from the JID, so a newer message from the same contact replaces its
			// notification instead of stacking a new one.
			mService.sendNotification(contact.getJID().hashCode(), notification);
			mService.getBind().updateUnreadContactMessage(contact);
			mService.getBind().updateUnreadChatMessageUI();
		}

		@Override
		public void stateChanged(IChat chat) {
		}

		@Override
		public void processMUCMessage(IChatMUC chat, Message msg) {
		}
	}
}
