/*
 * Deprecated reply to an identifier request, built on the legacy M12 location types with no
 * protobuf mapping. It carries the responder location, a reflector address and an isDuplicate
 * flag.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.legacy.LocationM12;
import com.renrilin.peer.message.legacy.PeerLocationM12;

/**
 * Message is used to reply back to the IdentifyMessage. The isDuplicate flag indicates whether the peer has seen the
 * identity.
 */
@Deprecated
public class IdentifierResponseMessage extends PeerLocationMessage implements ISecureMessage, IIdentifierMessage {

    private static final long serialVersionUID = -4062795405846676824L;

    private LocationM12 reflectorAddress;
    /**
     * Defaults to false, so a reply reports a duplicate only after setDuplicate(true).
     */
    private boolean isDuplicate = false;

    public IdentifierResponseMessage() {
    }

    /**
     * Leaves isDuplicate at false; it must be set separately.
     */
    public IdentifierResponseMessage(PeerLocationM12 location, LocationM12 reflectorAddress) {
        super(location);
        this.reflectorAddress = reflectorAddress;
    }

    public LocationM12 getReflectorAddress() {
        return reflectorAddress;
    }

    public void setReflectorAddress(LocationM12 reflectorAddress) {
        this.reflectorAddress = reflectorAddress;
    }

    public boolean isDuplicate() {
        return isDuplicate;
    }

    public void setDuplicate(boolean duplicate) {
        this.isDuplicate = duplicate;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Prefixes the flag, so a duplicate reply prints as "true:" followed by the
        // PeerLocationMessage text.
        return isDuplicate + ":" + super.toString();
    }

}
