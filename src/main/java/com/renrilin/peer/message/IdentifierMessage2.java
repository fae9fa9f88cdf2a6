/*
 * Request asking a peer for the location of an identified peer, carrying the sender location, a
 * reflector address and an optional target location. Unlike IdentifierMessage it uses Location and
 * PeerLocation, and it maps to the PeerMessages.IdentifierMessage2 protobuf. toProtobuf writes
 * only the non-null fields, and fromProtobuf sets only those the protobuf holds, so a field that
 * was null on the sending side stays null on a fresh receiving instance.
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
 * This message is used to ask a peer the location of the identified peer.
 */
public class IdentifierMessage2 extends PeerLocationMessage2 implements IIdentifierMessage, ISecureMessage, IProtobufSerializable {

    /**
     * Differs from IdentifierMessage's value, so the two message types get distinct remote ids.
     */
    private static final long serialVersionUID = 5188509037564277290L;

    private Location reflectorAddress;
    private PeerLocation targetLocation;

    /**
     * Leaves all fields null; fromProtobuf or the setters fill them.
     */
    public IdentifierMessage2() {
    }

    public IdentifierMessage2(PeerLocation location, Location reflectorAddress) {
        super(location);
        this.reflectorAddress = reflectorAddress;
    }

    public IdentifierMessage2(PeerLocation location, Location reflectorAddress, PeerLocation targetLocation) {
        this(location, reflectorAddress);
        this.targetLocation = targetLocation;
    }

    public Location getReflectorAddress() {
        return reflectorAddress;
    }

    public void setReflectorAddress(Location reflectorAddress) {
        this.reflectorAddress = reflectorAddress;
    }

    public PeerLocation getTargetLocation() {
        return targetLocation;
    }

    public void setTargetLocation(PeerLocation targetLocation) {
        this.targetLocation = targetLocation;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public Message toProtobuf() {
        PeerMessages.IdentifierMessage2.Builder builder = PeerMessages.IdentifierMessage2.newBuilder();

        // location is the sender location inherited from PeerLocationMessage2; the cast assumes
        // PeerLocation.toProtobuf returns a PeerMessages.PeerLocation.
        if (location != null) {
            builder.setLocation((PeerMessages.PeerLocation) location.toProtobuf());
        }

        if (targetLocation != null) {
            builder.setTargetLocation((PeerMessages.PeerLocation) targetLocation.toProtobuf());
        }

        if (reflectorAddress != null) {
            builder.setReflectorAddress((MessagingMessages.Location) reflectorAddress.toProtobuf());
        }

        // All three fields may be absent, in which case an empty message is built.
        return builder.build();
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        // Validate the protobuf.
        if (message == null || !(message instanceof PeerMessages.IdentifierMessage2)) {
            throw new ProtoException("Could not deserialize IdentifierMessage2. The incoming protobuf message is invalid.");
        }

        // Populate elements, but only if the protobuf contains them.
        PeerMessages.IdentifierMessage2 identifierMessage = (PeerMessages.IdentifierMessage2) message;
        // A missing location leaves the current value untouched rather than clearing it.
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
            // Decoding runs on the chosen class before the result is stored, so setLocation
            // receives a fully populated object.
            peerLocation.fromProtobuf(locProto);
            setLocation(peerLocation);
        }

        // Same class selection as for the sender location, applied to the target location.
        if (identifierMessage.hasTargetLocation()) {

            PeerMessages.PeerLocation locProto = identifierMessage.getTargetLocation();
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
            setTargetLocation(peerLocation);
        }

        if (identifierMessage.hasReflectorAddress()) {
            // Reflector addresses carry no key markers, so a plain Location is always used.
            Location reflectorLoc = new Location();
            reflectorLoc.fromProtobuf(identifierMessage.getReflectorAddress());
            setReflectorAddress(reflectorLoc);
        }

    }

}
