package com.evvirio.cowork.iq;

import android.content.Context;
import android.content.Intent;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;

/**
 * 离开排队
 */
public class FPDepartQueueIQ  extends IQ {
	private String workgroup = "";
	private boolean g_bolDepartureRequested = false;
	
	private Context context;

	/**
	 * The context is used only to broadcast when no reply arrives in time.
	 */
	public FPDepartQueueIQ (Context context){
		super();
		this.context = context;
	}
	
	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<depart-queue xmlns=\"http://jabber.org/protocol/workgroup\"/>");
		return buf.toString();
	}
	
	/**
	 * Sends depart-queue as a SET to the workgroup JID and waits up to the Smack reply timeout. On
	 * timeout it broadcasts BeemConnectionClosed and returns false. Otherwise it returns the
	 * departure flag of the reply, false for a reply the provider did not parse (an error).
	 */
	public boolean doLoad(Connection connection,String workgroup) throws XMPPException {
		boolean bolReturn = false;
		setType(IQ.Type.SET);
		setTo(workgroup);
		// The collector must exist before sendPacket so a fast reply with this packet ID is not
		// missed.
		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(getPacketID()));
		connection.sendPacket(this);
		FPDepartQueueIQ result = null;
		try {
		result = (FPDepartQueueIQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();
		if(result==null){
			String errorMessage = "地址获取令牌出错";
			Intent intent = new Intent("BeemConnectionClosed");
			intent.putExtra("message", errorMessage);
			intent.putExtra("normally", true);
			context.sendBroadcast(intent);
			return bolReturn;
		}
		} catch (ClassCastException e) {
		    collector.cancel();
		    System.out.println("error");
		} 
		if (result != null && result.isG_bolDepartureRequested()) {
			bolReturn = true;
		}
		return bolReturn;
	}

	public String getWorkgroup() {
		return workgroup;
	}

	public void setWorkgroup(String workgroup) {
		this.workgroup = workgroup;
	}

	public boolean isG_bolDepartureRequested() {
		return g_bolDepartureRequested;
	}

	public void setG_bolDepartureRequested(boolean g_bolDepartureRequested) {
		this.g_bolDepartureRequested = g_bolDepartureRequested;
	}
}
