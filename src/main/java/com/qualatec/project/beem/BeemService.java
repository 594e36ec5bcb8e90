/*
 * Android service that owns the XMPP connection adapter and the facade handed to every client that
 * binds. onCreate builds the adapter, then the facade around it, then registers the IQ and
 * extension providers with Smack's process-wide ProviderManager; the facade must exist first,
 * because registration adds a count listener to it. initConnection attaches the invitation and
 * push listeners to a connection, and the two sendNotification methods let providers and listeners
 * post through one NotificationManager. onDestroy disconnects the adapter.
 */
package com.qualatec.project.beem;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.evvirio.cowork.iq.FPDepartQueueIQProvider;
import com.evvirio.cowork.iq.FPInviteProvider;
import com.evvirio.cowork.iq.FPJoinQueueIQProvider;
import com.evvirio.cowork.iq.FPQueueStatusProvider;
import com.evvirio.cowork.iq.LiveBosActivateUrlProvider;
import com.evvirio.cowork.iq.LiveBosTicketProvider;
import com.evvirio.cowork.iq.LivebosDefaultContactsProvider;
import com.evvirio.cowork.iq.MobileConfigExProvider;
import com.evvirio.cowork.iq.MobileConfigProvider;
import com.evvirio.cowork.iq.MobileModuleIconProvider;
import com.evvirio.cowork.iq.MobileModuleProvider;
import com.evvirio.cowork.iq.PictureMessageProvider;
import com.evvirio.cowork.iq.QueryImageProvider;
import com.evvirio.cowork.iq.QueryUserProvider;
import com.evvirio.cowork.iq.ServicesActivateUrlProvider;
import com.evvirio.cowork.xmpp.packet.JoinGroupMsgPacketListener;
import com.evvirio.cowork.xmpp.packet.PushMsgPacketListener;
import com.evvirio.cowork.xmpp.packet.provider.CheckVersionIQProvider;
import com.evvirio.cowork.xmpp.packet.provider.JoinGroupMsgProvider;
import com.evvirio.cowork.xmpp.packet.provider.PushMsgProvider;
import com.qualatec.project.beem.service.XmppConnectionAdapter;
import com.qualatec.project.beem.service.XmppFacade;
import com.qualatec.project.beem.service.aidl.IXmppFacade;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * The XMPP service: it holds the connection adapter and the facade every screen binds, registers
 * the app's providers and packet listeners, and posts the notifications they raise.
 */
public class BeemService extends Service {

	public static final String WORKGROUP_NS = "http://jabber.org/protocol/workgroup";

	private NotificationManager mNotificationManager;
	private XmppConnectionAdapter mConnection;
	private XmppFacade mBind;

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mConnection = new XmppConnectionAdapter(this);
		// Wraps the adapter made on the line above, and registerProviders below already uses
		// mBind, so these three steps must keep this order.
		mBind = new XmppFacade(mConnection);
		registerProviders();
	}

	private void registerProviders() {
		// ProviderManager is a process-wide singleton, so these registrations outlive the service,
		// and a later onCreate replaces each one under the same element and namespace.
		ProviderManager pm = ProviderManager.getInstance();
		pm.addIQProvider("query", "jabbe:iq:mobileConfig", new MobileConfigProvider(this));
		pm.addIQProvider("query", "jabbe:iq:mobileConfigEx", new MobileConfigExProvider(this));
		MobileModuleProvider moduleProvider = new MobileModuleProvider(this);
		// The count listener must be set before the provider can receive a count.
		mBind.addLivebosNumListener(moduleProvider);
		// One provider instance serves three element and namespace pairs, so module queries,
		// pushed module messages and item counts all reach the same object and its count listener.
		pm.addIQProvider("query", "jabbe:iq:mobileModule", moduleProvider);
		pm.addIQProvider("pushMsg", "jabbe:iq:mobileModule", moduleProvider);
		pm.addIQProvider("query", "http://apexsoft.com.cn/xmpp/extend-protocol/query-module-itemcount", moduleProvider);
		pm.addIQProvider("query", "jabbe:iq:mobileModuleIcon", new MobileModuleIconProvider(this));
		pm.addIQProvider("query", "http://apexsoft.com.cn/xmpp/extend-protocol/base/image", new QueryImageProvider(this));
		pm.addIQProvider("query", "jabbe:iq:queryUser", new QueryUserProvider(this));
		pm.addIQProvider("activateUrl", "jabbe:iq:services", new ServicesActivateUrlProvider(this));
		pm.addIQProvider("activate", "http://www.apexsoft.com.cn/IM/livebos-service#1.0", new LiveBosActivateUrlProvider(this));
		pm.addIQProvider("activate", "jabbe:iq:livebosTicket", new LiveBosTicketProvider(this));
		pm.addIQProvider("query", "jabbe:iq:defaultContacts", new LivebosDefaultContactsProvider(this));
		pm.addIQProvider("checkVersion", "jabbe:iq:checkVersion", new CheckVersionIQProvider());
		// The workgroup namespace is shared by two IQ providers and two extension providers; the
		// element name decides which one parses.
		pm.addIQProvider("join-queue", WORKGROUP_NS, new FPJoinQueueIQProvider(this));
		pm.addIQProvider("depart-queue", WORKGROUP_NS, new FPDepartQueueIQProvider(this));
		pm.addExtensionProvider("queue-status", WORKGROUP_NS, new FPQueueStatusProvider(this));
		pm.addExtensionProvider("workgroup", WORKGROUP_NS, new FPInviteProvider(this));
		// Extension providers parse child elements of messages and presences, while the IQ
		// providers above parse the child element of an IQ.
		pm.addExtensionProvider("x", "jabber:x:apex", new PictureMessageProvider(this));
		pm.addExtensionProvider("joinGroup-confirm", "jabbe:iq:group", new JoinGroupMsgProvider());
		// These two keys match getElementName and getNamespace of JoinGroupMsgExtension and
		// PushMsgExtension; if they drift apart, incoming elements are no longer parsed into those
		// classes.
		pm.addExtensionProvider("pushMsg", "jabber:client", new PushMsgProvider());
	}

	/**
	 * Adds the app's packet listeners to a new connection.
	 */
	public void initConnection(XMPPConnection connection) {
		// Listeners belong to one connection, so each new connection needs this call. Only
		// messages pass the invitation filter, while the push filter takes a packet of any type
		// that carries a pushMsg element.
		connection.addPacketListener(new JoinGroupMsgPacketListener(this), new AndFilter(new PacketTypeFilter(Message.class),
				new PacketExtensionFilter("joinGroup-confirm", "jabbe:iq:group")));
		connection.addPacketListener(new PushMsgPacketListener(this), new PacketExtensionFilter("pushMsg", "jabber:client"));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBind;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The XMPP session ends together with the service.
		mConnection.disconnect();
	}

	public IXmppFacade getBind() {
		return mBind;
	}

	public void sendNotification(int id, Notification notif) {
		// Posting again with an id already in use replaces that notification instead of adding a
		// second one.
		mNotificationManager.notify(id, notif);
	}

	/**
	 * With vibrate the notification also uses the default vibration.
	 */
	public void sendNotification(int id, Notification notif, boolean vibrate) {
		if (vibrate) {
			// The flag is OR-ed in, so any defaults already set on the notification are kept.
			notif.defaults |= Notification.DEFAULT_VIBRATE;
		}
		sendNotification(id, notif);
	}
}
