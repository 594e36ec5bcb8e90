/*
 * Turns a checkVersion IQ reply into a CheckVersionResultIQ by copying five attributes of the
 * parser's current start tag into it.
 */
package com.evvirio.cowork.xmpp.packet.provider;

import com.evvirio.cowork.xmpp.packet.extension.CheckVersionResultIQ;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class CheckVersionIQProvider implements IQProvider {
    private static final String TAG = "CheckVersionIQProvider";

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        CheckVersionResultIQ checkVersionResultIQ = new CheckVersionResultIQ();
        // Fields are read only when the parser sits on a checkVersion element in that namespace.
        // Otherwise the IQ is returned with its empty-string defaults. The parser is not moved in
        // either case.
        if ("checkVersion".equals(parser.getName())
                && "jabbe:iq:checkVersion".equals(parser.getNamespace())) {

            // Each attribute is a plain one, in no namespace. A missing
            // attribute yields null.
            checkVersionResultIQ.setVersion(parser.getAttributeValue("",
                    "version"));
            checkVersionResultIQ.setResource(parser.getAttributeValue("",
                    "resource"));
            checkVersionResultIQ.setErrorCode(parser.getAttributeValue("",
                    "errorCode"));
            checkVersionResultIQ.setClientIp(parser.getAttributeValue("",
                    "client-ip"));
            checkVersionResultIQ.setUpdateurl(parser.getAttributeValue("",
                    "updateurl"));
        }

        return checkVersionResultIQ;
    }

}
