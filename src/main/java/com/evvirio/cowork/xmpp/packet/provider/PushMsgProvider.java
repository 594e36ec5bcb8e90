/*
 * Parses a pushMsg extension into a PushMsgExtension by copying six attributes of its start tag,
 * leaving the parser on that start tag.
 */
package com.evvirio.cowork.xmpp.packet.provider;

import com.evvirio.cowork.xmpp.packet.extension.PushMsgExtension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class PushMsgProvider implements PacketExtensionProvider {

    private static final String TAG = "PushMsgProvider";

    public static String getTag() {
        return TAG;
    }

    @Override
    public PacketExtension parseExtension(XmlPullParser parser)
            throws Exception {
        PushMsgExtension pushMsgData = new PushMsgExtension();
        // Only the element name is checked, not its namespace. Any other element yields an
        // extension with no fields set by this method, and a missing attribute is stored as null.
        if ("pushMsg".equals(parser.getName())) {
            pushMsgData.setId(parser.getAttributeValue("", "id"));
            pushMsgData.setType(parser.getAttributeValue("", "type"));
            pushMsgData.setTitle(parser.getAttributeValue("", "title"));
            pushMsgData.setUrl(parser.getAttributeValue("", "url"));
            pushMsgData.setParams(parser.getAttributeValue("", "params"));
            // The message is read from an attribute spelled messgae, so the sender must use that
            // exact name.
            pushMsgData.setMessage(parser.getAttributeValue("", "messgae"));
        }
        return pushMsgData;
    }

}
