/*
 * Shows a group-chat invitation and lets the user accept, refuse or dismiss it. The invitation
 * details arrive as intent extras; they fill the text and, on an answer, are passed whole to the
 * chat service through the facade obtained from a binding. The binding is made in onResume and
 * dropped in onPause, which also clears the facade, so the answer buttons act only while the
 * screen is in front and connected. Accepting also adds the group to the roster and starts a group
 * chat for it if none exists.
 */
package com.evvirio.cowork.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.evvirio.cowork.R;
import com.qualatec.project.beem.service.BeemChatManager;
import com.qualatec.project.beem.service.Contact;
import com.qualatec.project.beem.service.PresenceAdapter;
import com.qualatec.project.beem.service.aidl.IChatMUC;
import com.qualatec.project.beem.service.aidl.IChatManager;
import com.qualatec.project.beem.service.aidl.IRoster;
import com.qualatec.project.beem.service.aidl.IXmppFacade;

import org.apache.cordova.api.LOG;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class CGroupInviteUI extends Activity {
	private static final String TAG = "CGroupInviteUI";
	private TextView reasonTextView;
	private Button cancelBtn;
	private Button agreeBtn;
	private Button refuseBtn;
	private IXmppFacade xmppFacade;
	private IRoster roster;
	public IChatManager chatManager;
	private String selfJid;

	/** Service Connection to bind on the service. */
	private final ServiceConnection mServConn = new BeemServiceConnection();
	private boolean mBinded;
	private static final String GROUP_NAME = "群";
	/** 消息监听器 */
	public BeemChatManager.ChatListener chatListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// remove the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.c_group_invite);
		reasonTextView = (TextView) findViewById(R.id.c_group_invite_reason);
		cancelBtn = (Button) findViewById(R.id.c_group_invite_cancle_btn);
		agreeBtn = (Button) findViewById(R.id.c_group_invite_agree_btn);
		refuseBtn = (Button) findViewById(R.id.c_group_invite_refuse_btn);

		reasonTextView.setText(createReason());
		agreeBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// No answer can go before the service is connected: the screen stays open.
				if (xmppFacade == null)
					return;
				respondInvite(true);
				finish();
			}
		});

		refuseBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (xmppFacade == null)
					return;
				respondInvite(false);
				finish();
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!mBinded) {
			// Binds through the application context, so the matching unbind in onPause must use
			// that same context.
			mBinded = getApplicationContext().bindService(SERVICE_INTENT, mServConn,
					BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mBinded) {
			getApplicationContext().unbindService(mServConn);
			mBinded = false;
		}
		// Clearing the facade makes the answer buttons return early until the next connection
		// arrives.
		xmppFacade = null;
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		// onCreate does not run again for a reused activity, so the text is rebuilt here from the
		// new extras.
		reasonTextView.setText(createReason());
	}

	private String createReason() {
		Intent intent = getIntent();
		String groupDesc = intent.getStringExtra("groupDesc");
		String reason = intent.getStringExtra("reason");
		// A missing extra shows as the word "null" in the text, since string concatenation turns
		// null into it.
		return "[群]" + groupDesc + "邀请您加入！" + "\n" + "附加信息：" + reason;
	}

	private class BeemServiceConnection implements ServiceConnection {
		public BeemServiceConnection() {
			super();
		}

		public void onServiceConnected(ComponentName className, IBinder service) {
			xmppFacade = IXmppFacade.Stub.asInterface(service);
			try {
				roster = xmppFacade.getRoster();
				chatManager = xmppFacade.getChatManager();
				// The listener is taken from the chat manager here and later handed to any group
				// chat created on accept.
				chatListener = ((BeemChatManager)chatManager).getChatListener();
				// If any call in this block throws, the fields after it stay unset and the stack
				// trace is only printed.
				selfJid = xmppFacade.getUserInfo().getJid();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
		}
	}

	/**
	 * 应答邀请
	 */
	private void respondInvite(boolean agree) {
		try {
			Bundle bundle = getIntent().getExtras();
			// The whole extras bundle is sent so the service gets every invitation field; the
			// answer goes out before any roster change.
			xmppFacade.respondInvite(bundle, agree);
			if (agree) {
				/*
				 * 接收方在同意加入群聊天室后，创建群联系人
				 */
				if (!roster.getGroupsNames().contains(GROUP_NAME))
					roster.createGroup(GROUP_NAME);
				// Only the part before the first slash is kept as the contact address, e.g.
				// "room@host/alice" becomes "room@host"; the group description becomes its display
				// name.
				roster.addContact(bundle.getString("groupId").split("/")[0], bundle
						.getString("groupDesc"), new String[] { GROUP_NAME });
				// 【群聊】监听刚加入的群聊天室的消息
				listenToGroupMessageJustJoinIn(bundle.getString("groupId"));
			}
		} catch (RemoteException e) {
			LOG.e(TAG, "", e);
		}
	}
	
	/**
	 * 【群聊】点击确认要加入群聊天室，收到群聊天消息
	 */
	private void listenToGroupMessageJustJoinIn(String groupIdWithMemberName) {
		try {
			// Strips any resource part the same way, giving the room's bare address.
			Contact contact = new Contact(StringUtils.parseBareAddress(groupIdWithMemberName), true);
			IChatMUC chatMUC = chatManager.getMUCChat(contact);
			// An existing group chat is left alone, so accepting twice does not create a second
			// one.
			if(chatMUC == null){
				// 【群聊】收到消息，设置群聊天监听器
				chatManager.createMUCChatWithLogin(contact, chatListener);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送出席
	 */
	private void sendPresence(String groupJid, String selfJid) {
		// Builds an available presence addressed to the group, carrying an empty x element in the
		// multi-user chat namespace.
		Presence presence = new Presence(Presence.Type.available);
		presence.setFrom(selfJid);
		presence.setTo(groupJid);
		presence.addExtension(new PacketExtension() {

			@Override
			public String getElementName() {
				return "x";
			}

			@Override
			public String getNamespace() {
				return "http://jabber.org/protocol/muc";
			}

			@Override
			public String toXML() {
				// The result is the element name with its namespace attribute and no children,
				// closed by a matching end tag.
				StringBuilder buf = new StringBuilder();
				buf.append("<").append(getElementName()).append(" xmlns=\"").append(
						getNamespace()).append("\">");
				buf.append("</").append(getElementName()).append(">");
				return buf.toString();
			}
		});

		try {
			// A failure to send is only logged.
			xmppFacade.sendPresencePacket(new PresenceAdapter(presence));
		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Explicit component naming the chat service; the bind in onResume uses it.
	 */
	public static final Intent SERVICE_INTENT = new Intent();
	static {
		SERVICE_INTENT.setComponent(new ComponentName("com.evvirio.cowork",
				"com.qualatec.project.beem.BeemService"));
	}
}
