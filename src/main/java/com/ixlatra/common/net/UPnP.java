/*
 * Wraps a UPnP Internet gateway device, found through the sbbi library, to read the router's
 * external IP and to add or remove TCP port mappings. Each public call goes through
 * discoverGateway. It reuses the cached gateway while a probe call on it still works; otherwise it
 * searches again on the network interface of the configured local address. A null result from
 * these calls means no interface was found to search on.
 */
package com.ixlatra.common.net;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.PortMapping;

import java.net.InetAddress;
import java.net.NetworkInterface;

import net.sbbi.upnp.impls.InternetGatewayDevice;

public class UPnP {

    private static final Logger log = LoggerFactory.getLogger(UPnP.class.getName());

    private final String localAddress;

    private InternetGatewayDevice gateway; // if not null then assume it's still valid unless we get an exception

    public UPnP(String localAddress) throws Exception {
        this.localAddress = localAddress;
    }

    private InternetGatewayDevice discoverGateway() throws Exception {

        // The cached gateway is probed by asking for its external IP; any exception clears the
        // cache and forces a new search.
        if (gateway != null) {
            // see if it's stale
            try {
                gateway.getExternalIPAddress();
            } catch (Exception e) {
                log.info(msg("Gateway is stale, rediscover"));
                gateway = null;
            }
        }

        if (gateway == null) {
            // InetAddress.getByName accepts a host name or a literal IP and throws
            // UnknownHostException when it cannot resolve one; that exception reaches the caller.
            InetAddress addr = localAddress != null ? InetAddress.getByName(localAddress) : null;
            if (addr == null || addr.isLoopbackAddress()) {
                // if no address or loopback address then use the primary IP address instead
                String localHostIP = InetAddress.getLocalHost().getHostAddress();
                // make the address
                addr = InetAddress.getByName(localHostIP);
            }

            // from this, let's get the primary network interface
            NetworkInterface ni = NetworkInterface.getByInetAddress(addr);
            // If no interface owns the address, the search is skipped and null is returned. An
            // empty search result throws instead.
            if (ni != null) {
                int timeout = 5000;
                // Timeout is 5000; the first device found becomes the cached gateway.
                InternetGatewayDevice[] gateways = InternetGatewayDevice.getDevices(timeout, 4, 3, ni);
                if (gateways != null && gateways.length > 0) {
                    gateway = gateways[0]; //  TODO use more than one?
                    log.info(msg("Found an InternetGatewayDevice"));
                } else {
                    throw new Exception("Failed to located InternetGatewayDevice. addr=" + addr
                            + ", ni.name=" + ni.getName());
                }
            }
        }
        return gateway;
    }

    /**
     * Returns null when no gateway could be searched for.
     */
    public String getExternalAddress() throws Exception {
        String extAddr = null;
        InternetGatewayDevice gateway = discoverGateway();
        if (gateway != null) {
            return gateway.getExternalIPAddress();
        }
        return extAddr;
    }

    /**
     * Maps to the address from InetAddress.getLocalHost rather than to localAddress, and for TCP
     * only. Returns null both when no gateway is found and when the gateway refuses the mapping.
     * For example, createPortMapping(5000, 6000, 3600) yields PortMapping(5000, 6000, 3600) only
     * when addPortMapping reports true.
     */
    public PortMapping createPortMapping(int internalPort, int externalPort, int lifetimeSeconds) throws Exception {
        PortMapping mapping = null;
        boolean mapped;
        InternetGatewayDevice gateway = discoverGateway();
        if (gateway != null) {
            String localHostIP = InetAddress.getLocalHost().getHostAddress();
            mapped = gateway.addPortMapping("Backup", null, internalPort, externalPort, localHostIP, lifetimeSeconds,
                    "TCP");
            if (mapped) {
                mapping = new PortMapping(internalPort, externalPort, lifetimeSeconds);
            }
        }
        return mapping;
    }

    /**
     * Never throws: discovery and removal exceptions are logged as warnings, and a refused removal
     * is logged at info level.
     */
    public void deletePortMapping(int externalPort) {
        try {
            boolean unmapped;
            InternetGatewayDevice gateway = discoverGateway();
            if (gateway != null) {
                unmapped = gateway.deletePortMapping(null, externalPort, "TCP");
                if (!unmapped) {
                    log.info(msg("Failed to unmap externalPort=" + externalPort));
                }
            }
        } catch (Exception e) {
            log.warn(msg("Exception deleting port mapping - externalPort=" + externalPort + ", " + e));
        }
    }

    /**
     * Appends this object's toString, so each log line shows localAddress and the cached gateway.
     */
    private String msg(String m) {
        return "UPnP:: " + m + ", " + this;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("UPnP[");
        buffer.append("localAddress = ").append(localAddress);
        buffer.append(", gateway = ").append(gateway);
        buffer.append("]");
        return buffer.toString();
    }
}
