/*
 * Secure request carrying a friend offer code, with the same shape as the destination variant but
 * its own remote id.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;
import com.renrilin.messaging.security.ISecureMessage;

public class AddFriendRequestMessage extends RequestMessage implements IServiceMessage, ISecureMessage {

    private static final long serialVersionUID = 1978516375224246431L;

    private String friendOfferCode;

    public AddFriendRequestMessage() {
    }

    public AddFriendRequestMessage(String friendOfferCode) {
        this.friendOfferCode = friendOfferCode;
    }

    public String getFriendOfferCode() {
        return friendOfferCode;
    }

    @Override
    public void fromObject(Object o) {
        final AddFriendRequestMessage msg = (AddFriendRequestMessage) o;
        // o must be an AddFriendRequestMessage, otherwise a ClassCastException is thrown.
        friendOfferCode = msg.friendOfferCode;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Appends the code straight after the superclass text with no separator, printing "null"
        // when unset.
        return super.toString() + friendOfferCode;
    }
}
