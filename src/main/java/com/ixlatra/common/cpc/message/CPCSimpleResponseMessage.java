/*
 * Response message carrying a MessageId from the same enum that CPCSimpleRequestMessage uses.
 * fromObject lets the superclass copy the inherited response state before the id, and toString
 * labels the id for logging.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.cpc.message.CPCSimpleRequestMessage.MessageId;

public class CPCSimpleResponseMessage extends CPCResponseMessage
{
    private static final long serialVersionUID = 6769301358128146310L;

    private MessageId messageId;

    public CPCSimpleResponseMessage() {
    }

    public CPCSimpleResponseMessage(MessageId id) {
        this.messageId = id;
    }

    public MessageId getMessageId() {
        return messageId;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        // A source of another class throws ClassCastException here at the latest, after the
        // superclass copy.
        final CPCSimpleResponseMessage msg = (CPCSimpleResponseMessage) o;
        messageId = msg.messageId;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(this.getClass().getSimpleName());
        builder.append("@");
        builder.append(hashCode());
        builder.append("[");
        builder.append("messageId=");
        // A missing id prints as messageId=null.
        builder.append(messageId);
        builder.append("]");
        return builder.toString();
    }
}
