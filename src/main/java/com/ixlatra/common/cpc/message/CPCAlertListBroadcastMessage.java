/*
 * A response message carrying a raw, untyped List of alerts. fromObject copies the parent's state
 * and then the list reference, so both instances share the same list.
 */
package com.ixlatra.common.cpc.message;

import java.util.List;

public class CPCAlertListBroadcastMessage extends CPCResponseMessage {

    private static final long serialVersionUID = -4325534192167287217L;

    private List alerts;

    /**
     * Leaves alerts null.
     */
    public CPCAlertListBroadcastMessage() {

    }

    public CPCAlertListBroadcastMessage(List alerts) {
        this.alerts = alerts;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        CPCAlertListBroadcastMessage msg = (CPCAlertListBroadcastMessage) o;
        this.alerts = msg.alerts;
    }

    public List getAlerts() {
        return alerts;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
