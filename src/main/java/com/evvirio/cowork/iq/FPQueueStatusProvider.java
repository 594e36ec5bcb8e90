/*
 * Parses a workgroup queue-status extension into a wait time and a queue position held on the
 * provider. It then broadcasts the position under the FPQueueStatus action and passes time and
 * position to every IFastpathListener on the bound XmppFacade. The returned extension is an empty
 * placeholder whose three methods return null.
 */
package com.evvirio.cowork.iq;

import android.content.Intent;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.qualatec.project.beem.BeemService;
import com.qualatec.project.beem.service.XmppFacade;
import com.qualatec.project.beem.service.aidl.IFastpathListener;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class FPQueueStatusProvider implements PacketExtensionProvider {
	private static final String TAG = "FPQueueStatusProvider";
	/**
	 * Both values persist between updates, so a status without a time element reports the previous
	 * time.
	 */
	private String time;
	private String position;

	private BeemService service;

	public FPQueueStatusProvider(BeemService service) {
		this.service = service;
	}

	@Override
	public PacketExtension parseExtension(XmlPullParser xpp) throws Exception {
		String strTime = "";
		String tagName = "";
		boolean bolIfEnd = false;
		int eventType = xpp.getEventType();
		// Reading ends at the position text, so a time element only counts when it comes before
		// position.
		while (!bolIfEnd) {

			if (eventType == XmlPullParser.START_TAG) {
				tagName = xpp.getName();
			} else if (eventType == XmlPullParser.TEXT) {
				if (tagName.equals("time")) {
					strTime = xpp.getText();
					// The time text is parsed as seconds with a lenient default SimpleDateFormat,
					// so larger counts roll into minutes. For example, 125 gives 2 minutes 5
					// seconds and time "2", while 45 gives 0 minutes and the fixed
					// under-one-minute label.
					SimpleDateFormat sdf = new SimpleDateFormat("ss");
					Date d = sdf.parse(strTime);
					if (d.getMinutes() <= 0) {
						this.setTime("小于1");
					} else {
						this.setTime(String.valueOf(d.getMinutes()));
					}

				} else if (tagName.equals("position")) {
					this.setPosition(xpp.getText());
					bolIfEnd = true;
				}
			}
			eventType = xpp.next();
		}
		// The broadcast goes out before the listener callbacks, and it still goes out if the
		// facade cannot be reached.
		service.sendBroadcast(new Intent("FPQueueStatus").putExtra("position", getPosition()));
		try {
			XmppFacade facade  = (XmppFacade) service.getBind();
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

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}
	
	private void callBack(RemoteCallbackList<IFastpathListener> g_IFastpathListener) {
		// beginBroadcast is paired with finishBroadcast. A RemoteException ends delivery to the
		// remaining listeners.
		int n = g_IFastpathListener.beginBroadcast();
		for (int i = 0; i < n; i++) {
			try {
				IFastpathListener listener = g_IFastpathListener.getBroadcastItem(i);
				listener.onQueueStatus(getTime(),getPosition());
			} catch (RemoteException e) {
				Log.w(TAG, "Error", e);
				break;
			}
		}
		g_IFastpathListener.finishBroadcast();
	}
}
