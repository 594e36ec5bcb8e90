/*
 * Parses a conference invitation extension. It records the room JID from the jabber:x:conference
 * element and a JID from a workgroup-namespace element, then passes both to every
 * IFastpathListener registered on the XmppFacade bound to the service. Parsing stops at the
 * conference element, so a workgroup element placed after it is not read. The returned extension
 * is an empty placeholder whose three methods return null.
 */
package com.evvirio.cowork.iq;

import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.qualatec.project.beem.BeemService;
import com.qualatec.project.beem.service.XmppFacade;
import com.qualatec.project.beem.service.aidl.IFastpathListener;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class FPInviteProvider implements PacketExtensionProvider {
	private static final String TAG = "FPInviteProvider";
	/**
	 * Both JIDs live on the provider, so a value from an earlier invitation remains when a later
	 * one lacks that element.
	 */
	private String strConferenceJID = "";
	private String strWorkGroupJID = "";

	private BeemService service;

	public FPInviteProvider(BeemService service) {
		this.service = service;
	}

	@Override
	public PacketExtension parseExtension(XmlPullParser xpp) throws Exception {
		try {
			boolean bolIfEnd = false;
			int eventType = xpp.getEventType();
			// Parse exceptions are printed and swallowed, leaving whatever JIDs the fields already
			// hold.
			while (!bolIfEnd) {

				if (eventType == XmlPullParser.START_TAG) {
					if (xpp.getNamespace().equals("jabber:x:conference")) {
						this.strConferenceJID = xpp.getAttributeValue("", "jid");
						bolIfEnd = true;
					} else if (xpp.getNamespace().equals("http://jabber.org/protocol/workgroup")) {
						this.strWorkGroupJID = xpp.getAttributeValue("", "jid");
					}
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Listeners are notified even when parsing failed, and a failure to reach the facade is
		// only printed.
		try {
			XmppFacade facade = (XmppFacade)service.getBind();
			callBack(facade.g_IFastpathListener);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return new PacketExtension() {

			@Override
			public String toXML() {
				return null;
			}

			@Override
			public String getNamespace() {
				return null;
			}

			@Override
			public String getElementName() {
				return null;
			}
		};
	}

	public String getStrConferenceJID() {
		return strConferenceJID;
	}

	public void setStrConferenceJID(String strConferenceJID) {
		this.strConferenceJID = strConferenceJID;
	}

	public String getStrWorkGroupJID() {
		return strWorkGroupJID;
	}

	public void setStrWorkGroupJID(String strWorkGroupJID) {
		this.strWorkGroupJID = strWorkGroupJID;
	}
	
	private void callBack(RemoteCallbackList<IFastpathListener> g_IFastpathListener) {
		// beginBroadcast must be paired with the finishBroadcast below. A RemoteException from one
		// listener stops delivery to the remaining ones.
		int n = g_IFastpathListener.beginBroadcast();
		for (int i = 0; i < n; i++) {
			try {
				IFastpathListener listener = g_IFastpathListener.getBroadcastItem(i);
				listener.onInviteWebChatConference(this.getStrConferenceJID(), this.getStrWorkGroupJID());
			} catch (RemoteException e) {
				Log.w(TAG, "Error", e);
				break;
			}
		}
		g_IFastpathListener.finishBroadcast();
	}
}
