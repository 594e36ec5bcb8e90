/*
 * Models the push element of a message and writes it back as one self-closing pushMsg tag, with an
 * escaped attribute for each non-null field. Its element name and namespace match the
 * PushMsgProvider registration and the push listener's filter in BeemService. toXML writes no
 * xmlns, so the element takes the namespace of the stanza around it.
 */
package com.evvirio.cowork.xmpp.packet.extension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * A pushed to-do or count: the unqualified pushMsg element of a message, so it stands in the
 * stream's jabber:client namespace. The server spells the message attribute "messgae".
 */
public class PushMsgExtension implements PacketExtension {
    private String id;
    private String type;
    private String title;
    private String url;
    private String params;
    private String message;

    @Override
    public String getElementName() {
        return "pushMsg";
    }

    @Override
    public String getNamespace() {
        return "jabber:client";
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder("<pushMsg");
        appendAttribute(buf, "id", id);
        appendAttribute(buf, "type", type);
        appendAttribute(buf, "title", title);
        appendAttribute(buf, "url", url);
        appendAttribute(buf, "params", params);
        // getMessage and setMessage read and write this attribute, so the field name and the
        // attribute name differ.
        appendAttribute(buf, "messgae", message);
        return buf.append("/>").toString();
    }

    private static void appendAttribute(StringBuilder buf, String name, String value) {
        if (value != null) {
            buf.append(" ").append(name).append("=\"").append(StringUtils.escapeForXML(value)).append("\"");
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
