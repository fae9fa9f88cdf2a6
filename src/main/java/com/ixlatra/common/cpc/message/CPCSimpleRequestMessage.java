/*
 * Sends a request identified only by a MessageId enum value, with no other payload. The id is set
 * by the constructor or copied by fromObject, and CPCSimpleResponseMessage reuses the same enum.
 */
package com.ixlatra.common.cpc.message;

public class CPCSimpleRequestMessage extends CPCRequestMessage
{
    private static final long serialVersionUID = -1924990586141774384L;

    /**
     * Its single constant is the only id that either simple message can carry.
     */
    public static enum MessageId {
        TWITTER_NOTIFY_FOLLOWERS
    };

    private MessageId messageId;

    public CPCSimpleRequestMessage() {
    }

    public CPCSimpleRequestMessage(MessageId id) {
        this.messageId = id;
    }

    public MessageId getMessageId() {
        return messageId;
    }

    @Override
    public void fromObject(Object o) {
        final CPCSimpleRequestMessage msg = (CPCSimpleRequestMessage) o;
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
        // Prints text such as "CPCSimpleRequestMessage@<hash>[TWITTER_NOTIFY_FOLLOWERS]", or null
        // inside the brackets when no id was set.
        builder.append(messageId);
        builder.append("]");
        return builder.toString();
    }

}
