package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.RosterPacket;

/**
 * Roster entry that also holds a group name and a mobile phone; both stay null until their setters
 * are called.
 */
public class DefaultContactEntry extends RosterEntry {

    private String groupName;
    private String mobilePhone;
    /**
     * Creates a new roster entry.
     *
     * @param user       the user.
     * @param name       the user's name.
     * @param type       the subscription type.
     * @param status     the subscription status.
     * @param connection a connection to the XMPP server.
     */
    DefaultContactEntry(String user, String name, RosterPacket.ItemType type,
                         RosterPacket.ItemStatus status, Connection connection) {
        // The constructor is package-private, so entries can only be created inside
        // org.jivesoftware.smack.
        super(user, name, type, status, connection.getRoster(), connection);
    }

    public void setGroupName(String groupName){
        this.groupName = groupName;
    }

    public String getGroupName(){
        return groupName;
    }

    public void setMobilePhone(String mobilePhone){
        this.mobilePhone = mobilePhone;
    }

    public String getMobilePhone(){
        return mobilePhone;
    }
}
