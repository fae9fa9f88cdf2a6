package com.renrilin.peer.exception;

/**
 * A peer agent could not be taken down from a session.
 */
public class AgentTearDownException extends PeerException {
    private static final long serialVersionUID = -8484245384006745417L;

    public AgentTearDownException(String message, Throwable cause) {
        super(message, cause);
    }
}
