/*
 * Holds a peer's network address and port from Location, plus the peer id, a host flag and a
 * last-activity time, and converts to and from the PeerMessages.PeerLocation protobuf message.
 */
package com.renrilin.peer;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.MessagingMessages;
import com.renrilin.protos.PeerMessages;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

import java.io.Serializable;
import java.util.Date;

public class PeerLocation extends Location implements Serializable, IProtobufSerializable
{
    private static final long serialVersionUID = -1;

    private long peerId;
    private boolean host;
    /**
     * Defaults to the time the object is created.
     */
    private Date lastActivity = new Date();

    public PeerLocation() {}

    /**
     * Only the address and port are taken from the given location; host stays false.
     */
    public PeerLocation(long peerId, ILocation location)
    {
        this(peerId, location.getAddress(), location.getPort());
    }

    public PeerLocation(PeerLocation copy)
    {
        this(copy.peerId, copy.getAddress(), copy.getPort());
        // Copies id, address, port and host; lastActivity is the new object's own creation time.
        host = copy.host;
    }

    public PeerLocation(long peerId, String address, int port)
    {
        super(address, port);
        this.peerId = peerId;
    }

    public void setPeerId(long peerId)
    {
        this.peerId = peerId;
    }

    public long getPeerId()
    {
        return peerId;
    }

    public Date getLastActivity()
    {
        return lastActivity;
    }

    public void setLastActivity(Date lastActivity)
    {
        this.lastActivity = lastActivity;
    }

    public boolean isHost()
    {
        return host;
    }

    public void setHost(boolean host)
    {
        this.host = host;
    }

    @Override public String toString()
    {
        // e.g. peer 7 at a host location prints as [7@<full address>(host)].
        return "[" + peerId + "@" + getFullAddress() + (host ? "(host)" : "") + "]";
    }

    @Override public Message toProtobuf()
    {
        PeerMessages.PeerLocation.Builder b = PeerMessages.PeerLocation.newBuilder();
        b.setLocation((MessagingMessages.Location)super.toProtobuf());
        b.setPeerId(peerId);
        b.setHost(host);
        // A null lastActivity is left unset in the message.
        if (lastActivity != null)
            b.setLastActivity(lastActivity.getTime());
        return b.build();
    }

    @Override public void fromProtobuf(Message message) throws ProtoException
    {
        // Rejects null or any other message type before the cast.
        if (message == null || !(message instanceof PeerMessages.PeerLocation))
            throw new ProtoException("Could not deserialize PeerLocation. The incoming protobuf message is invalid.");
        PeerMessages.PeerLocation peerMessage = (PeerMessages.PeerLocation)message;
        // The nested location is decoded by Location's own fromProtobuf.
        if (peerMessage.getLocation() != null)
            super.fromProtobuf(peerMessage.getLocation());
        setPeerId(peerMessage.getPeerId());
        setHost(peerMessage.getHost());
        // lastActivity is replaced each time, rebuilt from the stored milliseconds value.
        setLastActivity(new Date(peerMessage.getLastActivity()));
    }
}
