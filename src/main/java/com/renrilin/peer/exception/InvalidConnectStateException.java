package com.renrilin.peer.exception;

/**
 * A remote peer was asked to move to a connect state that its current state does not allow.
 */
public class InvalidConnectStateException extends PeerException {
    private static final long serialVersionUID = -4962402287497924931L;

    public InvalidConnectStateException(String message) {
        super(message);
    }
}
