/*
 * Deprecated request asking a peer where an identified peer is, built on the legacy M12 location
 * types and without protobuf support. It adds a reflector address and an optional target location
 * to the sender location held by PeerLocationMessage.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.legacy.LocationM12;
import com.renrilin.peer.message.legacy.PeerLocationM12;

/**
 * This message is used to ask a peer the location of the identified peer.
 */
@Deprecated
public class IdentifierMessage extends PeerLocationMessage implements IIdentifierMessage, ISecureMessage {

    private static final long serialVersionUID = 5188509037564277289L;

    private LocationM12 reflectorAddress;
    private PeerLocationM12 targetLocation;

    /**
     * Leaves both fields null until the setters are called.
     */
    public IdentifierMessage() {
    }

    public IdentifierMessage(PeerLocationM12 location, LocationM12 reflectorAddress) {
        super(location);
        this.reflectorAddress = reflectorAddress;
    }

    public IdentifierMessage(PeerLocationM12 location, LocationM12 reflectorAddress, PeerLocationM12 targetLocation) {
        // Chains to the two-argument constructor, so the sender location and reflector address are
        // set before the target location.
        this(location, reflectorAddress);
        this.targetLocation = targetLocation;
    }

    public LocationM12 getReflectorAddress() {
        return reflectorAddress;
    }

    public void setReflectorAddress(LocationM12 reflectorAddress) {
        this.reflectorAddress = reflectorAddress;
    }

    public PeerLocationM12 getTargetLocation() {
        return targetLocation;
    }

    public void setTargetLocation(PeerLocationM12 targetLocation) {
        this.targetLocation = targetLocation;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
