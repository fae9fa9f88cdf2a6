/*
 * A request that carries nothing but a MessageId naming one of two parameterless actions for the
 * service; SimpleResponseMessage reuses the same enum to label its reply.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

public class SimpleRequestMessage extends RequestMessage implements IServiceMessage {
    private static final long serialVersionUID = 6288646613145714361L;

    /**
     * A constant added here also widens what SimpleResponseMessage can report, because that class
     * imports this enum.
     */
    public static enum MessageId {
        TWITTER_NOTIFY_FOLLOWERS,
        CHANGE_DATA_PASSWORD;
    }

    private MessageId messageId;

    public SimpleRequestMessage() {
    }

    public SimpleRequestMessage(MessageId id) {
        this.messageId = id;
    }

    public MessageId getMessageId() {
        return messageId;
    }

    @Override
    public void fromObject(Object object) {
        // The cast throws ClassCastException for any other message type.
        final SimpleRequestMessage msg = (SimpleRequestMessage) object;
        this.messageId = msg.messageId;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append(this.getClass().getSimpleName());
        builder.append("@");
        builder.append(this.hashCode());
        builder.append("[");
        builder.append(messageId);
        builder.append("]");
        return builder.toString();
    }
}
