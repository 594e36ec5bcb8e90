/*
 * Wraps one Smack chat for bound clients. The constructor resolves the contact's roster name and
 * registers MsgListener on the Smack chat. Incoming and sent messages both pass through
 * addMessage, which keeps the latest 1000 in memory and saves each message with a body to the
 * history when external storage is mounted. Remote listeners live in a RemoteCallbackList, so
 * every broadcast is wrapped in beginBroadcast and finishBroadcast. mIsOpen is set by the screen
 * that shows the chat, and BeemChatManager's listener reads it to decide whether to notify.
 */
package com.qualatec.project.beem.service;

import android.content.Context;
import android.os.Environment;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.qualatec.project.beem.service.aidl.IChat;
import com.qualatec.project.beem.service.aidl.IMessageListener;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.ChatStateListener;

/**
 * A one-to-one chat over a Smack chat: it keeps the messages and the contact's chat state, hands
 * them to its listeners and writes each message to the chat history.
 */
public class ChatAdapter extends IChat.Stub {

	private static final String TAG = "ChatAdapter";
	private static final int HISTORY_MAX_SIZE = 1000;

	private final Chat mAdaptee;
	private final Connection mConnection;
	private final Context mContext;
	private final Contact mParticipant;
	/**
	 * Copy-on-write, so a client can iterate getMessages while the listener thread appends.
	 */
	private final List<Message> mMessages = new CopyOnWriteArrayList<Message>();
	private final RemoteCallbackList<IMessageListener> mRemoteListeners = new RemoteCallbackList<IMessageListener>();
	private String mState;
	private boolean mIsOpen;

	public ChatAdapter(Chat chat, Connection connection, Context context) {
		mAdaptee = chat;
		mConnection = connection;
		mContext = context;
		// A contact with no roster entry gets a null name here, and Contact then falls back to the
		// bare JID.
		RosterEntry entry = connection.getRoster().getEntry(StringUtils.parseBareAddress(chat.getParticipant()));
		mParticipant = new Contact(chat.getParticipant(), entry == null ? null : entry.getName());
		chat.addMessageListener(new MsgListener());
	}

	@Override
	public void sendMessage(Message message) throws RemoteException {
		org.jivesoftware.smack.packet.Message send = new org.jivesoftware.smack.packet.Message();
		// Addressed to the bare JID, so the server chooses the contact's resource.
		send.setTo(mParticipant.getJID());
		send.setBody(message.getBody());
		send.setType(org.jivesoftware.smack.packet.Message.Type.chat);
		try {
			mAdaptee.sendMessage(send);
		} catch (XMPPException e) {
			Log.w(TAG, "Error while sending message", e);
		}
		// The sender is set to our full address before storing, so stored messages show who sent
		// them.
		message.setFrom(mConnection.getUser());
		addMessage(message, StringUtils.parseName(mConnection.getUser()));
	}

	@Override
	public Contact getParticipant() {
		return mParticipant;
	}

	@Override
	public void addMessageListener(IMessageListener listen) {
		if (listen != null) {
			mRemoteListeners.register(listen);
		}
	}

	@Override
	public void removeMessageListener(IMessageListener listen) {
		if (listen != null) {
			mRemoteListeners.unregister(listen);
		}
	}

	@Override
	public String getState() {
		return mState;
	}

	@Override
	public void setOpen(boolean isOpen) {
		mIsOpen = isOpen;
	}

	@Override
	public boolean isOpen() {
		return mIsOpen;
	}

	@Override
	public List<Message> getMessages() {
		return Collections.unmodifiableList(mMessages);
	}

	private void addMessage(Message msg, String who) {
		// Caps the list: the 1001st message removes the oldest one, so at most 1000 are kept.
		if (mMessages.size() == HISTORY_MAX_SIZE) {
			mMessages.remove(0);
		}
		mMessages.add(msg);
		if (msg.getBody() != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// The contact's records are written as a room's: who is the sender's full address, or
			// our own name for our messages.
			ChatMUCAdapter.saveHistory(mContext, msg, who);
		}
	}

	private class MsgListener implements ChatStateListener {

		@Override
		public void processMessage(Chat chat, org.jivesoftware.smack.packet.Message message) {
			Message msg = new Message(message);
			// A group invitation is no chat message: JoinGroupMsgPacketListener shows it.
			if (msg.getBody() == null && msg.getType() != Message.MSG_TYPE_ERROR
					|| msg.getExtension("joinGroup-confirm", "jabbe:iq:group") != null) {
				return;
			}
			addMessage(msg, message.getFrom());
			// beginBroadcast returns the number of live listeners; every begin must be matched by
			// finishBroadcast, or the next begin throws.
			int n = mRemoteListeners.beginBroadcast();
			for (int i = 0; i < n; i++) {
				try {
					mRemoteListeners.getBroadcastItem(i).processMessage(ChatAdapter.this, msg);
				} catch (RemoteException e) {
					Log.w(TAG, "Error while diffusing message to listener", e);
				}
			}
			mRemoteListeners.finishBroadcast();
		}

		@Override
		public void stateChanged(Chat chat, ChatState state) {
			// Stored as the enum name, e.g. "composing", which getState then returns.
			mState = state.name();
			int n = mRemoteListeners.beginBroadcast();
			for (int i = 0; i < n; i++) {
				try {
					mRemoteListeners.getBroadcastItem(i).stateChanged(ChatAdapter.this);
				} catch (RemoteException e) {
					Log.w(TAG, "Error while diffusing state to listener", e);
				}
			}
			mRemoteListeners.finishBroadcast();
		}
	}
}
