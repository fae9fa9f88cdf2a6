/*
 * Reply to a SimpleRequestMessage; it carries the MessageId of the action it answers alongside the
 * base response fields.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.message.SimpleRequestMessage.MessageId;

public class SimpleResponseMessage extends AbstractServiceResponseMessage {
    private static final long serialVersionUID = 3424419537009045112L;

    private MessageId messageId;

    public SimpleResponseMessage() {
    }

    public SimpleResponseMessage(MessageId id) {
        this.messageId = id;
    }

    public MessageId getMessageId() {
        return messageId;
    }

    @Override
    public void fromObject(Object object) {
        // The base fields are copied first; without this call only messageId would be carried over
        // from the source.
        super.fromObject(object);
        final SimpleResponseMessage msg = (SimpleResponseMessage) object;
        this.messageId = msg.messageId;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        // Prints only the message id, not the base response fields.
        builder.append(this.getClass().getSimpleName());
        builder.append("@");
        builder.append(this.hashCode());
        builder.append("[");
        builder.append(messageId);
        builder.append("]");
        return builder.toString();
    }
}
