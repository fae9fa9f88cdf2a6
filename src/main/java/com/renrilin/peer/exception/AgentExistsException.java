package com.renrilin.peer.exception;

/**
 * An agent of the same type is already added to the peer.
 */
public class AgentExistsException extends PeerException {
    private static final long serialVersionUID = 2186005834424371695L;

    public AgentExistsException(String message) {
        super(message);
    }
}
