/*
 * Builds a QueryUserIQ from the reply by reading parser events until the closing query tag.
 */
package com.evvirio.cowork.iq;

import com.qualatec.project.beem.BeemService;
import com.qualatec.project.beem.service.Contact;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * smack 自定义数据解析
 */
public class QueryUserProvider implements IQProvider{
	
	private static final String TAG = "QueryUserProvider";
	private BeemService coWorkService;
	
	public QueryUserProvider(BeemService coWorkService){
		this.coWorkService= coWorkService;
	}
	
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		
		QueryUserIQ queryUserIQ   = new QueryUserIQ(coWorkService);
		List<Contact> users = new ArrayList<Contact>();
		boolean queryDone = false;
		while(!queryDone){
			int eventType = parser.next();
			// Every start tag inside the query, whatever its name, becomes a Contact built from
			// its jid and name attributes; for example, two item children give a list of two
			// contacts.
			if (eventType == XmlPullParser.START_TAG) {
				Contact contact = new Contact(parser.getAttributeValue("", "jid"), parser.getAttributeValue("", "name"));
				users.add(contact);
			}
			else if (eventType == XmlPullParser.END_TAG) {
			    if ("query".equals(parser.getName())) {
			        	// An empty result leaves the IQ's users null, so callers get null rather
			        	// than an empty list.
			        	if(!users.isEmpty()){
			        		queryUserIQ.setUsers(users);
			        	}
			            queryDone = true;
			    }
			}
		}

		
		return queryUserIQ;

	}
	
}
