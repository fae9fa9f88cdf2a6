/*
 * Request naming one computer by its guid. The guid is set by the constructor or copied from a
 * received instance by fromObject. It stays 0 after the default constructor if nothing is copied.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

public class ComputerConnectRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 5271139255674437275L;

    private long guid;

    public ComputerConnectRequestMessage() {

    }

    public ComputerConnectRequestMessage(final long g) {
        this.guid = g;
    }

    public long getGuid() {
        return this.guid;
    }

    @Override
    public void fromObject(final Object o) {
        // Throws ClassCastException if o is not a ComputerConnectRequestMessage.
        final ComputerConnectRequestMessage msg = (ComputerConnectRequestMessage) o;
        this.guid = msg.guid;
    }

    @Override
    public long getRemoteId() {
        return 5271139255674437275L;
    }

}
