package com.ixlatra.common.net;

import java.io.Serializable;

/**
 * Where the connection discovery stands: whether a test runs, which external port and type it
 * tests, and the port found reachable from outside (0 when none).
 */
public class ConnectionDiscoveryStatus implements Serializable, Cloneable {

    private static final long serialVersionUID = 5021829384617261845L;

    private boolean running;
    private boolean tested;
    private int externalPort;
    private ConnectionDiscoveryType type;
    private int validExternalPort;

    public boolean isRunning() {
        return running;
    }

    void setRunning(boolean running) {
        this.running = running;
    }

    /** True once a test has finished, with or without success. */
    public boolean isTested() {
        return tested;
    }

    void setTested(boolean tested) {
        this.tested = tested;
    }

    public int getExternalPort() {
        return externalPort;
    }

    void setExternalPort(int externalPort) {
        this.externalPort = externalPort;
    }

    public ConnectionDiscoveryType getType() {
        return type;
    }

    void setType(ConnectionDiscoveryType type) {
        this.type = type;
    }

    public int getValidExternalPort() {
        return validExternalPort;
    }

    void setValidExternalPort(int validExternalPort) {
        this.validExternalPort = validExternalPort;
    }

    @Override
    public ConnectionDiscoveryStatus clone() {
        try {
            return (ConnectionDiscoveryStatus) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }

    @Override
    public String toString() {
        return "ConnectionDiscoveryStatus[running=" + running + ", tested=" + tested + ", externalPort=" + externalPort + ", type="
                + type + ", validExternalPort=" + validExternalPort + "]";
    }
}
