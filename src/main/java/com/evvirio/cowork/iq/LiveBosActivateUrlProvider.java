/*
 * Turns an activate reply into a LiveBosActivateUrlIQ carrying its serviceUrl attribute, which
 * LiveBosActivateUrlIQ.doLoad then returns.
 */
package com.evvirio.cowork.iq;

import android.util.Log;

import com.qualatec.project.beem.BeemService;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class LiveBosActivateUrlProvider implements IQProvider {
	private BeemService context;
	public LiveBosActivateUrlProvider(BeemService context) {
		this.context = context;
	}
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		LiveBosActivateUrlIQ processHandle = new LiveBosActivateUrlIQ(context);
		// Any other element yields a packet whose serviceUrl keeps its empty default.
		if ("activate".equals(parser.getName())) {
			String serviceUrl=parser.getAttributeValue("","serviceUrl");
			Log.d("serviceUrl===", "" +serviceUrl);
			processHandle.setServiceUrl(serviceUrl);
		}
		return processHandle;
	}
}
