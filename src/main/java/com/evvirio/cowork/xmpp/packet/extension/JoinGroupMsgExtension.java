/*
 * Models the group invitation a message carries, and serializes it: toXML writes each non-null
 * field as an escaped attribute of joinGroup-confirm, then the reason as a child element.
 * BeemService registers a provider for the same element name and namespace and filters messages by
 * them, and ChatAdapter skips messages carrying it, so the two names returned here must stay in
 * step with those places. Every field starts null and is set through its setter, and a null field
 * is left out of the XML.
 */
package com.evvirio.cowork.xmpp.packet.extension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * An invitation to a group: joinGroup-confirm in jabbe:iq:group, with its reason.
 */
public class JoinGroupMsgExtension implements PacketExtension {
    private String groupId;
    private String groupDesc;
    private String userId;
    private String inviter;
    private String inviterNickName;
    private String nickName;
    private String reason;

    @Override
    public String getElementName() {
        return "joinGroup-confirm";
    }

    @Override
    public String getNamespace() {
        return "jabbe:iq:group";
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        // The namespace is written as a literal rather than taken from getNamespace, so the two
        // must be changed together.
        buf.append("<joinGroup-confirm xmlns=\"jabbe:iq:group\"");
        appendAttribute(buf, "groupId", groupId);
        appendAttribute(buf, "groupDesc", groupDesc);
        appendAttribute(buf, "userId", userId);
        appendAttribute(buf, "inviter", inviter);
        appendAttribute(buf, "inviterNickName", inviterNickName);
        appendAttribute(buf, "nickName", nickName);
        buf.append(">");
        // Without a reason the element still gets separate start and end tags, e.g.
        // <joinGroup-confirm xmlns="jabbe:iq:group" groupId="g1"></joinGroup-confirm>.
        if (reason != null) {
            buf.append("<reason>").append(StringUtils.escapeForXML(reason)).append("</reason>");
        }
        buf.append("</joinGroup-confirm>");
        return buf.toString();
    }

    private static void appendAttribute(StringBuilder buf, String name, String value) {
        if (value != null) {
            // Values are escaped before quoting, so a groupDesc of R&D is written as R&amp;D.
            buf.append(" ").append(name).append("=\"").append(StringUtils.escapeForXML(value)).append("\"");
        }
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupDesc() {
        return groupDesc;
    }

    public void setGroupDesc(String groupDesc) {
        this.groupDesc = groupDesc;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getInviter() {
        return inviter;
    }

    public void setInviter(String inviter) {
        this.inviter = inviter;
    }

    public void setInviterNickName(String inviterNickName) {
        this.inviterNickName = inviterNickName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
