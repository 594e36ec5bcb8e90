/*
 * Sends the user's position as a SET request: latitude, longitude, accuracy and fix time go into a
 * query element. setMyLocation stores the Location first, because getChildElementXML reads it
 * while the packet is sent. The static send helper waits for the matching reply, and
 * StopMyLocationIQ shares it.
 */
package com.evvirio.cowork.iq;

import android.content.Context;
import android.location.Location;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;

/**
 * Uploads one position of the user to the server.
 */
public class MyLocationIQ extends IQ {
    private Location location;

    @Override
    public String getChildElementXML() {
        // Numbers are written as Java's default decimal text; the time is Location.getTime, in
        // milliseconds since the epoch.
        return "<query xmlns=\"jabbe:iq:myLocation\"><latitude>" + location.getLatitude()
                + "</latitude><longitude>" + location.getLongitude() + "</longitude><accuracy>"
                + location.getAccuracy() + "</accuracy><time>" + location.getTime() + "</time></query>";
    }

    public void setMyLocation(Connection connection, Context context, Location location) throws XMPPException {
        this.location = location;
        send(connection, this);
    }

    /**
     * Sends a set request and waits for the server's answer.
     */
    static void send(Connection connection, IQ request) throws XMPPException {
        request.setType(Type.SET);
        // Registered before sendPacket, so the reply cannot arrive before anyone listens for it.
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(request.getPacketID()));
        connection.sendPacket(request);
        IQ result = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        // Cancelled before the result is checked, so the collector is released even when an
        // exception follows.
        collector.cancel();
        if (result == null) {
            throw new XMPPException("No response from the server.");
        }
        // Success is the absence of an error; the reply's content is not read.
        if (result.getError() != null) {
            throw new XMPPException(result.getError());
        }
    }
}
