/*
 * Computer token message that carries only a guid and fixes its own remote id.
 */
package com.ixlatra.service.ui.message;

public class ComputerUnauthorizedMessage extends ComputerTokenMessage implements ITrayMessage {

    private static final long serialVersionUID = -6388872610676278652L;

    public ComputerUnauthorizedMessage() {
        super();
    }

    public ComputerUnauthorizedMessage(final long uid) {
        super(uid);
    }

    @Override
    public long getRemoteId() {
        return -6388872610676278652L;
    }
}
