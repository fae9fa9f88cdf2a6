/*
 * Holds a NAT invitation made of a NAT id, a target peer id and a public PeerLocation, and offers
 * two encodings of it. toBytes and fromBytes use a fixed 30-byte big-endian record, with both
 * sides using the same field order. toProtobuf and fromProtobuf map the same three values to the
 * PeerMessages.NATInviteMessage proto. The NAT and target ids live in NATMessage, and only the
 * location is held here.
 */
package com.renrilin.peer.message;

import com.renrilin.io.FileUtility;
import com.renrilin.io.Unsigned;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.Inet4Address;
import com.renrilin.peer.PeerLocation;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.PeerMessages;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

public class NATInviteMessage extends NATMessage implements IProtobufSerializable
{
    private static final long serialVersionUID = 4502322564233256836L;
    private static final Logger log = LoggerFactory.getLogger(NATInviteMessage.class.getName());
    /**
     * Three 8-byte longs (NAT id, target id, location peer id), then 4 IPv4 address bytes and a
     * 2-byte port: 8+8+8+4+2 = 30 bytes.
     */
    private static final int MSG_LEN = 8 + 8 + 8 + 4 + 2;
    private PeerLocation publicLocation;

    public NATInviteMessage()
    {
        // Starts with an empty PeerLocation so the field is not null before fromBytes or
        // fromProtobuf replaces it.
        publicLocation = new PeerLocation();
    }

    public NATInviteMessage(long natId, long targetPeerId, PeerLocation ipl)
    {
        super(natId, targetPeerId);
        this.publicLocation = ipl;
    }

    public PeerLocation getPublicLocation()
    {
        return publicLocation;
    }

    public void setPublicLocation(PeerLocation location)
    {
        this.publicLocation = location;
    }

    public void fromBytes(byte[] bytes)
    {
        // An array shorter than 30 bytes makes ByteBuffer throw BufferUnderflowException. Bytes
        // past the first 30 are ignored.
        ByteBuffer buf = ByteBuffer.wrap(bytes);

        super.setNatId(buf.getLong());
        super.setTargetPeerId(buf.getLong());
        long peerId = buf.getLong();// ipl.peerId
        byte addr[] = new byte[4];
        buf.get(addr);
        String address = Inet4Address.getAddressString(addr);
        // The port arrives as a 16-bit short and is turned back into an int. The round trip in
        // main uses 65535, the top of that range.
        int port = Unsigned.fromUnsignedShort(buf.getShort());
        publicLocation = new PeerLocation(peerId, address, port);
    }

    public byte[] toBytes()
    {
        try {
            // The layout expects the address to convert to exactly 4 bytes. More than 4 would
            // overflow the 30-byte buffer.
            ByteBuffer buf = ByteBuffer.allocate(MSG_LEN);

            buf.putLong(super.getNatId());
            buf.putLong(super.getTargetPeerId());
            buf.putLong(publicLocation.getPeerId());
            buf.put(Inet4Address.getAddress(publicLocation.getAddress()));
            buf.putShort(Unsigned.toUnsignedShort(publicLocation.getPort()));
            return buf.array();
        } catch (IOException e) {
            log.warn("Exception getting ip address byte[4] from string address " + e, e);
            return null;
        }
    }

    public long getRemoteId()
    {
        return serialVersionUID;
    }

    public String toString()
    {
        return super.toString() + publicLocation;
    }

    public static void main(String[] args)
    {
        // Round-trip check: encodes a message, writes the bytes to NatInvite.raw, decodes a second
        // copy and prints true for each field that survives.
        NATInviteMessage msg = new NATInviteMessage(1111, 1234, new PeerLocation(5678, "1.1.1.1", 65535));
        try {
            FileUtility.writeBytes("NatInvite.raw", msg.toBytes());
            byte[] bytes = msg.toBytes();
            NATInviteMessage msg2 = new NATInviteMessage();
            msg2.fromBytes(bytes);
            System.out.println("" + (msg.getNatId() == msg2.getNatId()));
            System.out.println("" + (msg.getTargetPeerId() == msg2.getTargetPeerId()));
            PeerLocation pl1 = msg.getPublicLocation();
            PeerLocation pl2 = msg2.getPublicLocation();
            System.out.println("" + (pl1.getPeerId() == pl2.getPeerId()));
            System.out.println("" + (pl1.getAddress().equals(pl2.getAddress())));
            System.out.println("" + (pl1.getPort() == pl2.getPort()));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException
    {
        // Any other message type, including null, throws ProtoException. Fields absent from the
        // proto keep their current values.
        if (message != null && message instanceof PeerMessages.NATInviteMessage) {
            PeerMessages.NATInviteMessage incomingMessage = (PeerMessages.NATInviteMessage)message;
            if (incomingMessage.hasNatId()) {
                this.setNatId(incomingMessage.getNatId());
            }
            if (incomingMessage.hasTargetPeerId()) {
                this.setTargetPeerId(incomingMessage.getTargetPeerId());
            }
            if (incomingMessage.hasPeerLocation()) {
                PeerLocation p = new PeerLocation();
                p.fromProtobuf(incomingMessage.getPeerLocation());
                // PeerLocation - composite field
                this.setPublicLocation(p);
            }
        } else
            throw new ProtoException("Could not deserialize " + this.getClass().getCanonicalName()
                    + ". The incoming protobuf message is invalid.");
    }

    @Override
    public Message toProtobuf()
    {
        PeerMessages.NATInviteMessage.Builder b = PeerMessages.NATInviteMessage.newBuilder();
        b.setNatId(this.getNatId());
        // The location is optional in the proto, so a null location is left unset.
        if (publicLocation != null)
            b.setPeerLocation((PeerMessages.PeerLocation)publicLocation.toProtobuf());
        b.setTargetPeerId(this.getTargetPeerId());

        // The assert only runs with assertions enabled. build() itself throws if required fields
        // are missing.
        assert b.isInitialized();
        return b.build();
    }
}
