/*
 * Wraps a ConnectionDiscoveryStatus as the message payload and also publishes it as an event named
 * after the runtime class.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.net.ConnectionDiscoveryStatus;
import com.renrilin.event.IEvent;
import com.renrilin.messaging.message.ObjectMessage;

public class ConnectionDiscoveryStatusMessage extends ObjectMessage implements IServiceMessage, IEvent {

    private static final long serialVersionUID = 6552251912322630382L;

    public ConnectionDiscoveryStatusMessage() {

    }

    public ConnectionDiscoveryStatusMessage(final ConnectionDiscoveryStatus status) {
        super(status);
    }

    public ConnectionDiscoveryStatus getStatus() {
        return (ConnectionDiscoveryStatus) super.getObject();
    }

    @Override
    public long getRemoteId() {
        return 6552251912322630382L;
    }

    @Override
    public Object getSource() {
        // The event source is the wrapped status object rather than the message, so listeners
        // receive the status directly.
        return super.getObject();
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }
}
