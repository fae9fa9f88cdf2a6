/*
 * Represents one peer computer as a SecurePeerLocation extended with identity, role and backup
 * state, and converts it to and from a comma-separated flat string, JSON, a protobuf message and a
 * readable string. Most role flags and several guids are not fields but string entries in one
 * Properties table, so setters such as setSelf, setOwn and setCpc add and remove each other's keys
 * to keep the combinations consistent. toProperty and fromProperty must keep the same field order,
 * and fromProperty accepts shorter strings by stopping at the first missing field. Equality and
 * hashing cover the persisted fields plus the superclass state, and leave out the transient
 * connection time.
 */
package com.ixlatra.common;

import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.X509PublicKey;
import com.renrilin.io.IOUtil;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.peer.SecurePeerLocation;
import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.PeerMessages;
import com.renrilin.protos.ProtoException;
import com.renrilin.protos.UtilsMessages;
import com.renrilin.utils.AppUtil;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;
import com.renrilin.utils.UniqueId;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONString;
import org.json.JSONWriter;

public class Computer extends SecurePeerLocation implements Serializable, IComputer, JSONString, Cloneable, IProtobufSerializable {

    private static final long serialVersionUID = 2361822460649677264L;

    private static final Logger log = LoggerFactory.getLogger(Computer.class.getName());

    // -- Static Final --

    public static final String PROPERTY_SEP = ",";

    /**
     * Literal that readNext turns back into a Java null when a flat field holds exactly this text.
     */
    private static final String NULL = "null";

    // -- Instance Variables -- 

    private Long parentGuid;
    private String name;
    private int userId;
    private boolean source;
    private boolean availableTarget;
    private boolean target;
    /**
     * Transient, so a Java-deserialized copy starts at 0 and reads as disconnected unless it is
     * self or a child; zero means not connected, and a positive value is the time the connection
     * was recorded.
     */
    private transient long connectedTimeInMillis;
    private long offeredBytesOnTarget;
    private boolean deleted = false;
    private boolean blocked = false;
    private String backupCode;
    private MD5Value dataKeyChecksum;
    /**
     * Holds role flags, the public address, extra guids, the disconnect code and the reconnect
     * time as strings; clear and putAll refill this same table, so a reference obtained from
     * getProperties stays live.
     */
    private Properties properties = new Properties();

    /*
     * Constructors
     */
    public Computer() {

    }

    public Computer(long guid) {
        setPeerId(guid);
    }

    public Computer(long guid, String name, int userId, boolean isSelf, boolean isCPC, boolean isOwn, boolean source, boolean availTarget,
            boolean isConnected) {
        setPeerId(guid);
        setName(name);
        setUserId(userId);
        // Order matters: setSelf also stores OWN, setCpc(true) then removes OWN and ME, and
        // setOwn(false) removes both, so isSelf true with isOwn false ends with neither flag set.
        setSelf(isSelf);
        setCpc(isCPC);
        setOwn(isOwn);
        setSource(source);
        setAvailableTarget(availTarget);
        // Runs after setAvailableTarget so the target assertion sees the new availability.
        setTarget(availTarget);
        // Runs after setSelf, so for self the call is ignored and the stored time stays 0.
        setConnectedTimeInMillis(isConnected ? Time.getNowInMillis() : 0);
    }

    public Computer(long uid, ILocation location) {
        super(uid, location);
    }

    /*
     * Getters and Setters
     */
    public long getGuid() {
        // The guid is the peer id kept by the superclass, so setGuid and setPeerId change the same
        // value.
        return getPeerId();
    }

    public void setGuid(long uid) {
        setPeerId(uid);
    }

    public Long getParentGuid() {
        return parentGuid;
    }

    public void setParentGuid(Long parentGuid) {
        this.parentGuid = parentGuid;
    }

    public boolean isChild() {
        // A computer with a parent guid counts as a child, which isConnected treats as always
        // connected.
        return (parentGuid != null);
    }

    @Override
    public boolean isHost() {
        // Any computer carrying the CPC property reports itself as a host even when the superclass
        // host flag is off.
        return super.isHost() || isCpc();
    }

