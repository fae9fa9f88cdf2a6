/*
 * A request carrying one IAlert. toString prints the alert's own toString between brackets, and
 * fromObject takes the alert reference from another instance of this class.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.alert.IAlert;

public class CPCAlertMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 5913191712105779653L;

    private IAlert alert;

    public CPCAlertMessage() {
    }

    public CPCAlertMessage(IAlert alert) {
        this.alert = alert;
    }

    public IAlert getAlert() {
        return alert;
    }

    @Override
    public void fromObject(Object o) {
        // Throws ClassCastException for other types. The alert object itself is shared, not
        // duplicated.
        CPCAlertMessage msg = (CPCAlertMessage) o;
        this.alert = msg.alert;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append(alert);
        buffer.append(" ]");
        return buffer.toString();
    }
}
