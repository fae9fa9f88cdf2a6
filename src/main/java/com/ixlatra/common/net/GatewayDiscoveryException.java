/*
 * Checked exception carrying a message and, through its second constructor, an underlying cause.
 */
package com.ixlatra.common.net;

public class GatewayDiscoveryException extends Exception {

    private static final long serialVersionUID = -1;

    public GatewayDiscoveryException(String s) {
        super(s);
    }

    public GatewayDiscoveryException(String s, Throwable t) {
        super(s, t);
    }

}
