/*
 * Asks the server, in the mobileModule namespace, for the item count of one module named by id,
 * and waits for the reply that matches this packet's ID. doLoad returns nothing: the count is read
 * from the reply during parsing, not here. This class only sends the request and broadcasts
 * BeemConnectionClosed if the reply carries an error.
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

public class MobileModuleIQ extends IQ {
    private Context context;
    /**
     * Defaults to the empty string; set it before doLoad so the query names a module.
     */
    private String id = "";

    public MobileModuleIQ(Context coWorkService) {
        this.context = coWorkService;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        // The type attribute is always itemCount. With the default empty id the element still gets
        // id="".
        buf.append("<query xmlns=\"").append("jabbe:iq:mobileModule").append(
                "\" type=\"").append("itemCount").append("\" ");

        // A null id leaves out the attribute. escapeForXML stops characters such as & or quotes
        // from breaking the element; for example, a&b is sent as a&amp;b.
        if (id != null) {
            buf.append(" id=\"" + StringUtils.escapeForXML(id) + "\" ");
        }


        buf.append("/>");
        return buf.toString();
    }

    public void doLoad(Connection connection) throws XMPPException {
        setType(Type.GET);
        setFrom(connection.getUser());
        try {
            PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(getPacketID()));
            connection.sendPacket(this);
            MobileModuleIQ result = (MobileModuleIQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
            // Cancelling removes the collector from the connection once the single reply has been
            // taken.
            collector.cancel();
            if (result.getError() != null) {
                Intent intent = new Intent("BeemConnectionClosed");
                intent.putExtra("message", result.getError().getMessage());
                intent.putExtra("normally", true);
                context.sendBroadcast(intent);
            }
        } catch (Exception ex) {
        }
    }


    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
