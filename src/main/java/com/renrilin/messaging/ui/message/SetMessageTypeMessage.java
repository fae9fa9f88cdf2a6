/*
 * Carries a message type string and a client session id. The two-argument constructor hands both
 * values to the superclass for encoding, while the getters read fields that only fromBytes fills.
 */
package com.renrilin.messaging.ui.message;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.message.TokenMessage;

import java.util.StringTokenizer;

public class SetMessageTypeMessage extends TokenMessage implements IMessage {
    private static final long serialVersionUID = -1517857925123433717L;

    private String messageType;
    private long clientSessionId;

    public SetMessageTypeMessage() {
    }

    public SetMessageTypeMessage(final String value, final long clientSessionId) {
        super(new Object[] {value, Long.valueOf(clientSessionId)});
    }

    public String getMessageType() {
        return messageType;
    }

    public long getClientSessionId() {
        return clientSessionId;
    }

    @Override
    public void fromBytes(final byte[] bytes) {
        super.fromBytes(bytes);

        final StringTokenizer tokens = getTokenizer();
        if (tokens == null) {
            return;
        }

        // Both tokens are required: nextToken throws NoSuchElementException when the type is
        // missing, and the session id is read through the superclass helper getLong.
        messageType = tokens.nextToken();
        clientSessionId = getLong(tokens);
    }

    public long getRemoteId() {
        return SetMessageTypeMessage.serialVersionUID;
    }
}
