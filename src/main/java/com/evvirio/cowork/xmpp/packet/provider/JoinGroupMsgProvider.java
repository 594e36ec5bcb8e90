/*
 * Parses a joinGroup-confirm extension into a JoinGroupMsgExtension. It copies group, user and
 * inviter attributes from the start tag, then reads the text of any reason child and stops on the
 * closing tag.
 */
package com.evvirio.cowork.xmpp.packet.provider;

import com.evvirio.cowork.xmpp.packet.extension.JoinGroupMsgExtension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class JoinGroupMsgProvider implements PacketExtensionProvider {

    private static final String TAG = "JoinGroupMsgProvider";

    public static String getTag() {
        return TAG;
    }

    @Override
    public PacketExtension parseExtension(XmlPullParser parser)
            throws Exception {
        JoinGroupMsgExtension joinGroupMsgData = new JoinGroupMsgExtension();
        // Attributes are copied only when both the element name and the jabbe:iq:group namespace
        // match. Each missing attribute is stored as null.
        if ("joinGroup-confirm".equals(parser.getName())
                && "jabbe:iq:group".equals(parser.getNamespace())) {
            joinGroupMsgData.setGroupId(parser.getAttributeValue("", "groupId"));
            joinGroupMsgData.setGroupDesc(parser
                    .getAttributeValue("", "groupDesc"));
            joinGroupMsgData.setUserId(parser.getAttributeValue("", "userId"));
            joinGroupMsgData
                    .setInviter(parser.getAttributeValue("", "inviter"));
            joinGroupMsgData.setInviterNickName(parser.getAttributeValue("",
                    "inviterNickName"));
            joinGroupMsgData
                    .setNickName(parser.getAttributeValue("", "nickName"));
        }

        // Read child elements until the closing joinGroup-confirm tag
        for (;;) {
            // This loop runs whether or not the check above matched. It must consume input up to
            // the closing joinGroup-confirm tag so that the caller resumes after this extension. A
            // later reason element overwrites an earlier one.
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG
                    && parser.getName().equals("reason")) {
                // nextText leaves the parser on the reason end tag, so the next call to next()
                // moves on to the following sibling.
                joinGroupMsgData.setReason(parser.nextText());
            } else if (eventType == XmlPullParser.END_TAG
                    && parser.getName().equals("joinGroup-confirm")) {
                break;
            }
        }
        return joinGroupMsgData;
    }

}
