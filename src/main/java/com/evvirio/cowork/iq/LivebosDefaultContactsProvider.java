/*
 * Parses a query result into a LivebosDefaultContactsIQ. Each item element becomes an entry with
 * jid, name, mobile number and its non-blank group names, and the query's hash attribute is stored
 * on the result.
 */
package com.evvirio.cowork.iq;

import android.content.Context;
import android.util.Log;

import com.qualatec.project.beem.BeemService;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class LivebosDefaultContactsProvider implements IQProvider {
	private static final String TAG = "LivebosDefaultContactsProvider";
	
	private Context context;
	
	public LivebosDefaultContactsProvider(BeemService context) {
		this.context = context;
	}

	@Override
	public LivebosDefaultContactsIQ parseIQ(XmlPullParser parser) throws Exception {
		// The hash is read first, while the parser still sits on the query start tag.
		String hash = parser.getAttributeValue("", "hash");
		LivebosDefaultContactsIQ roster = new LivebosDefaultContactsIQ(context);
		boolean doneContacts = false;
		LivebosDefaultContactsIQ.Item item = null;

		while (!doneContacts) {
			int eventTypeContacts = parser.next();
			if (eventTypeContacts == XmlPullParser.START_TAG) {
				if ("item".equals(parser.getName())) {
					String jid = parser.getAttributeValue("", "jid");
					String name = parser.getAttributeValue("", "name");
					String mobile = parser.getAttributeValue("", "mobile");
					item = new LivebosDefaultContactsIQ.Item(jid, name);
					item.setMobilePhone(mobile);
				}

				// A group attaches to the most recently started item. nextText consumes through
				// the group's end tag, so that tag never reaches the END_TAG branch.
				if ("group".equals(parser.getName()) && item != null) {
					String groupName = parser.nextText();
					if (groupName != null && groupName.trim().length() > 0) {
						item.addGroupName(groupName);
					}
				}
			} else if (eventTypeContacts == XmlPullParser.END_TAG) {
				// The item is added at its end tag, after all of its groups have been collected.
				if ("item".equals(parser.getName())) {
					roster.addRosterItem(item);
				}

				if ("query".equals(parser.getName())) {
					doneContacts = true;
				}
			}
		}
		Log.i(TAG, "hash===" + hash);
		roster.setHash(hash);
		return roster;
	}
}
