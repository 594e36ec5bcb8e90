/*
 * Requests the basic mobile configuration with a GET query in the mobileConfig namespace and
 * blocks until a reply with this packet's ID arrives or the Smack reply timeout passes. The reply,
 * built during parsing, carries a MobileConfigBeen, and doLoad returns it. A missing reply or an
 * error reply triggers a BeemConnectionClosed broadcast with normally set to true.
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

public class MobileConfigIQ extends IQ {
    private Context context;
    private MobileConfigBeen mMobileConfigBeen;

    public MobileConfigIQ(Context coWorkService) {
        this.context = coWorkService;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        // The query element is empty; only the namespace tells the server which data to return.
        buf.append("<query xmlns=\"").append("jabbe:iq:mobileConfig").append("\"/>");
        return buf.toString();
    }

    public MobileConfigBeen doLoad(Connection connection) throws XMPPException {
                setType(Type.GET);
        setFrom(connection.getUser());
        MobileConfigIQ result = null;
        try {
            PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(getPacketID()));
            connection.sendPacket(this);

            // nextResult waits at most the global reply timeout and returns null when it expires.
            // The cast expects parsing of this namespace to have produced a MobileConfigIQ.
            result = (MobileConfigIQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
            if (result == null) {
                Intent intent = new Intent("BeemConnectionClosed");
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
        }
        // Null after a timeout, or when an exception struck before result was set; exceptions in
        // the try block are dropped without any logging.
        return result == null ? null : result.getMobileConfigBeen();
    }


    public void setMobileConfigBeen(MobileConfigBeen mobileConfigBeen) {
        this.mMobileConfigBeen = mobileConfigBeen;
    }

    public MobileConfigBeen getMobileConfigBeen() {
        return mMobileConfigBeen;
    }
}
