/*
 * Carries a child computer's GUID, a name and a start-backup flag as a CPC request message. The
 * values arrive through the constructor or are copied from another instance by fromObject, and
 * toString renders all three for logging.
 */
package com.ixlatra.common.cpc.message;

public class CPCSaveChildComputerMessage extends CPCRequestMessage
{
    private static final long serialVersionUID = -309596668493870536L;

    private long childGuid;
    private String name;
    private boolean startBackup;

    public CPCSaveChildComputerMessage() {
    }

    public CPCSaveChildComputerMessage(long childGuid, String name, boolean startBackup) {
        this.childGuid = childGuid;
        this.name = name;
        this.startBackup = startBackup;
    }

    public long getChildGuid() {
        return childGuid;
    }

    public String getName() {
        return name;
    }

    public boolean isStartBackup() {
        return startBackup;
    }

    @Override
    public void fromObject(Object o) {
        // Only the three fields declared here are copied. A source of another class throws
        // ClassCastException.
        final CPCSaveChildComputerMessage msg = (CPCSaveChildComputerMessage) o;
        childGuid = msg.childGuid;
        name = msg.name;
        startBackup = msg.startBackup;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // Produces text such as "CPCSaveChildComputerMessage@12345[ childGuid=7, name=null,
        // startBackup=false ]"; a null name prints as null.
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append("childGuid=").append(childGuid);
        buffer.append(", name=").append(name);
        buffer.append(", startBackup=").append(startBackup);
        buffer.append(" ]");
        return buffer.toString();
    }
}
