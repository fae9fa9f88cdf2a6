package com.ixlatra.common.net;

/**
 * How the external port under test was opened: by the gateway through UPnP, or forwarded by hand.
 * The ids travel in the discovery messages.
 */
public enum ConnectionDiscoveryType {
    UPNP((byte) 1), MANUAL((byte) 2);

    private final byte id;

    private ConnectionDiscoveryType(byte id) {
        this.id = id;
    }

    public byte id() {
        return id;
    }

    /** Null for an unknown id. */
    public static ConnectionDiscoveryType fromId(byte id) {
        for (ConnectionDiscoveryType t : values()) {
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }
}
