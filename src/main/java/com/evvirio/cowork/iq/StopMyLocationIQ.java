/*
 * Sends a stop element in the same namespace that MyLocationIQ uses, as a SET request through
 * MyLocationIQ.send, so it throws when there is no reply or when the reply is an error.
 */
package com.evvirio.cowork.iq;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;

/**
 * Tells the server to stop keeping the user's position.
 */
public class StopMyLocationIQ extends IQ {

    @Override
    public String getChildElementXML() {
        return "<query xmlns=\"jabbe:iq:myLocation\"><stop/></query>";
    }

    public void stopMyLocation(Connection connection) throws XMPPException {
        MyLocationIQ.send(connection, this);
    }
}