    /*
     * Attributes
     */

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    /**
     * Returns null both when the key is absent and when its text is not a valid long, so callers
     * cannot tell the two apart.
     */
    private Long getLong(String key) {
        Long result = null;
        String ng = getProperty(key);
        if (LangUtils.hasValue(ng)) {
            try {
                result = new Long(ng);
            } catch (NumberFormatException e) {
                // Not Meant to be
                e.printStackTrace();
            }
        }
        return result;
    }

    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public void setProperty(String name, String value) {
        properties.setProperty(name, value);
    }

    public Properties getProperties() {
        return properties;
    }

    public boolean isPropertyTrue(String lName) {
        // Case-insensitive match against "true"; a missing key or any other text reads as false.
        return Boolean.TRUE.toString().equalsIgnoreCase(getProperty(lName));
    }

    /**
     * Copies entries into the existing table instead of keeping the argument. The argument must
     * not be that same table, because clear runs before putAll.
     */
    public void setProperties(Properties properties) {
        this.properties.clear();
        this.properties.putAll(properties);
    }

    /**
     * This is the name of the computer (for display). It may be NULL.
     */
    public String getName() {
        return name;
    }

    @Override
    public String getFullAddress() {
        // Joins address and port with a colon, so port 4242 gives the address followed by ":4242".
        return getAddress() + ':' + getPort();
    }

    /**
     * Builds a separate SecurePeerLocation from this computer and, for a CPC, marks the transport
     * public key as requestable on that new object only.
     */
    public SecurePeerLocation getLocation() {
        SecurePeerLocation spl = new SecurePeerLocation(this);
        if (isCpc()) {
            spl.setTransportPublicKeyRequestable(true);
        }
        return spl;
    }

    public boolean isSource() {
        return source;
    }

    public void setSource(boolean sendingData) {
        this.source = sendingData;
    }

    public boolean isAvailableTarget() {
        return availableTarget;
    }

    public void setAvailableTarget(boolean receivingData) {
        this.availableTarget = receivingData;
    }

    public boolean isTarget() {
        return target;
    }

    public void setTarget(boolean target) {
        // Checked only when assertions are enabled: a computer may be a target only if it is
        // already an available target, so set availability first.
        assert (!target || availableTarget);
        this.target = target;
    }

    public String getDisplayName() {
        // Falls back to the address when the name has no value.
        if (!LangUtils.hasValue(name)) {
            return getAddress();
        }
        return name;
    }

    public boolean hasName() {
        return LangUtils.hasValue(name);
    }

    public void setName(String name) {
        // Keeps the first 30 characters, so a 45-character name loses its last 15; null and names
        // without value pass through unchanged.
        if (LangUtils.hasValue(name) && (name.length() > 30)) {
            // Don't allow a huge name
            name = name.substring(0, 30);
        }
        this.name = name;
    }

    public boolean isConnected() {
        // Self and child computers count as connected whatever the stored time is.
        return isSelf() || isChild() || connectedTimeInMillis > 0;
    }

    public void setConnectedTimeInMillis(long connectedTimeInMillis) {
        // Ignored for self, whose time stays 0 so the getter can report the current time instead.
        if (!isSelf()) {
            this.connectedTimeInMillis = connectedTimeInMillis;
        }
    }

    public long getConnectedTimeInMillis() {
        // handle special case for self
        if (connectedTimeInMillis == 0 && isSelf()) {
            return Time.getNowInMillis();
        }
        return connectedTimeInMillis;
    }

    public long getOfferedBytesOnTarget() {
        return offeredBytesOnTarget;
    }

    public void setOfferedBytesOnTarget(long offeredBytesOnTarget) {
        this.offeredBytesOnTarget = offeredBytesOnTarget;
    }

    public void setPublicAddress(String publicAddress) {
        // Null removes the PA entry instead of storing anything.
        if (publicAddress != null) {
            setProperty("PA", publicAddress);
        } else {
            clearPublicAddress();
        }
    }

    public String getPublicAddress() {
        return getProperty("PA");
    }

    public void clearPublicAddress() {
        properties.remove("PA");
    }

