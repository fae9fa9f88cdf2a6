/*
 * Holds user, organization, guid and data-key values and reduces them to one MD5 fingerprint. The
 * constructor keeps every value as given and the getters return them unchanged. getChecksum writes
 * all fields into one exactly sized byte buffer in a fixed order and hashes that buffer. toString
 * prints the same fields but masks the password and shows only the key's length.
 */
package com.renrilin.backup.identity;

import com.renrilin.backup.SecureDataKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.crypto.MD5Value;
import com.renrilin.utils.Utf8;
import com.twmacinta.util.MD5;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Container for properties that help build a BackupSourceIdentity.
 */
public class BackupSourceIdentityProperties implements Serializable {

    private static final long serialVersionUID = 7862832822455601087L;

    private final String username;
    private final String email;
    private final String orgName;
    private final int orgId;
    private final int parentOrgId;
    private final String userPassword;

    private final long sourceGuid;
    private final long targetGuid;

    private final SecurityKeyType securityKeyType;
    private final MD5Value dataKeyChecksum;

    /**
     * Filled from the constructor's dataKey parameter; getChecksum hashes its array, while
     * toString exposes only its length.
     */
    private final SecureDataKey secureDataKey;

    /**
     * Construct a new instance.
     */
    public BackupSourceIdentityProperties(String username, String email, String orgName, int orgId, int parentOrgId,
        String userPassword, long sourceGuid, long targetGuid, SecurityKeyType securityKeyType,
        MD5Value dataKeyChecksum, SecureDataKey dataKey) {
        // Values are kept with no null checks; null strings and null optional objects are accepted
        // and handled later by getChecksum and toString.
        this.username = username;
        this.email = email;
        this.orgName = orgName;
        this.orgId = orgId;
        this.parentOrgId = parentOrgId;
        this.userPassword = userPassword;
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
        this.securityKeyType = securityKeyType;
        this.dataKeyChecksum = dataKeyChecksum;
        this.secureDataKey = dataKey;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public String getOrgName() {
        return orgName;
    }

    public int getOrgId() {
        return orgId;
    }

    public int getParentOrgId() {
        return parentOrgId;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    public SecurityKeyType getSecurityKeyType() {
        return securityKeyType;
    }

    public MD5Value getDataKeyChecksum() {
        return dataKeyChecksum;
    }

    public SecureDataKey getSecureDataKey() {
        return secureDataKey;
    }

    /** Compute an MD5 checksum over all of the properties of this instance. */
    final public MD5Value getChecksum() {

        // A null string contributes zero bytes, so a null username and an empty username give the
        // same hash input.
        byte[] usernameBytes = username != null ? Utf8.getBytes(username) : new byte[0];
        byte[] emailBytes = email != null ? Utf8.getBytes(email) : new byte[0];
        byte[] orgNameBytes = orgName != null ? Utf8.getBytes(orgName) : new byte[0];
        // The allocation that follows reserves exactly what the puts below write: each string's
        // UTF-8 length, 4 bytes per int, 8 per long, 1 for the key type id, 16 for an MD5 checksum
        // and the data key's length. Example: username "ab", orgName "x" and every nullable value
        // null give 2+0+1+4+4+0+16 = 27 bytes.
        byte[] userPasswordBytes = userPassword != null ? Utf8.getBytes(userPassword) : new byte[0];

        // @formatter:off
        ByteBuffer b =
            ByteBuffer.allocate(usernameBytes.length + emailBytes.length + orgNameBytes.length +
                Integer.SIZE / Byte.SIZE + Integer.SIZE / Byte.SIZE + // orgId and parentOrgId ints
                userPasswordBytes.length +
                Long.SIZE / Byte.SIZE * 2 + // sourceGuid and targetGuid longs
                (securityKeyType != null ? 1 : 0) +
                (dataKeyChecksum != null ? 16 : 0) + // 16-byte MD5 value
                (secureDataKey != null ? secureDataKey.length() : 0));
        // @formatter:on

        b.put(usernameBytes);
        // Puts follow the same order and widths as the allocation, so a new field must be added to
        // both; a put past capacity throws BufferOverflowException.
        b.put(emailBytes);
        b.put(orgNameBytes);
        // ByteBuffer writes ints and longs big-endian by default, so the hashed bytes do not
        // depend on the platform.
        b.putInt(orgId);
        b.putInt(parentOrgId);
        b.put(userPasswordBytes);
        b.putLong(sourceGuid);
        b.putLong(targetGuid);

        // Optional values are appended only when non-null, and an absent one adds no bytes or
        // marker.
        if (securityKeyType != null) {
            b.put(securityKeyType.id());
        }
        if (dataKeyChecksum != null) {
            b.put(dataKeyChecksum.array());
        }
        if (secureDataKey != null) {
            b.put(secureDataKey.array());
        }

        // array() returns the whole backing array whatever the position, which holds only written
        // bytes because the allocation is exact.
        b.flip();

        // Reordering fields or changing their encoding changes the result for identical values.
        return new MD5Value(MD5.generateChecksum(b.array()));
    }

    /** Get a string for this instance. */
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("BackupSourceIdentityProperties[");
        buffer.append("username = ").append(username);
        buffer.append(", email = ").append(email);
        buffer.append(", orgName = ").append(orgName);
        buffer.append(", orgId = ").append(orgId);
        buffer.append(", parentOrgId = ").append(parentOrgId);
        // The password is shown as asterisks when set and as null otherwise; a null data key
        // prints length 0, the same as an empty key.
        buffer.append(", userPassword = ").append(userPassword != null ? "********" : null);
        buffer.append(", sourceGuid = ").append(sourceGuid);
        buffer.append(", targetGuid = ").append(targetGuid);
        buffer.append(", securityKeyType = ").append(securityKeyType);
        buffer.append(", dataKeyChecksum = ").append(dataKeyChecksum);
        buffer.append(", secureDataKey.length = ").append(secureDataKey != null ? secureDataKey.length() : 0);

        buffer.append("]");
        return buffer.toString();
    }
}
