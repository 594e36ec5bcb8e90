/*
 * Builds and sends a GET query for one module's item count. doLoad sends without creating a
 * collector, so no reply is awaited or returned here.
 */
package com.evvirio.cowork.iq;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * smack 查询模块条目数
 */
public class QueryModuleItemCountIQ extends IQ {
	
	/**
	 * 模块id
	 */
	private String moduleId="";
	
	



	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns=\"http://apexsoft.com.cn/xmpp/extend-protocol/query-module-itemcount\" type=\"itemCount\"");
		// The id attribute appears only for a non-empty module ID; with the default "" the query
		// carries just its namespace and type="itemCount".
		if(moduleId!=null&&moduleId.length()>0){
			buf.append(" id=\"" + StringUtils.escapeForXML(moduleId) +"\" ");
		}
	
		
		
		buf.append("/>");
		return buf.toString();
	}
	
	




	public void doLoad(Connection connection)	throws XMPPException{	
		
		setType(Type.GET);
		setFrom(connection.getUser());
		connection.sendPacket(this);
		
	}


	public void setModuleId(String strModuleId){
		this.moduleId=strModuleId;
	}
	

	public String getModuleId(){
		return moduleId;
	}

}