    public ILocation getPublicLocation() {
        ILocation publicLocation = null;
        String publicAddress = getPublicAddress();
        if (LangUtils.hasValue(publicAddress)) {
            // A value without a colon gets this computer's own port; a value with one is handed
            // whole to Location to parse.
            if (publicAddress.indexOf(':') == -1) {
                // no port given, use ours
                publicLocation = new Location(publicAddress, getPort());
            } else {
                publicLocation = new Location(publicAddress);
            }
        }
        return publicLocation;
    }

    public boolean isCpc() {
        return isPropertyTrue("CPC");
    }

    public boolean isOwn() {
        return isPropertyTrue("OWN");
    }

    public boolean isSelf() {
        return isPropertyTrue("ME");
    }

    /**
     * Turning CPC on also makes the computer a host and drops OWN and ME, so a CPC is never own or
     * self; turning it off also drops AUTHGUID and the requestable transport key flag.
     */
    public void setCpc(boolean b) {
        if (b) {
            setHost(true);
            properties.setProperty("CPC", Boolean.toString(b));
            properties.remove("OWN");
            properties.remove("ME");
        } else {
            properties.remove("CPC");
            properties.remove("AUTHGUID");
            setTransportPublicKeyRequestable(false);
        }
    }

    /**
     * Own excludes CPC, so setting it clears CPC and AUTHGUID through setCpc(false); clearing own
     * also clears ME, since self implies own.
     */
    public void setOwn(boolean b) {
        if (b) {
            properties.setProperty("OWN", Boolean.toString(b));
            setCpc(false);
        } else {
            properties.remove("OWN");
            properties.remove("ME");
        }
    }

    /**
     * Self implies own, so setOwn(true) follows storing ME, and that in turn clears CPC.
     */
    public void setSelf(boolean b) {
        if (b) {
            properties.setProperty("ME", Boolean.toString(b));
            setOwn(true);
        } else {
            properties.remove("ME");
        }
    }

    public void setPlaceholder(boolean b) {
        if (b) {
            properties.setProperty("PLACEHOLDER", Boolean.toString(b));
        } else {
            properties.remove("PLACEHOLDER");
        }
    }

    public boolean isPlaceholder() {
        return isPropertyTrue("PLACEHOLDER");
    }

    public void setBlacklisted(boolean b) {
        if (b) {
            properties.setProperty("BLACKLISTED", Boolean.toString(b));
        } else {
            properties.remove("BLACKLISTED");
        }
    }

    public boolean isBlacklisted() {
        return isPropertyTrue("BLACKLISTED");
    }

    public boolean isRestoreServer() {
        return isPropertyTrue("RSERVER");
    }

    /**
     * Like the storage server, provider authority and provider destination setters, this makes the
     * computer a host and then clears CPC, which also drops AUTHGUID and the requestable key flag;
     * clearing the role leaves host untouched.
     */
    public void setRestoreServer(boolean b) {
        if (b) {
            setHost(true);
            properties.setProperty("RSERVER", Boolean.toString(b));
            setCpc(false); // NOT a CPC
        } else {
            properties.remove("RSERVER");
        }
    }

    public boolean isStorageServer() {
        return isPropertyTrue("SSERVER");
    }

    public void setStorageServer(boolean b) {
        if (b) {
            setHost(true);
            properties.setProperty("SSERVER", Boolean.toString(b));
            setCpc(false); // NOT a CPC
        } else {
            properties.remove("SSERVER");
        }
    }

    public boolean isProviderAuthority() {
        return isPropertyTrue("PROVAUTH");
    }

    public void setProviderAuthority(boolean b) {
        if (b) {
            setHost(true);
            properties.setProperty("PROVAUTH", Boolean.toString(b));
            setCpc(false); // NOT a CPC
        } else {
            properties.remove("PROVAUTH");
        }
    }

    public boolean isProviderDestination() {
        return isPropertyTrue("PROVDEST");
    }

    public void setProviderDestination(boolean b) {
        if (b) {
            setHost(true);
            properties.setProperty("PROVDEST", Boolean.toString(b));
            setCpc(false); // NOT a CPC
        } else {
            properties.remove("PROVDEST");
        }
    }

    public Long getProviderAuthorityGuid() {
        return getLong("PROVAUTHGUID");
    }

    public void setProviderAuthorityGuid(long providerAuthorityGuid) {
        properties.setProperty("PROVAUTHGUID", Long.toString(providerAuthorityGuid));
    }

    /* ======================= CPC ======================= */

