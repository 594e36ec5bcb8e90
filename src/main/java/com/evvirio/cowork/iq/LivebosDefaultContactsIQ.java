/*
 * Builds a GET request whose query element carries the directory hash the app already holds, and
 * sends it through doLoad. doLoad waits for the reply that has the same packet id and returns that
 * reply cast to this class. The reply must therefore already have been parsed into a
 * LivebosDefaultContactsIQ, with its people added through addRosterItem and its new hash stored
 * through setHash. Call setHash before doLoad so that the request carries the current hash.
 */
package com.evvirio.cowork.iq;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Asks the server for the company directory: every person with name, mobile and group paths
 * ("first/second"), and a hash of that list. The request carries the hash the app already has.
 */
public class LivebosDefaultContactsIQ extends IQ {
    private Context context;
    /**
     * Starts empty, so the hash attribute is written even when setHash was never called.
     */
    private String hash = "";
    private final List<Item> items = new ArrayList<Item>();

    public LivebosDefaultContactsIQ(Context context) {
        this.context = context;
    }

    @Override
    public String getChildElementXML() {
        // Escaping keeps quotes or ampersands in the hash from breaking the attribute.
        return "<query xmlns=\"jabbe:iq:defaultContacts\" hash=\"" + StringUtils.escapeForXML(hash) + "\"/>";
    }

    /**
     * Sends the request and returns the server's directory; throws XMPPException without an
     * answer or on an error reply.
     */
    public LivebosDefaultContactsIQ doLoad(Connection connection) throws XMPPException {
        setType(Type.GET);
        // The collector is created before sending, so a reply that arrives at once is still
        // caught.
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(getPacketID()));
        connection.sendPacket(this);
        IQ result = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        // Cancelled on every path, so the collector is released whether or not a reply came.
        collector.cancel();
        if (result == null) {
            throw new XMPPException("No response from the server.");
        }
        if (result.getError() != null) {
            throw new XMPPException(result.getError());
        }
        // Throws ClassCastException if the reply was parsed into any class other than this one.
        return (LivebosDefaultContactsIQ) result;
    }

    public void addRosterItem(Item item) {
        items.add(item);
    }

    public List<Item> getRosterItems() {
        // Returns the live list rather than a copy, so callers see and can change the parsed
        // items.
        return items;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getHash() {
        return hash;
    }

    public static class Item {
        private final String jid;
        private final String name;
        private String mobilePhone;
        private final List<String> groupNames = new ArrayList<String>();

        public Item(String jid, String name) {
            this.jid = jid;
            this.name = name;
        }

        public String getJid() {
            return jid;
        }

        public String getName() {
            return name;
        }

        public void setMobilePhone(String mobilePhone) {
            this.mobilePhone = mobilePhone;
        }

        public String getMobilePhone() {
            return mobilePhone;
        }

        public void addGroupName(String groupName) {
            groupNames.add(groupName);
        }

        public List<String> getGroupNames() {
            return groupNames;
        }
    }
}
