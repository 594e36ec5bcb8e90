/*
 * Asks the server for a token-bearing form of a service URL. doLoad sets the SET type, the id and
 * the original URL, registers a collector on this packet's ID, sends, and waits for up to Smack's
 * reply timeout. ServicesActivateUrlProvider parses the reply into a new ServicesActivateUrlIQ,
 * whose serviceUrl is returned. A timeout or error reply is broadcast as "BeemConnectionClosed"
 * through the stored Context. Every failure path returns "".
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

/**
 * smack 获取带有令牌的服务地址
 */
public class ServicesActivateUrlIQ extends IQ {
	


	/**
	 * 唯一id
	 */
	private String id="";
	
	

	/**
	 * 原始url
	 */
	private String originalUrl="";
	
	
	/**
	 * 获取到的含有令牌的serviceUrL
	 */
	private String serviceUrl ="";
	
	
	/**
	 * Used only to send the failure broadcasts.
	 */
	private Context context;

    public ServicesActivateUrlIQ(Context coWorkService) {
      this.context=coWorkService;
    }
    
	

	public String getId() {
		return id;
	}



	/**
	 * This id is sent as an attribute of activateUrl and is separate from the packet ID that the
	 * collector uses to match the reply.
	 */
	public void setId(String id) {
		this.id = id;
	}



	public String getOriginalUrl() {
		return originalUrl;
	}



	public void setOriginalUrl(String originalUrl) {
		this.originalUrl = originalUrl;
	}
	
	
            
	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	public String getServiceUrl(){
		return serviceUrl;
	}
	
	

	
	
	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
	   
	 
		// type is always sent empty; id and originalUrl default to "", so they are written unless
		// set to null.
		buf.append("<activateUrl xmlns=\"jabbe:iq:services\"  type=\"\" ");
		if(id!=null){
			buf.append(" id=\"" + StringUtils.escapeForXML(id) +"\" ");
		}
		if(originalUrl!=null){
			buf.append(" originalUrl=\"" + StringUtils.escapeForXML(originalUrl) +"\" ");
		}
		
		buf.append("/>");
		return buf.toString();
	}
	
	



	public String doLoad(Connection connection, String id,String originalUrl)	throws XMPPException{	
		
		setType(Type.SET);
		setFrom(connection.getUser());
		setId(id);
		setOriginalUrl(originalUrl);
		
		// The collector is registered before sending, so the reply cannot be missed.
		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(getPacketID()));
		connection.sendPacket(this);
		
		ServicesActivateUrlIQ result = null;
		try {
			 result = (ServicesActivateUrlIQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
			collector.cancel();
			
				
			
			if(result==null){
				//错误消息显示
				String errorMessage = "jabbe:iq:services地址获取令牌出错";
				Intent intent = new Intent("BeemConnectionClosed");
				intent.putExtra("message", errorMessage);
				intent.putExtra("normally", true);
				context.sendBroadcast(intent);
				return "";
			}
		
			if (result.getError() != null) {
				//错误消息显示
				Intent intent = new Intent("BeemConnectionClosed");
				intent.putExtra("message", result.getError().getMessage());
				intent.putExtra("normally", true);
				context.sendBroadcast(intent);
				return "";
			}
						
			
		} catch (ClassCastException e) {
			// A reply parsed into another IQ class lands here, and the collector is cancelled
			// before returning "".
			System.out.println("error");
			collector.cancel();
			return "";
		}
		
		// Can be null when the reply lacked the activatedUrl attribute, or "" when its element was
		// not activateUrl.
		return result.getServiceUrl();
		
	}
	
}