    public Long getAuthorityGuid() {
        return getLong("AUTHGUID");
    }

    /**
     * AUTHGUID wins when it parses: AUTHGUID "42" on guid 42 gives true, and on guid 7 gives false
     * without looking at PROVAUTHGUID. Only when AUTHGUID is missing or unparseable and the
     * PROVAUTH flag is true is PROVAUTHGUID compared instead.
     */
    public boolean isAuthorityGuid() {
        Long authorityGuid = getAuthorityGuid();
        if (authorityGuid != null) {
            return (authorityGuid == getGuid());
        }
        if (isProviderAuthority()) {
            Long providerAuthorityGuid = getProviderAuthorityGuid();
            if (providerAuthorityGuid != null) {
                return (providerAuthorityGuid == getGuid());
            }
        }
        return false;
    }

    public void setAuthorityGuid(long authGuid) {
        // Assertion-only precondition: call setCpc(true) first; a later setCpc(false) or
        // server-role setter removes this entry again.
        assert isCpc();
        properties.setProperty("AUTHGUID", Long.toString(authGuid));
    }

    public Long getNodeGuid() {
        return getLong("NODEGUID");
    }

    public void setNodeGuid(long selfGuid) {
        properties.setProperty("NODEGUID", Long.toString(selfGuid));
    }

    public Long getDestinationGuid() {
        return getLong("DESTGUID");
    }

    public void setDestinationGuid(long destinationGuid) {
        properties.setProperty("DESTGUID", Long.toString(destinationGuid));
    }

    public Long getPreviousGuid() {
        return getLong("PREVGUID");
    }

    public void setPreviousGuid(long previousGuid) {
        properties.setProperty("PREVGUID", Long.toString(previousGuid));
    }

    public DisconnectedCode getDisconnectedCode() {
        // A missing DCODE reads as NONE; a stored name that is no constant makes valueOf throw
        // IllegalArgumentException.
        String value = getProperty("DCODE", DisconnectedCode.NONE.name());
        return DisconnectedCode.valueOf(value);
    }

    public void setDisconnectedCode(DisconnectedCode code) {
        if (code == null) {
            // Null is stored as NONE so the getter always finds a constant name.
            code = DisconnectedCode.NONE;
        }
        setProperty("DCODE", code.name());
    }

    public long getReconnectTime() {
        // A missing RTIME reads as 0; non-numeric text makes parseLong throw
        // NumberFormatException.
        String value = getProperty("RTIME", "0");
        return Long.parseLong(value);
    }

    public void setReconnectTime(long time) {
        setProperty("RTIME", "" + time);
    }

    /* ======================= Util ======================= */

    public void setBackupCode(String lBackupCode) {
        this.backupCode = lBackupCode;
    }

    public String getBackupCode() {
        return backupCode;
    }

    public void setDataKeyChecksum(MD5Value dataKeyChecksum) {
        this.dataKeyChecksum = dataKeyChecksum;
    }

    public MD5Value getDataKeyChecksum() {
        return dataKeyChecksum;
    }

    /**
     * Returns null when no checksum is set, which writeNext turns into an empty field and JSON
     * writes as null.
     */
    private String getDataKeyChecksumHex() {
        if (dataKeyChecksum != null) {
            return dataKeyChecksum.asHex();
        }
        return null;
    }

    /**
     * Field order here must match the read order in fromProperty. Guid, port and user id are
     * appended raw, the other values go through writeNext, and a null value leaves an empty field.
     * The raw connection time is written, so self writes 0, and the properties are appended as
     * AppUtil formats them, without writeNext.
     */
    public String toProperty() {
        StringBuffer flat = new StringBuffer();

        flat.append(getGuid());

        writeNext(flat, getName());
        writeNext(flat, getAddress());
        flat.append(PROPERTY_SEP).append(getPort());
        flat.append(PROPERTY_SEP).append(getUserId());
        writeNext(flat, String.valueOf(isSelf()));
        writeNext(flat, String.valueOf(isOwn()));
        writeNext(flat, String.valueOf(isCpc()));
        writeNext(flat, String.valueOf(isTarget()));
        writeNext(flat, String.valueOf(isSource()));
        writeNext(flat, String.valueOf(isAvailableTarget()));
        writeNext(flat, String.valueOf(connectedTimeInMillis));
        writeNext(flat, String.valueOf(isDeleted()));
        writeNext(flat, String.valueOf(getOfferedBytesOnTarget()));
        writeNext(flat, getBackupCode());
        writeNext(flat, getDataKeyChecksumHex());
        writeNext(flat, (parentGuid != null) ? String.valueOf(parentGuid) : null);
        writeNext(flat, String.valueOf(isBlocked()));
        flat.append(PROPERTY_SEP).append(AppUtil.toString(properties));
        writeNext(flat, String.valueOf(isHost()));
        return flat.toString();
    }

