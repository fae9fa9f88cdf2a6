/*
 * A response mapping each destination GUID to a Boolean result, copied in fromObject after the
 * parent's state.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.security.ISecureMessage;

import java.util.Map;

public class CPCCapacityResponseMessage extends CPCResponseMessage implements ISecureMessage {

    private static final long serialVersionUID = 2832927640874016094L;
    /**
     * Package-private rather than private, so classes in this package can read it directly. It is
     * null when the no-argument constructor is used.
     */
    Map<Long, Boolean> capacityResults;

    public CPCCapacityResponseMessage() {
    }

    public CPCCapacityResponseMessage(Map<Long, Boolean> capacityResults) {
        this.capacityResults = capacityResults;
    }

    public Map<Long, Boolean> getCapacityResults() {
        return capacityResults;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        CPCCapacityResponseMessage msg = (CPCCapacityResponseMessage) o;
        this.capacityResults = msg.capacityResults;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
