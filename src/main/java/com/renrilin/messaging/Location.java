/*
 * Endpoint value made of a host address and a port, plus a timeout that takes no part in
 * comparison or protobuf conversion. Constructors and setAddress accept a bare host or "host:port"
 * text. Equality, hashing, ordering and toString all work on the "address:port" string from
 * getFullAddress, so two locations are equal when LangUtils.compare returns 0 for that text.
 * toProtobuf and fromProtobuf carry only address and port.
 */
package com.renrilin.messaging;

import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.MessagingMessages;
import com.renrilin.protos.ProtoException;
import com.renrilin.utils.LangUtils;
import com.google.protobuf.Message;

import java.io.Serializable;
import java.net.InetSocketAddress;

public class Location implements ILocation, Serializable, Comparable<ILocation>, IProtobufSerializable {
    private static final long serialVersionUID = -1;

    public static final String ALL_IPS = "0.0.0.0";

    // separates address and port
    public static final char SEP = ':';

    private int timeout;
    private String address;
    private int port;

    public Location() {
    }

    /**
     * Accepts "host" or "host:port"; without a port part the port stays 0.
     */
    public Location(String hostPort) {
        setAddress(hostPort);
    }

    public Location(ILocation location) {
        this(location.getAddress(), location.getPort());
    }

    /**
     * Utility to turn java's InetSocketAddress into a Location
     */
    public Location(InetSocketAddress address) {
        this(address.getAddress().getHostAddress(), address.getPort());
    }

    public Location(String address, int port) {
        setAddress(address);
        setPort(port);
    }

    /**
     * Adds the port only when the text has none (port 0 or less): ensurePort("db", 5432) gives
     * "db:5432", while "db:7000" is returned as given; an empty host gives null because
     * getFullAddress has no address to format.
     */
    public static String ensurePort(String host, int port) {
        String hostAndPort = host;
        Location location = new Location(host);
        if (location.getPort() <= 0) {
            location.setPort(port);
            hostAndPort = location.getFullAddress();
        }
        return hostAndPort;
    }

    @Override
    public String getFullAddress() {
        // With no address the result is null even if a port is set, which makes such locations
        // hash to 0 and print as null.
        if (LangUtils.hasValue(address)) {
            return address + SEP + port;
        }
        return null;
    }

    @Override
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        if (!LangUtils.hasValue(address)) {
            this.address = null;
            return;
        }
        // Only the first two colon-separated pieces are read; an empty host piece leaves the
        // previous address in place, and text like ":" splits to nothing and changes neither
        // field.
        if (address.indexOf(SEP) >= 0) {
            // check port as well
            String[] split = address.split("[:]");
            if (split.length > 0) {
                if (LangUtils.hasValue(split[0])) {
                    this.address = split[0];
                }
                if (split.length > 1 && LangUtils.hasValue(split[1])) {
                    // Integer.parseInt throws NumberFormatException when the port piece is not
                    // numeric.
                    this.port = Integer.parseInt(split[1]);
                }
            }
        } else {
            this.address = address;
        }
    }

    @Override
    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public String toString() {
        return getFullAddress();
    }

    public boolean equals(ILocation location) {
        return compareTo(location) == 0;
    }

    @Override
    public int compareTo(ILocation l) {
        String st1 = getFullAddress();
        // l must not be null, since its full address is read directly; how a null full address
        // orders is left to LangUtils.compare.
        String st2 = l.getFullAddress();
        return LangUtils.compare(st1, st2, false);
    }

    @Override
    public boolean equals(Object obj) {
        // Any ILocation with the same full address counts as equal, and hashCode hashes that same
        // string.
        return (obj instanceof ILocation) ? equals((ILocation) obj) : super.equals(obj);
    }

    @Override
    public int hashCode() {
        String fullAddress = getFullAddress();
        return fullAddress == null ? 0 : fullAddress.hashCode();
    }

    public boolean isFullAddressValid() {
        // Needs an address and a port in 1..65535; for example "host:0" and "host:70000" are both
        // invalid.
        boolean valid = LangUtils.hasValue(address) && port > 0 && port <= 65535;
        return valid;
    }

    /**
     * Returns null for empty text or an invalid location; a non-numeric port still throws while
     * parsing.
     */
    public static Location getValidLocation(String fullAddress) {
        Location location = null;
        if (LangUtils.hasValue(fullAddress)) {
            Location tmp = new Location(fullAddress);
            if (tmp.isFullAddressValid()) {
                location = tmp;
            }
        }
        return location;
    }

    @Override
    public Message toProtobuf() {
        MessagingMessages.Location.Builder b = MessagingMessages.Location.newBuilder();
        // Address is set only when present because protobuf builders reject null strings.
        if (this.getAddress() != null) {
            b.setAddress(this.getAddress());
        }
        b.setPort(this.getPort());
        return b.build();
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        // Anything but a non-null MessagingMessages.Location throws ProtoException; the timeout is
        // not carried and keeps its current value.
        if (message != null && message instanceof MessagingMessages.Location) {
            MessagingMessages.Location incomingLocation = (MessagingMessages.Location) message;
            this.port = incomingLocation.getPort();
            this.address = incomingLocation.getAddress();
            return;
        }
        throw new ProtoException("Could not deserialize Location. The incoming protobuf message is invalid.");
    }
}
