/*
 * Builds and sends a workgroup join-queue request. doLoad stores the user id, name, workgroup and
 * IP on the packet, addresses it to the workgroup JID and sends it without waiting for an answer.
 * getChildElementXML then serializes those values into a user element and a submitted
 * jabber:x:data form. Each value is XML-escaped and left out when null.
 */
package com.evvirio.cowork.iq;

import android.content.Context;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 加入排队
 */
public class FPJoinQueueIQ extends IQ {
	/**
	 * Empty defaults mean a packet sent without doLoad carries empty form values.
	 */
	private String userid = "";
	private String username = "";
	private String ip= "";
	private String workgroup = "";
	
	private Context context;

	public FPJoinQueueIQ(Context context) {
		super();
		this.context = context;
	}
	
	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<join-queue xmlns=\"http://jabber.org/protocol/workgroup\">");
		buf.append("<queue-notifications/>");
		buf.append("<user xmlns=\"http://jivesoftware.com/protocol/workgroup\"");
		// A null userid drops both the id attribute and the userID value, leaving an empty value
		// element. For example, userid a&b becomes id="a&amp;b".
		if(this.userid!=null){
			buf.append(" id=\""+StringUtils.escapeForXML(userid)+"\" ");
		}
		buf.append("/><x xmlns=\"jabber:x:data\" type=\"submit\">");			
		buf.append("<field var=\"userID\" type=\"text-single\"><value>");
		if(this.userid!=null){
			buf.append(StringUtils.escapeForXML(userid));
		}
		buf.append("</value></field><field var=\"username\" type=\"text-single\"><value>");
		if(this.username!=null){
			buf.append(StringUtils.escapeForXML(username));
		}
		// The email, Location, referer and question fields are sent with empty values on every
		// request.
		buf.append("</value></field><field var=\"email\" type=\"text-single\"><value>");
		buf.append("</value></field><field var=\"workgroup\" type=\"text-single\"><value>");
		if(this.workgroup!=null){
			buf.append(StringUtils.escapeForXML(workgroup));
		}
		buf.append("</value></field><field var=\"Location\" type=\"text-single\"><value>");
		buf.append("</value></field><field var=\"referer\" type=\"text-single\"><value>");
		buf.append("</value></field><field var=\"question\" type=\"text-single\"><value>");
		buf.append("</value></field><field var=\"IP Address\" type=\"text-single\"><value>");
		if(this.ip!=null){
			buf.append(StringUtils.escapeForXML(ip));
		}			
		buf.append("</value></field></x></join-queue>");
		return buf.toString();
	}

	public  void doLoad(Connection connection,String userid,String username,String workgroup,String ip) throws XMPPException{
		setType(IQ.Type.SET);
		setFrom(connection.getUser());
		setTo(workgroup);
		this.setUserid(userid);
		this.setUsername(username);
		this.setWorkgroup(workgroup);
		this.setIp(ip);
		// The returned collector is not kept, so this method never reads a reply.
		connection.createPacketCollector(new PacketIDFilter(getPacketID()));
		connection.sendPacket(this);
	}
	
	
	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}
	public String getWorkgroup() {
		return workgroup;
	}

	public void setWorkgroup(String workgroup) {
		this.workgroup = workgroup;
	}
}
