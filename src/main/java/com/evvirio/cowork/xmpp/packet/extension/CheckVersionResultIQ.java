/*
 * Holds the server's answer to a version check: version, resource, error code, client IP and
 * update URL. CheckVersionIQProvider fills it from the reply's attributes, and
 * CheckVersionIQ.doLoad reads it. getChildElementXML writes the same checkVersion element back out
 * and adds each field as an attribute only when that field is non-null and non-empty.
 */
package com.evvirio.cowork.xmpp.packet.extension;

import org.jivesoftware.smack.packet.IQ;

public class CheckVersionResultIQ extends IQ {
    private String version = "";
    private String resource = "";
    /**
     * Empty by default, but the provider sets it to null when the reply has no errorCode
     * attribute, so readers must check for both null and empty.
     */
    private String errorCode = "";
    private String clientIp = "";

    private String updateurl = "";

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(CheckVersionIQ.ELEMENT_NAME).append(" xmlns=\"").append(
                CheckVersionIQ.NAME_SPACE).append("\" ");

        if (version != null && version.length() > 0) {
            buf.append(" version=\"" + version + "\" ");
        }
        if (resource != null && resource.length() > 0) {
            buf.append(" resource=\"" + resource + "\" ");
        }

        if (errorCode != null && errorCode.length() > 0) {
            buf.append(" errorCode=\"" + errorCode + "\" ");
        }

        if (clientIp != null && clientIp.length() > 0) {
            // The attribute is written as client-ip, the same name the provider reads.
            buf.append(" client-ip=\"" + clientIp + "\" ");
        }

        if (updateurl != null && updateurl.length() > 0) {
            buf.append(" updateurl=\"" + updateurl + "\" ");
        }

        buf.append("/>");
        return buf.toString();
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public String getUpdateurl() {
        return updateurl;
    }

    public void setUpdateurl(String updateurl) {
        this.updateurl = updateurl;
    }

}
