/*
 * Answers a group invitation with an accept or reject element sent as a GET IQ. The attribute
 * values come from the Bundle given to the constructor. send writes the packet and returns without
 * waiting for a reply.
 */
package com.evvirio.cowork.iq;

import android.content.Context;
import android.os.Bundle;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * smack 响应好友的邀请(接受或者拒绝)
 */
public class RespondInviteIQ extends IQ {

	private Context context;
	private boolean agree;
	/**
	 * Supplies the xmlns, groupId, userId, nickName, inviter and reason values copied into the
	 * answer; the keys are read again each time the XML is built.
	 */
	private Bundle bundle;
	
	public RespondInviteIQ(Context context, Bundle bundle, boolean agree){
		this.context = context;
		this.bundle = bundle;
		this.agree = agree;
	}
	
	@Override
	public String getChildElementXML() {
		
		StringBuilder buf = new StringBuilder();
		
		// agree picks the element name, true giving joinGroup-accept and false joinGroup-reject;
		// both carry the same attributes.
		buf.append(agree ? "<joinGroup-accept ": "<joinGroup-reject ");
		buf.append("xmlns=\"" + StringUtils.escapeForXML(bundle.getString("xmlns")) + "\" ");
		buf.append("groupId=\"" + StringUtils.escapeForXML(bundle.getString("groupId")) + "\" ");
		buf.append("userId=\"" + StringUtils.escapeForXML(bundle.getString("userId")) + "\" ");
		buf.append("nickName=\"" + StringUtils.escapeForXML(bundle.getString("nickName")) + "\" ");
		buf.append("inviter=\"" + StringUtils.escapeForXML(bundle.getString("inviter")) + "\" ");
		buf.append("reason=\"" + StringUtils.escapeForXML(bundle.getString("reason")) + "\" ");
		
		
		buf.append("/>");
		
		return buf.toString();
	}



	public void send(Connection connection)	throws XMPPException{	
		
		setType(Type.GET);
		setFrom(connection.getUser());
		connection.sendPacket(this);
		
	}

}
