/*
 * Secure request carrying one friend offer code. fromObject copies the code from another message
 * of this type, and getRemoteId uses the serialVersionUID as the type id.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;
import com.renrilin.messaging.security.ISecureMessage;

public class AddFriendDestinationRequestMessage extends RequestMessage implements IServiceMessage, ISecureMessage {

    private static final long serialVersionUID = -5148801011824020256L;

    private String friendOfferCode;

    public AddFriendDestinationRequestMessage() {
    }

    public AddFriendDestinationRequestMessage(String friendOfferCode) {
        this.friendOfferCode = friendOfferCode;
    }

    public String getFriendOfferCode() {
        return friendOfferCode;
    }

    @Override
    public void fromObject(Object o) {
        final AddFriendDestinationRequestMessage msg = (AddFriendDestinationRequestMessage) o;
        // o must be an AddFriendDestinationRequestMessage, otherwise a ClassCastException is
        // thrown.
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
