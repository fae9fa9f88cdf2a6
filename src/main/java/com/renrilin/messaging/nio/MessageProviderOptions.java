/*
 * Holds the settings for a MessageProvider as public mutable fields with defaults, plus a toString
 * that the provider's constructor logs. The provider reads the socket, traffic-class, worker,
 * security and discard settings once in its constructor. The buffer and message-size settings are
 * read through its getters each time a connection is set up.
 */
package com.renrilin.messaging.nio;

import com.renrilin.crypto.SymmetricAlgorithm;

import java.security.KeyPair;

public class MessageProviderOptions {

    /**
     * 20 * 1024 * 1024 = 20971520; the connection handler applies maxMessageSize only when it is
     * above zero.
     */
    public static final int DEFAULT_MAX_MESSAGE_SIZE = 20* 1024 * 1024;

    public String name;
    public int numWorkers = 1;
    /**
     * These default to -1 and are passed unchanged to the channel factory's socket buffer setters.
     */
    public int socketSendBufferSize = -1;
    public int socketReceiveBufferSize = -1;
    public boolean securityEnabled = false;
    public int numSecurityProviderWorkers = 1;
    /**
     * When this is true, the DH provider is used alone and securityProviderPK is ignored.
     */
    public boolean securityProviderDHOnly = false;
    public boolean securityProviderPK = true;
    /**
     * Needed only when not DH-only, since it goes into the PK provider's constructor.
     */
    public KeyPair keyPair;
    public SymmetricAlgorithm symmetricAlgorithm = SymmetricAlgorithm.AES;
    public boolean encryptHeaders = false;
    public int siteLocalTrafficClass = 0;
    public int trafficClass = 0;
    public boolean tcpNoDelay = false;
    public boolean watchNetworkInterfaces = false;
    public boolean discardMessages = false;
    /**
     * The four buffer sizes and the overflow default to 0, which the connection handler treats as
     * unset and skips.
     */
    public int inboundMessageBufferSize;
    public int outboundMessageBufferSize;
    public int siteLocalInboundMessageBufferSize;
    public int siteLocalOutboundMessageBufferSize;
    public int outboundMessageBufferPriorityOverflow;
    public int maxMessageSize = DEFAULT_MAX_MESSAGE_SIZE;

    public String toString() {

        StringBuilder b = new StringBuilder();
        b.append("MessageProviderOptions[");
        b.append("name = ").append(name);
        b.append(", numWorkers = ").append(numWorkers);
        b.append(", socketSendBufferSize = ").append(socketSendBufferSize);
        b.append(", socketReceiveBufferSize = ").append(socketReceiveBufferSize);
        b.append(", securityEnabled = ").append(securityEnabled);
        b.append(", securityProviderPK = ").append(securityProviderPK);
        // Printed only when true.
        if (securityProviderDHOnly) {
            b.append(", securityProviderDHOnly = ").append(securityProviderDHOnly);
        }
        b.append(", numSecurityProviderWorkers = ").append(numSecurityProviderWorkers);
        b.append(", symmetricAlgorithm = ").append(symmetricAlgorithm);
        b.append(", siteLocalTrafficClass = ").append(siteLocalTrafficClass);
        b.append(", trafficClass = ").append(trafficClass);
        b.append(", tcpNoDelay = ").append(tcpNoDelay);
        b.append(", watchNetworkInterfaces = ").append(watchNetworkInterfaces);
        b.append(", discardMessages = ").append(discardMessages);
        b.append(", inboundMessageBufferSize = ").append(inboundMessageBufferSize);
        b.append(", outboundMessageBufferSize = ").append(outboundMessageBufferSize);
        b.append(", siteLocalInboundMessageBufferSize = ").append(siteLocalInboundMessageBufferSize);
        b.append(", siteLocalOutboundMessageBufferSize = ").append(siteLocalOutboundMessageBufferSize);
        b.append(", outboundMessageBufferPriorityOverflow = ").append(outboundMessageBufferPriorityOverflow);
        b.append(", maxMessageSize = ").append(maxMessageSize);
        b.append("]");
        return b.toString();
    }
}
