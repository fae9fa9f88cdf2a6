/*
 * Talks NAT-PMP to a site-local router over UDP port 5351. Each public call builds a request byte
 * array, hands it to sendMsg and decodes fixed offsets in the reply. getExternalAddress asks for
 * the router's external address, and createPortMapping and deletePortMapping share mapPort to
 * request or remove a TCP mapping. sendMsg sends the request once, polls for a reply with tripling
 * pauses bounded by the caller's wait and MAX_WAIT, and rejects replies whose version byte is not
 * VERSION.
 */
package com.renrilin.net;

import com.renrilin.io.Unsigned;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;

/**
 * Provides services for port mapping via NAT-PMP.
 */
public class NatPMP {
    private static final Logger log = LoggerFactory.getLogger(NatPMP.class.getName());

    private static final byte VERSION = 0;
    private static final int DEVICE_PORT = 5351;
    private static final int MSG_DELAY = 250;	// ms, grows until MAX_WAIT reached
	private static final int MAX_WAIT=64000;	// ms

	private final InetAddress routerAddr;


    public NatPMP(InetAddress routerAddr) throws Exception {
        // Any address outside the site-local ranges makes construction throw, so every instance
        // targets a private-network router.
        if (! routerAddr.isSiteLocalAddress()) {
            log.warn("NapPMP:: Only for site local addresses. routerAddr=" + routerAddr);
            throw new Exception();
        }
        this.routerAddr = routerAddr;
    }


    /**
     * Query device for the external address it has assigned.
     */
    public String getExternalAddress() throws PortUnreachableException, Exception {
        String extAddr = null;

        // The request is two bytes, version then op code; the 12-byte reply holds the version at
        // 0, op code at 1, result code at 2 and 3, a 32-bit uptime at 4 to 7 and the address at 8
        // to 11.
        final byte[] request = new byte[] {VERSION, OpCode.EXT_ADDR};
        final byte[] response = new byte[12];

        boolean rcvd = sendMsg(request, response, 5000);

        if (rcvd) {
            // invalid protocol version handled in sendMsg()
            final int resultCode = Unsigned.fromUnsignedShort(response, 2);
            if (resultCode != ResultCode.SUCCESS) {
                log.info(msg("getExternalAddress: ERROR! resultCode=" + resultCode));
            } else {
                final long mappingUptime = Unsigned.fromUnsignedInt(response, 4);
                extAddr = Inet4Address.getAddressString(response, 8);
                log.info(msg("getExternalAddress: extAddr=" + extAddr + ", mappingUptime=" + mappingUptime));
            }
        }

        // Returns null when no valid reply arrives or the result code is not SUCCESS.
        return extAddr;
    }



    public PortMapping createPortMapping(final int internalPort, final int externalPort, final int lifetimeSeconds) throws PortUnreachableException, Exception {
        return mapPort(true, internalPort, externalPort, lifetimeSeconds);
    }

    /**
     * Deletion reuses mapPort with external port 0, lifetime 0 and a 1000 ms wait; any failure is
     * logged and never thrown.
     */
    public void deletePortMapping(int internalPort) {
        try {
            mapPort(false, internalPort, 0, 0);
        } catch (PortUnreachableException e) {
            log.info(msg(" PortUnreachableException when deleting mapping - internalPort=" + internalPort + ", " + e));
        } catch (Exception e) {
            log.warn(msg(" Exception when deleting mapping - internalPort=" + internalPort + ", " + e));
        }
    }


