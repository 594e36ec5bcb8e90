/*
 * Searches users by a filter string and returns the matching contacts. doLoad stores the filter,
 * registers a collector on this packet's ID, sends, and waits for up to Smack's reply timeout.
 * QueryUserProvider parses the reply into a new QueryUserIQ, whose users list is returned. A
 * timeout or error reply is broadcast as "BeemConnectionClosed". After a timeout, an error or a
 * reply of another class, the method returns this request's own users field, which is null unless
 * setUsers was called.
 */
package com.evvirio.cowork.iq;

import android.content.Context;
import android.content.Intent;

import com.qualatec.project.beem.service.Contact;

import java.util.List;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * smack 查询用户
 */
public class QueryUserIQ extends IQ {
	private Context context;
	private String filter = "";
	
	/**
	 * @return filter
	 */
	public String getFilter() {
		return filter;
	}

	/**
	 * @param filter
	 * 要设置的 filter
	 */
	public void setFilter(String filter) {
		this.filter = filter;
	}

	/**
	 * @return users
	 */
	public List<Contact> getUsers() {
		return users;
	}

	/**
	 * @param users
	 * 要设置的 users
	 */
	public void setUsers(List<Contact> users) {
		this.users = users;
	}

	/**
	 * 存放查询到的联系人
	 */
	private List<Contact> users = null;

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		// The filter attribute is always present, so a null filter gives filter="".
		buf.append("<que:query filter=\"");
		if (getFilter() != null) {
			buf.append(StringUtils.escapeForXML(getFilter()));
		}
		buf.append("\" xmlns:que=\"jabbe:iq:queryUser\"" + "/>");
		return buf.toString();
	}
	
	
	
	

	public QueryUserIQ(Context coWorkService){
		this.context=coWorkService;
	}



	public List<Contact> doLoad(Connection connection, String strFilter)	throws XMPPException{	
		
		setType(Type.GET);
		setFrom(connection.getUser());
		setFilter(strFilter);
	
		
		// The collector is created before sending, so the reply cannot arrive before anything is
		// listening for its ID.
		PacketCollector collector = connection
				.createPacketCollector(new PacketIDFilter(getPacketID()));
		connection.sendPacket(this);
		
		QueryUserIQ result = null;
		try {
			result = (QueryUserIQ) collector
					.nextResult(SmackConfiguration.getPacketReplyTimeout());
			collector.cancel();

		
			if(result==null){
				//错误消息显示
				String errorMessage = "查找出错";
				Intent intent = new Intent("BeemConnectionClosed");
				intent.putExtra("message", errorMessage);
				intent.putExtra("normally", true);
				context.sendBroadcast(intent);
				return users;
			}
		
			if (result.getError() != null) {
				//错误消息显示
				Intent intent = new Intent("BeemConnectionClosed");
				intent.putExtra("message", result.getError().getMessage());
				intent.putExtra("normally", true);
				context.sendBroadcast(intent);
				return users;
			}
		} catch (ClassCastException e) {
			System.out.println("error");
			collector.cancel();
			return users;
		}
		// Can be null when the reply contained no user elements.
		return result.getUsers();
		
		
	}

}
