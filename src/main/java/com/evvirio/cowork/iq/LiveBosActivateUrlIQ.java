/*
 * Requests a service URL for a host and url pair by sending an activate SET and blocking until the
 * matching reply arrives. getChildElementXML places the host and url attributes on a fixed
 * activate element. LiveBosActivateUrlProvider turns the reply's serviceUrl attribute into another
 * instance of this class, and doLoad reads it from there. Timeouts and error replies are reported
 * through a BeemConnectionClosed broadcast rather than an exception.
 */
package com.evvirio.cowork.iq;

import android.content.Context;
import android.content.Intent;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class LiveBosActivateUrlIQ extends IQ {
	private String url = "";
	private String host = "";
	/**
	 * Only the provider fills this, on reply packets; outgoing requests keep it empty.
	 */
	private String serviceUrl="";
	private Context context;

	public LiveBosActivateUrlIQ(Context context) {
		super();
		this.context = context;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	public String getServiceUrl() {
		return serviceUrl;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<activate xmlns=\"http://www.apexsoft.com.cn/IM/livebos-service#1.0\" JSHandler=\"ProcessHandleIQ\" type=\"getWFName\" name=\"顶点管理信息系统\"");
		// A null host or url drops that attribute, but an empty string still writes the attribute
		// with no value.
		if (this.host != null) {
			buf.append(" host=\"" + StringUtils.escapeForXML(host) + "\" ");
		}
		if (this.url != null) {
			buf.append(" url=\"" + StringUtils.escapeForXML(url) + "\" ");
		}
		buf.append("/>");
		return buf.toString();
	}

	/**
	 * Blocks up to the Smack reply timeout. On timeout or an error reply, it broadcasts
	 * BeemConnectionClosed with a message and returns an empty string. Otherwise it returns the
	 * reply's serviceUrl.
	 * A reply of another IQ type returns an empty string.
	 */
	public String doLoad(Connection connection, String host, String url) throws XMPPException {
		setType(IQ.Type.SET);
		setFrom(connection.getUser());
		this.setHost(host);
		this.setUrl(url);
		// The collector is created before sendPacket so that a fast reply matching this packet ID
		// is not missed.
		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(getPacketID()));
		connection.sendPacket(this);
		LiveBosActivateUrlIQ result = null;
		try {
		    result = (LiveBosActivateUrlIQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		    // Cancelling detaches the collector from the connection once the single expected reply
		    // is in hand.
		    collector.cancel();
		    if (result == null) {
		    	String errorMessage = "地址获取令牌出错";
		    	Intent intent = new Intent("BeemConnectionClosed");
		    	intent.putExtra("message", errorMessage);
		    	intent.putExtra("normally", true);
		    	context.sendBroadcast(intent);
		    	return "";
		    }
		    // Checking the error before reading serviceUrl lets the server's own error message
		    // reach the broadcast.
		    if(result.getError()!=null){
		    	Intent intent = new Intent("BeemConnectionClosed");
		    	intent.putExtra("message", result.getError().getMessage());
		    	intent.putExtra("normally", true);
		    	context.sendBroadcast(intent);
		    	return "";
		    }
		} catch (ClassCastException e) {
		    System.out.println("error");
		    collector.cancel();
		    return "";
		} 
		return result.getServiceUrl();
	}
}
