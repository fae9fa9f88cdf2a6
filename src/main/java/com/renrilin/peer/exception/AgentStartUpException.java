package com.renrilin.peer.exception;

/**
 * A peer agent could not start on a session.
 */
public class AgentStartUpException extends PeerException {
    private static final long serialVersionUID = 6030391742618557386L;

    public AgentStartUpException(String message, Throwable cause) {
        super(message, cause);
    }
}
