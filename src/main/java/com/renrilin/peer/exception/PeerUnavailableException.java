package com.renrilin.peer.exception;

/**
 * Thrown when a peer cannot be reached.
 */
public class PeerUnavailableException extends PeerException {

    private static final long serialVersionUID = -1L;

    public PeerUnavailableException() {
        super();
    }

    public PeerUnavailableException(String message) {
        super(message);
    }

}
