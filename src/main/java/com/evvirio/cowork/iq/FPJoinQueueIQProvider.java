/*
 * Answers every join-queue IQ with a new, empty FPJoinQueueIQ bound to the service, without
 * reading anything from the parser.
 */
package com.evvirio.cowork.iq;

import com.qualatec.project.beem.BeemService;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class FPJoinQueueIQProvider implements IQProvider {
	private BeemService context;
	
	public FPJoinQueueIQProvider(BeemService context) {
		this.context = context;
	}

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		return new FPJoinQueueIQ(context);
	}
	
	
}