    /**
     * Reads fields in toProperty order; a field without value is skipped and the default stays. A
     * string that ends early makes readNext throw IndexOutOfBoundsException, which is caught so
     * the fields read so far are kept. A non-numeric guid, port, user id or byte count still
     * throws NumberFormatException out of this method.
     */
    public static Computer fromProperty(String property) {
        if (!LangUtils.hasValue(property)) {
            return null;
        }
        int next = 0;
        // String.split drops trailing empty strings, so empty fields at the end also count as
        // missing.
        String[] values = property.trim().split(PROPERTY_SEP);
        long uid = Long.parseLong(values[next++].trim());
        Computer c = new Computer(uid);
        try {
            c.setName(readNext(values, next++));
            c.setAddress(readNext(values, next++));
            String v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                c.setPort(Integer.parseInt(v));
            }
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                c.setUserId(Integer.parseInt(v));
            }
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                boolean b = Boolean.parseBoolean(v);
                if (b) {
                    c.setSelf(true);
                }
            }
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                boolean b = Boolean.parseBoolean(v);
                if (b) {
                    c.setOwn(true);
                }
            }
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                boolean b = Boolean.parseBoolean(v);
                if (b) {
                    c.setCpc(true);
                }
            }
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                // Assigned directly instead of through setTarget, because availableTarget is read
                // two fields later and the setter's assertion would fail for a true target at this
                // point.
                c.target = Boolean.parseBoolean(v);
            }
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                c.setSource(Boolean.parseBoolean(v));
            }
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                c.availableTarget = Boolean.parseBoolean(v);
            }
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                try {
                    // Older strings held a boolean here; parseLong fails on "true", and the catch
                    // turns it into the current time, or 0 for "false".
                    c.setConnectedTimeInMillis(Long.parseLong(v));
                } catch (NumberFormatException e) {
                    // convert boolean if we still have an older value
                    boolean connected = Boolean.parseBoolean(v);
                    c.setConnectedTimeInMillis(connected ? Time.getNowInMillis() : 0);
                }
            }
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                c.setDeleted(Boolean.parseBoolean(v));
            }
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                c.setOfferedBytesOnTarget(Long.parseLong(v));
            }
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                c.setBackupCode(v);
            }
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                // The hex written by getDataKeyChecksumHex is decoded back into bytes for a new
                // MD5Value.
                byte[] bytes = ByteArray.fromHex(v);
                c.setDataKeyChecksum(new MD5Value(bytes));
            }
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                c.setParentGuid(new Long(v));
            }
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                c.setBlocked(Boolean.parseBoolean(v));
            }
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                Properties props = AppUtil.fromString(v);
                // Replaces the whole table, so the CPC, OWN and ME flags set from earlier fields
                // are overwritten by whatever this table holds; the setHost call made by setCpc
                // lives outside this private table and is not undone.
                c.setProperties(props);
            }
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                boolean b = Boolean.parseBoolean(v);
                if (b) {
                    c.setHost(true);
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // OK - This is backward-compatible serialization
        }
        // These assertions restate the flag rules: CPC excludes own, self implies own, target
        // implies available target, and only own computers carry a backup code.
        assert !c.isCpc() || !c.isOwn();
        assert !c.isSelf() || c.isOwn();
        assert !c.isTarget() || c.isAvailableTarget();
        assert c.isOwn() || !LangUtils.hasValue(c.getBackupCode());
        return c;
    }

    /**
     * Throws when the index is past the end, which fromProperty uses as its end-of-data signal.
     * Trims, turns each "{!}" back into "|", and maps the literal "null" to a Java null; an empty
     * field comes back as an empty string.
     */
    static String readNext(String[] values, int next) throws IndexOutOfBoundsException {
        if (values.length <= next) {
            throw new IndexOutOfBoundsException();
        }
        String v = values[next];
        if (v != null) {
            v = v.trim();
        }
        if (LangUtils.hasValue(v)) {
            v = v.replaceAll("\\{\\!\\}", "\\|");
        }
        return (NULL.equals(v)) ? null : v;
    }

    /**
     * Always writes the separator so positions stay aligned, leaving the field empty for a value
     * without value. ", " is replaced first so it yields a single space: "a, b" and "a,b" both
     * become "a b", so commas do not survive a round trip. "|" becomes "{!}", which readNext
     * reverses.
     */
    private static void writeNext(StringBuffer flat, String value) {
        flat.append(PROPERTY_SEP);
        if (LangUtils.hasValue(value)) {
            value = value.replaceAll(", ", " ");
            value = value.replaceAll(PROPERTY_SEP, " "); // separators would break the flat format
            value = value.replaceAll("\\|", "\\{\\!\\}"); // escaped again in readNext
            flat.append(value);
        }
    }

    /**
     * Gives the clone its own Properties copy so flag changes on one do not reach the other;
     * object fields such as the checksum are not copied here. CloneNotSupportedException cannot
     * arise because the class implements Cloneable.
     */
    public Object clone() {
        try {
            Computer clone = (Computer) super.clone();
            clone.properties = new Properties();
            clone.properties.putAll(properties);
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }

    public static long generateId() {
        return UniqueId.generateId();
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // Includes hashCode, which depends on the persisted fields, so the same computer prints a
        // different tag after it changes.
        buffer.append(LangUtils.getClassShortName(Computer.this.getClass())).append('@').append(this.hashCode()).append('[');
        buffer.append("guid=").append(this.getGuid());
        if (isPlaceholder()) {
            buffer.append(", PLACEHOLDER");
        }
        buffer.append(", name=").append(this.getDisplayName());
        if (parentGuid != null) {
            buffer.append(", parentGuid=").append(parentGuid);
        }
        Long authGuid = getAuthorityGuid();
        if (authGuid != null) {
            buffer.append(", authorityGuid=").append(authGuid);
        }
        Long nodeGuid = getNodeGuid();
        if (nodeGuid != null) {
            buffer.append(", nodeGuid=").append(nodeGuid);
        }
        Long destinationGuid = getDestinationGuid();
        if (destinationGuid != null) {
            buffer.append(", destinationGuid=").append(destinationGuid);
        }
        Long previousGuid = getPreviousGuid();
        if (previousGuid != null) {
            buffer.append(", previousGuid=").append(previousGuid);
        }
        buffer.append(", fullAddress=").append(getFullAddress());
        buffer.append(", publicAddress=").append(getPublicAddress());
        buffer.append(", userId=").append(this.getUserId());
        if (isSelf()) {
            buffer.append(", self");
        }
        if (isOwn()) {
            buffer.append(", own");
        }
        if (isCpc()) {
            buffer.append(", cpc");
        }
        if (isHost()) {
            buffer.append(", host");
        }
        if (isRestoreServer()) {
            buffer.append(", restoreServer");
        }
        if (isStorageServer()) {
            buffer.append(", storageServer");
        }
        if (isProviderAuthority()) {
            buffer.append(", providerAuthority");
        }
        if (isProviderDestination()) {
            buffer.append(", providerDestination");
        }
        Long providerAuthorityGuid = getProviderAuthorityGuid();
        if (providerAuthorityGuid != null) {
            buffer.append(", providerAuthorityGuid=").append(providerAuthorityGuid);
        }
        if (isSource()) {
            buffer.append(", source");
        }
        if (isTarget()) {
            buffer.append(", target");
        }
        if (isAvailableTarget()) {
            buffer.append(", availableTarget");
        }
        // Reports the isConnected result, so self and child computers always print as connected.
        if (isConnected()) {
            buffer.append(", connected");
        } else {
            buffer.append(", disconnected");
        }
        if (isDeleted()) {
            buffer.append(", deleted");
        }
        if (blocked) {
            buffer.append(", blocked");
        }
        if (isTransportPublicKeyRequestable()) {
            buffer.append(", transportPbKRequestable");
        }
        X509PublicKey tp = getTransportPublicKey();
        if (tp != null) {
            buffer.append(", transportPbK=").append(tp);
        }
        if (dataKeyChecksum != null) {
            buffer.append(", dataKeyChecksum=").append(dataKeyChecksum.asHex());
        }
        buffer.append(" ]");
        return buffer.toString();
    }

    /**
     * The name comes from getDisplayName, so an unnamed computer shows its address, and the
     * connection time comes from the getter, so self shows the current time. Each property becomes
     * a string member of a nested properties object. On JSONException the error is logged and
     * whatever text was written so far is returned; closing a StringWriter keeps its buffer.
     */
    public String toJSONString() {
        StringWriter w = new StringWriter();
        try {
            JSONWriter json = new JSONWriter(w);

            json.object();
            {
                json.key("guid").value(getGuid());
                json.key("name").value(getDisplayName());
                json.key("address").value(getAddress());
                json.key("port").value(getPort());
                json.key("userId").value(getUserId());
                json.key("self").value(isSelf());
                json.key("own").value(isOwn());
                json.key("cpc").value(isCpc());
                json.key("target").value(isTarget());
                json.key("source").value(isSource());
                json.key("availableTarget").value(isAvailableTarget());
                json.key("connectedTimeInMillis").value(getConnectedTimeInMillis());
                json.key("offeredBytesOnTarget").value(getOfferedBytesOnTarget());
                json.key("backupCode").value(getBackupCode());
                json.key("dataKeyChecksumHex").value(getDataKeyChecksumHex());
                json.key("parentGuid").value(getParentGuid());
                json.key("blocked").value(isBlocked());
                json.key("properties").object();
                {
                    for (Object element : properties.keySet()) {
                        String key = (String) element;
                        String value = properties.getProperty(key);
                        json.key(key).value(value);
                    }
                }
                json.endObject();
            }
            json.endObject();

        } catch (JSONException e) {
            log.warn("Unable to write Computer as JSON. " + e.getMessage(), e);
        } finally {
            IOUtil.close(w);
        }

        return w.toString();
    }

    @Override
    public int hashCode() {
        // Combines the superclass hash with the same fields equals compares; connectedTimeInMillis
        // is left out of both, so connecting or disconnecting never changes equality or hashing.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (availableTarget ? 1231 : 1237);
        result = prime * result + ((backupCode == null) ? 0 : backupCode.hashCode());
        result = prime * result + (blocked ? 1231 : 1237);
        result = prime * result + ((dataKeyChecksum == null) ? 0 : dataKeyChecksum.hashCode());
        result = prime * result + (deleted ? 1231 : 1237);
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        // Folds the high 32 bits of the long into the low ones before narrowing to int.
        result = prime * result + (int) (offeredBytesOnTarget ^ (offeredBytesOnTarget >>> 32));
        result = prime * result + ((parentGuid == null) ? 0 : parentGuid.hashCode());
        result = prime * result + ((properties == null) ? 0 : properties.hashCode());
        result = prime * result + (source ? 1231 : 1237);
        result = prime * result + (target ? 1231 : 1237);
        result = prime * result + userId;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Superclass state is compared first; the exact class check means a subclass instance
        // never equals a plain Computer.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Computer other = (Computer) obj;
        if (availableTarget != other.availableTarget) {
            return false;
        }
        if (backupCode == null) {
            if (other.backupCode != null) {
                return false;
            }
        } else if (!backupCode.equals(other.backupCode)) {
            return false;
        }
        if (blocked != other.blocked) {
            return false;
        }
        if (dataKeyChecksum == null) {
            if (other.dataKeyChecksum != null) {
                return false;
            }
        } else if (!dataKeyChecksum.equals(other.dataKeyChecksum)) {
            return false;
        }
        if (deleted != other.deleted) {
            return false;
        }
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        if (offeredBytesOnTarget != other.offeredBytesOnTarget) {
            return false;
        }
        if (parentGuid == null) {
            if (other.parentGuid != null) {
                return false;
            }
        } else if (!parentGuid.equals(other.parentGuid)) {
            return false;
        }
        if (properties == null) {
            if (other.properties != null) {
                return false;
            }
        } else if (!properties.equals(other.properties)) {
            return false;
        }
        if (source != other.source) {
            return false;
        }
        if (target != other.target) {
            return false;
        }
        if (userId != other.userId) {
            return false;
        }
        return true;
    }

    @Override
    public Message toProtobuf() {
        // Optional fields are set only when non-null because protobuf builder setters reject null.
        // Connection time is omitted, and each property becomes a key/value pair with its value as
        // UTF-8 bytes.
        CommonMessages.Computer.Builder builder = CommonMessages.Computer.newBuilder();
        builder.setSecurePeerLocation((PeerMessages.PeerLocation) super.toProtobuf());
        if (parentGuid != null) {
            builder.setParentGuid(parentGuid);
        }
        if (name != null) {
            builder.setName(name);
        }
        builder.setUserId(userId);
        builder.setSource(source);
        builder.setAvailableTarget(availableTarget);
        builder.setTarget(target);
        // connectedTimeInMillis not needed in protobuf
        builder.setOfferedBytesOnTarget(offeredBytesOnTarget);
        builder.setDeleted(deleted);
        builder.setBlocked(blocked);
        if (backupCode != null) {
            builder.setBackupCode(backupCode);
        }
        if (dataKeyChecksum != null) {
            builder.setDataKeyChecksum(ByteString.copyFrom(dataKeyChecksum.array()));
        }
        if (properties != null) {
            for (Object key : Collections.list(properties.propertyNames())) {
                UtilsMessages.KeyValuePair.Builder kvPair = UtilsMessages.KeyValuePair.newBuilder();
                kvPair.setKey(key.toString()).setValue(ByteString.copyFromUtf8(properties.getProperty((String) key)));
                builder.addProperties(kvPair);
            }
        }
        assert builder.isInitialized();
        return builder.build();
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        // Null or any other message type is rejected with ProtoException.
        if (message == null || !(message instanceof CommonMessages.Computer)) {
            throw new ProtoException("Could not deserialize " + this.getClass().getName() + ". The incoming protobuf message is invalid.");
        }

        final CommonMessages.Computer incomingComputer = (CommonMessages.Computer) message;

        // Only fields present in the message overwrite current values, so absent ones keep what
        // this object already held.
        if (incomingComputer.hasSecurePeerLocation()) {
            final PeerMessages.PeerLocation location = incomingComputer.getSecurePeerLocation(); 
            super.fromProtobuf(location);
        }
        if (incomingComputer.hasParentGuid()) {
            this.parentGuid = incomingComputer.getParentGuid();
        }
        if (incomingComputer.hasName()) {
            this.name = incomingComputer.getName();
        }
        if (incomingComputer.hasUserId()) {
            this.userId = incomingComputer.getUserId();
        }
        if (incomingComputer.hasSource()) {
            this.source = incomingComputer.getSource();
        }
        if (incomingComputer.hasAvailableTarget()) {
            this.availableTarget = incomingComputer.getAvailableTarget();
        }
        if (incomingComputer.hasTarget()) {
            this.target = incomingComputer.getTarget();
        }
        if (incomingComputer.hasOfferedBytesOnTarget()) {
            this.offeredBytesOnTarget = incomingComputer.getOfferedBytesOnTarget();
        }
        if (incomingComputer.hasDeleted()) {
            this.deleted = incomingComputer.getDeleted();
        }
        if (incomingComputer.hasBlocked()) {
            this.blocked = incomingComputer.getBlocked();
        }
        if (incomingComputer.hasBackupCode()) {
            this.backupCode = incomingComputer.getBackupCode();
        }
        if (incomingComputer.hasDataKeyChecksum()) {
            this.dataKeyChecksum = new MD5Value(incomingComputer.getDataKeyChecksum().toByteArray());
        }
        // The table is cleared and refilled only when at least one pair arrives; an empty list
        // keeps the existing properties, role flags included.
        if (incomingComputer.getPropertiesCount() > 0) {
            properties.clear();
            for (UtilsMessages.KeyValuePair kvPair : incomingComputer.getPropertiesList()) {
                properties.setProperty(kvPair.getKey(), kvPair.getValue().toStringUtf8());
            }
        }
    }
}
