/*
 * Fetches one module's icon as a Bitmap. It sends a GET query in the mobileModuleIcon namespace
 * carrying the module id, then waits for the reply with the same packet ID. The reply object built
 * during parsing already holds the decoded and resized bitmap, and doLoad returns it. A missing
 * reply or an error reply is reported as a BeemConnectionClosed broadcast with a message and
 * normally set to true.
 */
package com.evvirio.cowork.iq;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class MobileModuleIconIQ extends IQ {
    private Context context;
    private String id = "";
    /**
     * Set only on reply objects built during parsing; on the outgoing request it stays null.
     */
    private Bitmap icon;

    public MobileModuleIconIQ(Context coWorkService) {
        this.context = coWorkService;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<query xmlns=\"").append("jabbe:iq:mobileModuleIcon").append("\" ");
        // A null id leaves out the attribute; otherwise the id is escaped so that quotes or &
        // cannot break the element.
        if (id != null) {
            buf.append(" id=\"" + StringUtils.escapeForXML(id) + "\" ");
        }
        buf.append("/>");
        return buf.toString();
    }

    public Bitmap doLoad(Connection connection) throws XMPPException {
        setType(Type.GET);
        setFrom(connection.getUser());
        try {
            PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(getPacketID()));
            connection.sendPacket(this);

            MobileModuleIconIQ result = (MobileModuleIconIQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
            // The collector is cancelled straight after the wait, so it stops queueing packets
            // that carry this ID.
            collector.cancel();
            if (result == null) {
                Intent intent = new Intent("BeemConnectionClosed");
                intent.putExtra("message", "获取图标出错");
                intent.putExtra("normally", true);
                context.sendBroadcast(intent);
            }
            if (result.getError() != null) {
                Intent intent = new Intent("BeemConnectionClosed");
                intent.putExtra("message", result.getError().getMessage());
                intent.putExtra("normally", true);
                context.sendBroadcast(intent);
            }
            // The icon is null when the reply held no data that decoded into an image.
            return result.getIcon();
        } catch (Exception ex) {
        }
        // Reached only when the request failed: this request's own icon, which is null.
        return getIcon();
    }


    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }


    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public Bitmap getIcon() {
        return icon;
    }


}
