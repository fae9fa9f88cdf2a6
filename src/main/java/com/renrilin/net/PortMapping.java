package com.renrilin.net;

/**
 * A port mapping made on the gateway: internal port, external port and lifetime in seconds.
 */
public class PortMapping {
    private final int internalPort;
    private final int externalPort;
    private final int lifetimeSeconds;

    public PortMapping(int internalPort, int externalPort, int lifetimeSeconds) {
        this.internalPort = internalPort;
        this.externalPort = externalPort;
        this.lifetimeSeconds = lifetimeSeconds;
    }

    @Override
    public String toString() {
        return "PortMapping[internalPort=" + internalPort + ", externalPort=" + externalPort + ", lifetimeSeconds="
                + lifetimeSeconds + "]";
    }
}
