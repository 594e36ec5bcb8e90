/*
 * Parses a workgroup depart-queue reply into an FPDepartQueueIQ. The packet's departure flag is
 * set once the stream reaches a closing departure-requested tag.
 */
package com.evvirio.cowork.iq;

import com.qualatec.project.beem.BeemService;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class FPDepartQueueIQProvider implements IQProvider {
	private boolean isDepartureRequested = false;
	
	private BeemService context;
	
	public FPDepartQueueIQProvider(BeemService context) {
		this.context = context;
	}

	@Override
	public IQ parseIQ(XmlPullParser xpp) throws Exception {
		// The service is handed to the packet as its Context, so the reply object can send
		// broadcasts like the request object.
		FPDepartQueueIQ fpDepartQueueIQHandle =new FPDepartQueueIQ(context);
		boolean bolIfEnd = false;
		int eventType = xpp.getEventType();
		// The only exit is the closing departure-requested tag; other start, end and text events
		// are stepped over.
		while(!bolIfEnd){
			if (eventType == XmlPullParser.END_TAG) {
				if (xpp.getName().equals("departure-requested")) {
					isDepartureRequested = true;
					bolIfEnd = true;
				}
			}
			eventType = xpp.next();
		}
		/*----------------参数赋值---------------------*/
		fpDepartQueueIQHandle.setG_bolDepartureRequested(this.isDepartureRequested());
		return fpDepartQueueIQHandle;
		
	}

	public boolean isDepartureRequested() {
		return isDepartureRequested;
	}

	public void setDepartureRequested(boolean isDepartureRequested) {
		this.isDepartureRequested = isDepartureRequested;
	}
}
