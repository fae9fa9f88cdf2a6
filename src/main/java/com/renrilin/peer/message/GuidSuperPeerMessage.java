package com.renrilin.peer.message;

import java.nio.ByteBuffer;

/**
 * A super peer message about one peer, named by its guid; the body is that guid.
 */
public abstract class GuidSuperPeerMessage extends SuperPeerMessage {
    private static final long serialVersionUID = 3059281617375902455L;

    private long guid;

    public GuidSuperPeerMessage() {
        super();
    }

    public GuidSuperPeerMessage(long guid) {
        this.guid = guid;
    }

    public long getGuid() {
        return guid;
    }

    @Override
    public byte[] toBytes() {
        return ByteBuffer.allocate(8).putLong(guid).array();
    }

    @Override
    public void fromBytes(byte[] bytes) {
        guid = ByteBuffer.wrap(bytes).getLong();
    }
}
