/*
 * Bridges one Smack multi-user chat room to remote clients over Android binder IPC. Incoming
 * packets reach the inner listener, which keeps only those whose bare sender is the room itself.
 * It appends them to a bounded in-memory list and broadcasts them to every registered remote
 * listener. Each stored message also starts a background thread. If history is enabled and
 * external storage is mounted, that thread splits the body into text and picture-flag parts and
 * appends each part as a record to a per-conversation file. Outgoing messages go out as groupchat
 * packets through the same room object.
 */
package com.qualatec.project.beem.service;

import android.content.Context;
import android.os.Environment;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.qualatec.project.beem.service.aidl.IChatMUC;
import com.qualatec.project.beem.service.aidl.IMessageListener;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Adapter for a multi-user chat.
 * This class implements the IChatMUC interface so as to
 * expose the group chat feature of the XMPP connection to
 * the GUI. It wraps a MultiUserChat object from SMACK library.
 */
public class ChatMUCAdapter extends IChatMUC.Stub {
    
    private final MultiUserChat mAdaptee;
    /**
     * Capped at HISTORY_MAX_SIZE by addMessage; copy-on-write, so the listener thread can append
     * while callers iterate the view returned by getMessages.
     */
    private final List<Message> mMessages;
    private String mState;
    private boolean mIsOpen;
    private final MsgMUCListener mMsgListener;
    private final Contact mParticipant;
    /**
     * Binder callbacks; RemoteCallbackList drops an entry on its own when the remote process
     * holding it dies.
     */
    private final RemoteCallbackList<IMessageListener> mRemoteListeners = new RemoteCallbackList<IMessageListener>();
    private final static String TAG = "ChatMUCAdapter";
    
    //History log
    private static final int HISTORY_MAX_SIZE = 1000;
    private boolean mIsHistory = true;
    /**
     * Shared by every history thread, but only used inside the static synchronized
     * writeHistoryToSdcard, so its calls never overlap.
     */
    private static final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final Context mContext;
    
    private int count = 0;
    
    /**
     * Matches a picture flag: a colon, a closing parenthesis, optional leading zeros, digits
     * captured in group 1, then jpg. For example, ":)0042jpg" captures "42".
     */
    private static final String PICTURE_FLAG_REG_EXP = ":\\)0*(\\d+)jpg";
    private static final String PICTURE_TYPE_EX = "pictureTrans";
    private static final String PICTURE_MESSAGE_REG_EXP = "<pictureContent\\*>(\\*)+</pictureContent>";
    private static final String PICTURE_MESSAGE_CONTENT_REG_EXP = "\\**:\\)\\d+jpg\\**";
    private static final Pattern PICTURE_MESSAGE_PATTERN = Pattern.compile(PICTURE_MESSAGE_REG_EXP);
    private static final Pattern PICTURE_PATTERN = Pattern.compile(PICTURE_FLAG_REG_EXP);

    
    private static final String GROUP_FROM_REGEXP = ".+@(fixed)?conference\\..+";
    
    /**
     * Constructor.
     */
    public ChatMUCAdapter(MultiUserChat adaptee, Context context) {
        super();
        mAdaptee = adaptee;
        mContext = context;
        mParticipant = new Contact(adaptee.getRoom(), true);
        mMessages = new CopyOnWriteArrayList<Message>();
        mMsgListener = new MsgMUCListener();
        // Registered at construction, so room messages are collected and stored even before any
        // remote listener subscribes.
        mAdaptee.addMessageListener(mMsgListener);
    }
    
    @Override
    public Contact getRoom() throws RemoteException {
        return mParticipant;
    }

