/*
 * Reply to an identifier request carrying the responder location, a reflector address and an
 * isDuplicate flag, mapped to the PeerMessages.IdentifierResponseMessage2 protobuf. toProtobuf
 * writes the location and reflector address only when they are non-null, but it always writes the
 * flag. fromProtobuf restores each value only if present, and picks SecurePeerLocation when the
 * location holds transport key data. Unlike IdentifierResponseMessage it uses Location and
 * PeerLocation.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.Location;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.SecurePeerLocation;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.MessagingMessages;
import com.renrilin.protos.PeerMessages;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

/**
 * Message is used to reply back to the IdentifyMessage. The isDuplicate flag indicates whether the peer has seen the
 * identity.
 */
public class IdentifierResponseMessage2 extends PeerLocationMessage2 implements ISecureMessage, IIdentifierMessage, IProtobufSerializable {

    /**
     * Kept distinct from IdentifierResponseMessage's value because getRemoteId returns it to tell
     * the types apart.
     */
    private static final long serialVersionUID = -4062795405846676825L;

    private Location reflectorAddress;
    /**
     * Starts false; fromProtobuf keeps this default when the incoming protobuf omits the flag.
     */
    private boolean isDuplicate = false;

    public IdentifierResponseMessage2() {
    }

    public IdentifierResponseMessage2(PeerLocation location, Location reflectorAddress) {
        super(location);
        this.reflectorAddress = reflectorAddress;
    }

    public Location getReflectorAddress() {
        return reflectorAddress;
    }

    public void setReflectorAddress(Location reflectorAddress) {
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
        // For example, a non-duplicate reply prints as "false:" followed by the parent's text.
        return isDuplicate + ":" + super.toString();
    }

    @Override
    public Message toProtobuf() {
        PeerMessages.IdentifierResponseMessage2.Builder builder = PeerMessages.IdentifierResponseMessage2.newBuilder();

        // location is the inherited sender location; the cast assumes its toProtobuf yields a
        // PeerMessages.PeerLocation.
        if (location != null) {
            builder.setLocation((PeerMessages.PeerLocation) location.toProtobuf());
        }

        if (reflectorAddress != null) {
            builder.setReflectorAddress((MessagingMessages.Location) reflectorAddress.toProtobuf());
        }

        // Written unconditionally, so messages built here always carry the flag, even when it is
        // false.
        builder.setIsDuplicate(isDuplicate);

        return builder.build();
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        // Validate the protobuf.
        if (message == null || !(message instanceof PeerMessages.IdentifierResponseMessage2)) {
            throw new ProtoException("Could not deserialize IdentifierResponseMessage2. The incoming protobuf message is invalid.");
        }

        // Populate elements, but only if the protobuf contains them.
        PeerMessages.IdentifierResponseMessage2 identifierMessage =
            (PeerMessages.IdentifierResponseMessage2) message;
        // A missing location leaves the field as it was instead of clearing it.
        if (identifierMessage.hasLocation()) {

            PeerMessages.PeerLocation locProto = identifierMessage.getLocation();
            PeerLocation peerLocation = null;
            // We may have a SecurePeerLocation or a PeerLocation.
            // If a transport public key is present, we need to use a SecurePeerLocation,
            // otherwise, just use the regular PeerLocation.
            if ((locProto.hasTransportPublicKey()) || (locProto.hasTransportPublicKeyRequestable())) {
                peerLocation = new SecurePeerLocation();
            } else {
                peerLocation = new PeerLocation();
            }
            peerLocation.fromProtobuf(locProto);
            setLocation(peerLocation);
        }

        if (identifierMessage.hasReflectorAddress()) {
            // Reflector addresses carry no key markers, so a plain Location decodes them.
            Location loc = new Location();
            loc.fromProtobuf(identifierMessage.getReflectorAddress());
            this.setReflectorAddress(loc);
        }

        // Checked with hasIsDuplicate, so an omitted flag keeps the current value rather than
        // resetting it.
        if (identifierMessage.hasIsDuplicate()) {
            isDuplicate = identifierMessage.getIsDuplicate();
        }
    }
}
