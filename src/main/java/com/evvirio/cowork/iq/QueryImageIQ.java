/*
 * Requests one icon by name over XMPP and waits for the answer, which QueryImageProvider turns
 * into a second QueryImageIQ holding the decoded bitmap. doLoad sets the GET type and the sender,
 * registers a collector keyed on this packet's ID, sends, and blocks for up to Smack's reply
 * timeout. A timeout or error reply is reported through a "BeemConnectionClosed" broadcast on the
 * stored Context. In each failure case the caller gets a null bitmap.
 */
package com.evvirio.cowork.iq;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * smack 查询图标
 */
public class QueryImageIQ extends IQ {
	/**
	 * Used only to send the failure broadcasts from doLoad.
	 */
	private Context context;
	/**
	 * 图标名称
	 */
	private String strIconName="";
	
	/**
	 * 图标图片
	 */
	private Bitmap bmpIcon;
	
	
	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns=\"http://apexsoft.com.cn/xmpp/extend-protocol/base/image\" ");
		// strIconName starts as "", so the icon-name attribute is written even when no name was
		// set; only an explicit null leaves it out.
		if(strIconName!=null){
			buf.append(" icon-name=\"" + StringUtils.escapeForXML(strIconName) +"\" ");
		}
		
		buf.append("/>");
		return buf.toString();
	}
	
	

	public QueryImageIQ(Context coWorkService){
		this.context=coWorkService;
	}



	public Bitmap doLoad(Connection connection)	throws XMPPException{	
		
		setType(Type.GET);
		setFrom(connection.getUser());
	
		
		try {
			// The collector is created before sending, so a fast reply is still matched by its
			// packet ID.
			PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(getPacketID()));
			connection.sendPacket(this);
			
		
			// A reply parsed into another IQ class throws ClassCastException here, and the catch
			// below swallows it.
			QueryImageIQ result = (QueryImageIQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
			collector.cancel();
			if(result==null){
				//错误消息显示
				String errorMessage = "获取图标出错";
				Intent intent = new Intent("BeemConnectionClosed");
				intent.putExtra("message", errorMessage);
				intent.putExtra("normally", true);
				context.sendBroadcast(intent);
				return null;
			}
		
			// An error reply is broadcast but not returned early: the method still returns
			// whatever bitmap the reply carries, which is null when the provider decoded none.
			if (result.getError() != null) {
				//错误消息显示
				Intent intent = new Intent("BeemConnectionClosed");
				intent.putExtra("message", result.getError().getMessage());
				intent.putExtra("normally", true);
				context.sendBroadcast(intent);
			}		
			return result.getBmpIcon();
			
		
		} catch (Exception e) {
			
		}
		
		// Reached only when the request failed: this request's own bitmap, which is null.
		return getBmpIcon();
		
	}

	public String getStrIconName() {
		return strIconName;
	}



	public void setStrIconName(String strIconName) {
		this.strIconName = strIconName;
	}



	public Bitmap getBmpIcon() {
		return bmpIcon;
	}



	public void setBmpIcon(Bitmap bmpIcon) {
		this.bmpIcon = bmpIcon;
	}

}
