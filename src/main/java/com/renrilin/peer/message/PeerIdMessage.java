package com.renrilin.peer.message;

import java.nio.ByteBuffer;

/**
 * A peer message about one peer, named by its id; the body is that id.
 */
public abstract class PeerIdMessage extends PeerMessage {
    private static final long serialVersionUID = -1946310262316417036L;

    private long peerId;

    public PeerIdMessage() {
        super();
    }

    public PeerIdMessage(long peerId) {
        this.peerId = peerId;
    }

    public long getPeerId() {
        return peerId;
    }

    public void setPeerId(long peerId) {
        this.peerId = peerId;
    }

    @Override
    public byte[] toBytes() {
        return ByteBuffer.allocate(8).putLong(peerId).array();
    }

    @Override
    public void fromBytes(byte[] bytes) {
        peerId = ByteBuffer.wrap(bytes).getLong();
    }
}
