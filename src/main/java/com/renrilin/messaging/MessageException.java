/*
 * A checked exception for failed message handling, with an optional cause.
 */
package com.renrilin.messaging;

public class MessageException extends Exception {
    private static final long serialVersionUID = 4383640921395712217L;

    public MessageException() {
        super();
    }

    public MessageException(String message) {
        super(message);
    }

    public MessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