    /**
     * Helper method for creating and deleting mapping.
     */
    private PortMapping mapPort(boolean create, int internalPort, int externalPort, int lifetimeSeconds) throws PortUnreachableException, Exception {

        PortMapping mapping = null;

        final byte opCode = OpCode.TCP_MAPPING;
        // Ports are copied as two bytes each and the lifetime as four, with Unsigned handling the
        // byte layout, into offsets 4, 6 and 8 of the 12-byte request.
        final byte[] internal = Unsigned.toUnsignedShortArray(internalPort);
        final byte[] external = Unsigned.toUnsignedShortArray(externalPort);
        final byte[] lifetime = Unsigned.toUnsignedIntArray(lifetimeSeconds);

        byte[] request = new byte[12];

        request[0] = VERSION;
        request[1] = opCode;
        request[2] = 0;	// reserved
        request[3] = 0;	// reserved
        request[4] = internal[0];
        request[5] = internal[1];
        request[6] = external[0];
        request[7] = external[1];
        for (int i=0; i<4; i++) {
            request[8+i] = lifetime[i];
        }


        if (log.isTraceEnabled()) {
            log.trace(msg("mapPort(" + create + "): Attempting port mapping internalPort=" +  internalPort+ ", externalPort=" + externalPort + ", lifetimeSeconds=" + lifetimeSeconds));
        }

        final byte response[] = new byte[16];
        // sendMsg returns false both for silence and for a wrong version byte, and either case
        // throws IOException here.
        boolean rcvd = sendMsg(request, response, create ? 5000 : 1000);
        if (! rcvd) {
            throw new IOException(msg("mapPort(" + create + "): No response from router! internalPort=" + internalPort + ", externalPort=" + externalPort + ", lifetime=" + lifetimeSeconds));
        }

        // check result
        final int resultCode = Unsigned.fromUnsignedShort(response, 2);
        if (resultCode != ResultCode.SUCCESS) {
            log.info(msg("mapPort(" + create + "): resultCode ERROR! resultCode=" + resultCode));
        } else {

            // A delete returns null even on success; only a create decodes the 16-byte reply.
            if (create) {
                // when creating, verify the response op code (request op code + 128)
                final short responseOpCode = Unsigned.fromUnsignedByte(response, 1);
                // With TCP_MAPPING equal to 2, the expected reply op code is 130.
                if (responseOpCode != (128 + opCode)) {
                    log.info(msg("mapPort(" + create + "): responseOpCode ERROR! responseOpCode=" + responseOpCode));

                } else {
                    // use the mapping reported by the device, which may differ from the one requested
                    final int responseExternalPort = Unsigned.fromUnsignedShort(response, 10);
                    // The granted external port is read from offset 10, and the lifetime from
                    // offset 12 as an unsigned 32-bit value cast to int.
                    final int responseLifetime = (int) Unsigned.fromUnsignedInt(response, 12);

                    mapping = new PortMapping(internalPort, responseExternalPort, responseLifetime);
                    log.info(msg("mapPort(" + create + "): internalPort=" + internalPort + ", externalPort=" + externalPort + ", lifetime=" + lifetimeSeconds + ", mapping=" + mapping));
                }
            }
        }


        return mapping;
    }



    /**
     * Returns socket read succeeded.
     */
    private boolean sendMsg(final byte[] request, final byte[] response, long wait) throws PortUnreachableException, Exception {
        boolean rcvd = false;
        // The receive packet wraps the caller's response array, so a reply lands directly in it.
        DatagramPacket recPkt = new DatagramPacket(response, response.length);

        DatagramSocket ds = new DatagramSocket();
        try {
            // Connecting limits the socket to the router's port; a connected UDP socket can raise
            // PortUnreachableException on receive, and this method does not catch it.
            ds.connect(routerAddr, DEVICE_PORT);
            ds.setSoTimeout(MSG_DELAY);

            ds.send(new DatagramPacket(request, request.length));

            int delay = MSG_DELAY;
            // Only one datagram is sent; later passes just receive again. After each 250 ms
            // timeout, ThreadUtils.delay is called with the current delay, which then triples:
            // with wait 5000, delays 250, 750 and 2250 allow three receives before 6750 ends the
            // loop, and with wait 1000 only two.
            while (! rcvd && delay < wait && delay < MAX_WAIT) {
                try {
                    ds.receive(recPkt);
                    rcvd = true;
                } catch (SocketTimeoutException ste) {
                    ThreadUtils.delay(delay);
                    delay += (delay * 2);
                }
            }
        } finally {
            ds.close();
        }

        if (rcvd) {
            // verify the protocol version of the response
            final short version = Unsigned.fromUnsignedByte(response, 0);
            // A reply with another version counts as no reply.
            if (version != VERSION) {
                log.info(msg("sendMsg: Invalid protocol version=" + version));
				return false;
            }
        }

        return rcvd;
    }


    private String msg(String m) {
        return "NapPMP::" + m + ", routerAddr=" + routerAddr;
    }


    /**
     * Result code for NAT port mappings.
     */
    interface ResultCode {
        /**
         * Values of the 16-bit result field at offset 2; this class tests only for SUCCESS.
         */
        public static final byte SUCCESS = 0;
        public static final byte UNSUPPORTED_VER = 1;
        public static final byte NOT_AUTHORIZIED = 2;
        public static final byte NETWORK_FAILURE = 3;
        public static final byte OUT_OF_RSRCS = 4;
        public static final byte UNSUPPORTED_OP = 5;
    }


    /**
     * The supported operation codes for NAT port mappings.
     */
    private interface OpCode {
        /**
         * Sent at request offset 1; replies carry the op code plus 128.
         */
        public static final byte EXT_ADDR = 0;
        public static final byte TCP_MAPPING = 2;
    }
}
