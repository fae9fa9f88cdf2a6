/*
 * Carries a server's GUID, name and website hostname as a CPC response message. fromObject first
 * lets the superclass copy the inherited response state and then copies these three fields.
 * toString shows the three fields for logging.
 */
package com.ixlatra.common.cpc.message;

public class CPCServerConfigChangedMessage extends CPCResponseMessage
{
    private static final long serialVersionUID = 7327407916236721768L;

    private long serverGuid;
    private String name;
    private String websiteHostname;

    public CPCServerConfigChangedMessage() {
    }

    public CPCServerConfigChangedMessage(long serverGuid, String name, String websiteHostname) {
        this.serverGuid = serverGuid;
        this.name = name;
        this.websiteHostname = websiteHostname;
    }

    public long getServerGuid() {
        return serverGuid;
    }

    public String getName() {
        return name;
    }

    public String getWebsiteHostname() {
        return websiteHostname;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        // A source of another class throws ClassCastException here at the latest, after the
        // superclass call has run.
        final CPCServerConfigChangedMessage msg = (CPCServerConfigChangedMessage) o;
        serverGuid = msg.serverGuid;
        name = msg.name;
        websiteHostname = msg.websiteHostname;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        // Output looks like "CPCServerConfigChangedMessage@<hash>[ serverGuid=5, name=...,
        // websiteHostname=... ]"; null strings print as null.
        buffer.append("serverGuid=").append(serverGuid);
        buffer.append(", name=").append(name);
        buffer.append(", websiteHostname=").append(websiteHostname);
        buffer.append(" ]");
        return buffer.toString();
    }

}
