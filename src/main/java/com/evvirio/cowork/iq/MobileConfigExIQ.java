/*
 * Sends a GET query in the mobileConfigEx namespace over a Smack connection and blocks until a
 * reply with the same packet ID arrives or the reply timeout passes. The reply object is built
 * during parsing and already carries the parsed MobileConfigBeen, which doLoad hands back. A
 * missing reply, or one that holds an error, is reported as a BeemConnectionClosed broadcast with
 * a message and normally set to true.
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

public class MobileConfigExIQ extends IQ {
    /**
     * Used only to send the BeemConnectionClosed broadcasts from doLoad.
     */
    private Context context;
    private MobileConfigBeen mMobileConfigBeen;

    public MobileConfigExIQ(Context coWorkService) {
        this.context = coWorkService;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<query xmlns=\"").append("jabbe:iq:mobileConfigEx").append("\"/>");
        return buf.toString();
    }

    public MobileConfigBeen doLoad(Connection connection) throws XMPPException {
        setType(Type.GET);
        setFrom(connection.getUser());
        MobileConfigExIQ result = null;
        try {
            // The collector is created before sending, so a reply that arrives at once is still
            // caught; it matches only packets carrying this request's ID.
            PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(getPacketID()));
            connection.sendPacket(this);

            result = (MobileConfigExIQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
            if (result == null) {
                Intent intent = new Intent("BeemConnectionClosed");
                // Message text for the timeout case; the error case below sends the server's own
                // error message instead.
                intent.putExtra("message", "获取手机配置文件出错");
                intent.putExtra("normally", true);
                context.sendBroadcast(intent);
            }
            if (result.getError() != null) {
                Intent intent = new Intent("BeemConnectionClosed");
                intent.putExtra("message", result.getError().getMessage());
                intent.putExtra("normally", true);
                context.sendBroadcast(intent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Null when the wait timed out or an exception was caught first; otherwise it is the bean
        // attached during parsing.
        return result == null ? null : result.getMobileConfigBeen();
    }


    public void setMobileConfigBeen(MobileConfigBeen mobileConfigBeen) {
        this.mMobileConfigBeen = mobileConfigBeen;
    }

    public MobileConfigBeen getMobileConfigBeen() {
        return mMobileConfigBeen;
    }
}
