/*
 * Converts IPv4 addresses between dotted text and four bytes and classifies them; parse accepts
 * only exact dotted quads, and getAddress falls back to a name lookup for anything else.
 */
package com.renrilin.net;

import java.io.IOException;
import java.net.InetAddress;

/**
 * IPv4 addresses as four bytes and as dotted text.
 */
public class Inet4Address {

    private Inet4Address() {
    }

    /**
     * @return the four bytes of an address given as dotted text or as a host name
     */
    public static byte[] getAddress(String address) throws IOException {
        byte[] addr = parse(address);
        if (addr == null) {
            // A name lookup may return a 16-byte IPv6 address, which the length check refuses.
            addr = InetAddress.getByName(address).getAddress();
            if (addr.length != 4) {
                throw new IOException("Not an IPv4 address: " + address);
            }
        }
        return addr;
    }

    public static String getAddressString(byte[] addr) {
        return getAddressString(addr, 0);
    }

    public static String getAddressString(byte[] addr, int offset) {
        // Masking with 0xFF reads each signed byte as 0 to 255, so byte -64 prints as 192.
        return (addr[offset] & 0xFF) + "." + (addr[offset + 1] & 0xFF) + "." + (addr[offset + 2] & 0xFF) + "."
                + (addr[offset + 3] & 0xFF);
    }

    /**
     * 10.0.0.0/8, 172.16.0.0/12 and 192.168.0.0/16.
     */
    public static boolean isSiteLocal(byte[] addr) {
        int a = addr[0] & 0xFF;
        int b = addr[1] & 0xFF;
        return a == 10 || (a == 172 && (b & 0xF0) == 16) || (a == 192 && b == 168);
    }

    /**
     * 127.0.0.0/8, or the name localhost.
     */
    public static boolean isLoopbackAddress(String address) {
        if ("localhost".equalsIgnoreCase(address)) {
            return true;
        }
        byte[] addr = parse(address);
        // The name localhost is handled above; any other host name does not parse and gives false.
        return addr != null && addr[0] == 127;
    }

    /**
     * 0.0.0.0
     */
    public static boolean isAnyLocalAddress(String address) {
        byte[] addr = parse(address);
        return addr != null && addr[0] == 0 && addr[1] == 0 && addr[2] == 0 && addr[3] == 0;
    }

    /**
     * @return the bytes of a dotted quad, or null when the text is not one
     */
    private static byte[] parse(String address) {
        if (address == null) {
            return null;
        }
        // The -1 limit keeps trailing empty parts, so "1.2.3.4." splits into five parts and is
        // refused instead of passing as four.
        String[] parts = address.trim().split("\\.", -1);
        if (parts.length != 4) {
            return null;
        }
        byte[] addr = new byte[4];
        for (int i = 0; i < 4; i++) {
            try {
                // parseInt accepts a leading sign, so "+1" passes while "-1" is caught by the
                // range check.
                int v = Integer.parseInt(parts[i]);
                if (v < 0 || v > 255) {
                    return null;
                }
                addr[i] = (byte) v;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return addr;
    }
}
