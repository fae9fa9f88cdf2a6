/*
 * Base checked exception of the peer layer; its four constructors mirror Exception's, so a
 * subclass can pass a message, a cause or both.
 */
package com.renrilin.peer.exception;

public class PeerException extends Exception {
    private static final long serialVersionUID = -3529170480637287352L;

    public PeerException() {
        super();
    }

    public PeerException(String message) {
        super(message);
    }

    public PeerException(Throwable cause) {
        super(cause);
    }

    public PeerException(String message, Throwable cause) {
        super(message, cause);
    }
}
