/*
 * MessageException subtype with no members of its own, used for closed messaging.
 */
package com.renrilin.messaging;

public class MessagingClosed extends MessageException {
    private static final long serialVersionUID = -5416240537772631250L;

}