    @Override
    public void sendMessage(Message message) throws RemoteException {
        org.jivesoftware.smack.packet.Message send = new org.jivesoftware.smack.packet.Message();
        send.setTo(message.getTo());
        Log.w(TAG, "message to " + message.getTo());
        send.setBody(message.getBody());
        send.setType(org.jivesoftware.smack.packet.Message.Type.groupchat);
        // A send failure is only printed; the caller gets neither an exception nor a result.
        try {
            mAdaptee.sendMessage(send);
        } catch (XMPPException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void addMessageListener(IMessageListener listen) {
        Log.d(TAG, "Un ecouteur de plus");
        // Null listeners are ignored, so register and unregister are never called with null.
        if(listen != null) {
            mRemoteListeners.register(listen);
        }
    }

    @Override
    public void removeMessageListener(IMessageListener listen) {
        Log.d(TAG, "Un ecouteur de moins");
        if(listen != null) {
            mRemoteListeners.unregister(listen);
        }
    }

    @Override
    public String getState() throws RemoteException {
        return mState;
    }

    @Override
    public void setState(String state) throws RemoteException {
        mState = state;
    }

    public MultiUserChat getAdaptee() {
        return mAdaptee;
    }

    @Override
    public void setOpen(boolean isOpen){
        mIsOpen = isOpen;
    }

    @Override
    public boolean isOpen() {
        return mIsOpen;
    }

    @Override
    public List<Message> getMessages() throws RemoteException {
        // Read-only view over the live list: later messages appear in it, and the only writes go
        // through addMessage.
        return Collections.unmodifiableList(mMessages);
    }

    void addMessage(final Message msg) {
        // Once the list is full, the oldest entry is removed before each append, so the size never
        // exceeds HISTORY_MAX_SIZE.
        if(mMessages.size() == HISTORY_MAX_SIZE) {
            mMessages.remove(0);//FIFO
        }
        mMessages.add(msg);
        
        //--------for History------
        new Thread(new Runnable() {
			
			@Override
			public void run() {
				// An empty or null body is skipped unless the packet ID starts with
				// "pictureTrans_".
				if (("".equals(msg.getBody()) || msg.getBody() == null)
						&& !msg.getSmackMsg().getPacketID().startsWith(PICTURE_TYPE_EX + "_"))
					return;
				// test if SDcard has been mounted
				String state = Environment.getExternalStorageState();
				// Each message gets its own thread, so file writes never run on the packet
				// listener thread. Nothing is written when history is off, storage is not mounted,
				// or the message carries the group-invite extension.
				if (!mIsHistory || !Environment.MEDIA_MOUNTED.equals(state)
						|| isGroupInvite(msg)) {
					return;
				}
				saveHistory(mContext, msg, msg.getFrom());
			}
		}).start();
    }
    
    private boolean isGroupInvite(Message message) {
		return (message.getExtension("joinGroup-confirm", "jabbe:iq:group") != null);
	}
    
    /**
	 * Description: for managed to record history
	 * 
	 * @param msg
	 * @param contactName
	 */
	public static void saveHistory(Context context, Message msg, String contactName) {
		// for group messages, use the sender's name as contact name
		if (contactName.matches(GROUP_FROM_REGEXP)) {
			// The nickname is tried first. Next comes the bare sender address, for messages the
			// room sends itself. Last, a name is rebuilt from the resource.
			String realUser = msg.getNickName();
			// A message of the room itself comes from its bare address: the room names the sender.
			if ((realUser == null || realUser.equals("")) && msg.getFrom().indexOf('/') == -1) {
				realUser = msg.getFrom();
			}
			if (realUser == null || realUser.equals("")) {
				if (msg.getFrom().matches(GROUP_FROM_REGEXP)) {
					String nickname = msg.getFrom().split("/")[1];
					String remoteUser = StringUtils.parseBareAddress(msg.getTo()).substring(
							msg.getTo().indexOf('@'));
					realUser = nickname + remoteUser;
				}
			}
			// The suffix is appended to every group contact name, including a null one, which
			// yields "null//splitFiller".
			contactName = realUser + "//splitFiller";
		}

		if (msg.getBody() != null) {
			String[] contentSting = null;
			String content = msg.getBody();
			// Example: for "hi:)0042jpgbye", the split gives ["hi","bye"]. The loop writes "hi" as
			// type '1', then "42.jpg" as type '2'. The tail step below writes "bye" as type '1'.
			// An empty leading piece, from a body that starts with a flag, is skipped.
			contentSting = content.split(PICTURE_FLAG_REG_EXP);
			Matcher m = PICTURE_PATTERN.matcher(content);
			int i = 0;
			while (m.find()) {
				if (contentSting.length > 0 && i < contentSting.length) {
					String cmsg = contentSting[i++];// send text
					if (!"".equals(cmsg)) {
						writeHistoryToSdcard(context, msg, contactName, cmsg, '1');
					}
				}
				String fileName = m.group(1) + ".jpg";
				writeHistoryToSdcard(context, msg, contactName, fileName, '2');
			}
			// Writes the text after the last flag, or the whole body when no flag matched.
			if (i < contentSting.length) {
				String cmsg = contentSting[i];// just send text
				if (!"".equals(cmsg)) {
					writeHistoryToSdcard(context, msg, contactName, cmsg, '1');
				}
			}
		}
	}
	
	 /**
     * get used to save history
     * 
     * @param msg
     * @param contactName
     * @param content
     * @param type
     */
    private static synchronized void writeHistoryToSdcard(Context context, Message msg,
            String contactName, String content, char type) {
    	// An empty or missing preference falls back to a fixed folder under external storage.
    	String values = PreferenceManager.getDefaultSharedPreferences(context).getString("settings_chat_history_path", "");
    	if ("".equals(values)) {
			values = "/Android/data/com.evvirio.cowork/chat/";
		}
        File path = new File(Environment.getExternalStorageDirectory(),values);
        File filepath = null;
        // Group messages go to a file named after the room part of the sender, before any slash. A
        // direct message whose contact is the sender goes to the sender's bare address. Any other
        // message is filed under the recipient's bare address.
        if (msg.getFrom().matches(GROUP_FROM_REGEXP)) {
            filepath = new File(path, msg.getFrom().split("/")[0]);
        } else if (contactName.equals(msg.getFrom())){
            filepath = new File(path, StringUtils.parseBareAddress(contactName));
        } else {
            filepath = new File(path, StringUtils
                    .parseBareAddress(msg.getTo()));
        }
        // Creates only the folder; FileWriter then creates or appends to the file inside it.
        path.mkdirs();
        FileWriter file;
        try {
            file = new FileWriter(filepath, true);
            // set the format of chatting history
            String time = df.format(msg.getTimestamp());
            // Record layout: time, contact, content and type, separated by char 2 and ended by
            // char 1. Type '1' is text and '2' is a picture file name.
            file.write(time);
            file.write(2);
            file.write(contactName);
            file.write(2);
            file.write(content);
            file.write(2);
            file.write(type);
            file.write(1);// Set Character(1) as a flag of a
                          // string.
            // When to read the file, is strings which between the flags.
            file.close();
        } catch (IOException e) {
            // Write errors are logged and the record is lost; the caller is not told.
            Log.e(TAG, "Error writing chat history", e);
        }
    }

    @Override
    public List<Contact> getMembers() throws RemoteException {
        return null;
    }

    @Override
    public int getOccupantsCount() throws RemoteException {
        // Delegates to Smack's occupant count for the joined room.
        return mAdaptee.getOccupantsCount();
    }

    private class MsgMUCListener implements PacketListener {
        public MsgMUCListener() {
        }
        
        @Override
        public void processPacket(Packet p) {
            org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) p;
            
            // Compares the bare sender with the room address, so packets from other rooms or
            // direct chats are dropped.
            if(! mAdaptee.getRoom().equals(StringUtils.parseBareAddress(message.getFrom()))) {
                return;
            }
            Message msg = new Message(message);
            addMessage(msg);
            // beginBroadcast must be paired with finishBroadcast, which follows the loop. A
            // RemoteException from one listener is logged and does not stop delivery to the
            // others.
            int n = mRemoteListeners.beginBroadcast();
            for (int i = 0; i < n; i++) {
                IMessageListener l = mRemoteListeners.getBroadcastItem(i);
                if(l == null)
                    continue;
                try {
                    l.processMUCMessage(ChatMUCAdapter.this, msg);
                } catch (RemoteException e) {
                    Log.w(TAG, "Error while diffusing message to listener", e);
                }
            }
            mRemoteListeners.finishBroadcast();
        }
    }

}
