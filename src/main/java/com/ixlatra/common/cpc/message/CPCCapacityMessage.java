/*
 * A request naming a list of destination GUIDs, held as a List of Long. toString prints the list
 * in its own format, and fromObject takes over the list reference from another instance.
 */
package com.ixlatra.common.cpc.message;

import java.util.List;

public class CPCCapacityMessage extends CPCRequestMessage {

    private static final long serialVersionUID = -8334467136205191450L;
    /**
     * Null until it is set by the constructor or by fromObject.
     */
    private List<Long> destinationGuids;

    public CPCCapacityMessage() {
    }

    public CPCCapacityMessage(List<Long> destinationGuids) {
        this.destinationGuids = destinationGuids;
    }

    public List<Long> getDestinationGuids() {
        return destinationGuids;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append("destinationGuids=").append(destinationGuids);
        buffer.append(" ]");
        return buffer.toString();
    }

    @Override
    public void fromObject(Object o) {
        // Throws ClassCastException for other types. Afterwards both messages refer to one list,
        // so later changes to it show in both.
        CPCCapacityMessage msg = (CPCCapacityMessage) o;
        this.destinationGuids = msg.destinationGuids;
    }
}
