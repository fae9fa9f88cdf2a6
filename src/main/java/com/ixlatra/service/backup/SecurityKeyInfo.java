/*
 * Holds key details for one source computer, fixed by its GUID at construction. Every other field
 * is filled through a setter and may stay null. toString reports only whether dataKey and
 * secureDataKey are present, never their contents, and leaves identityDataKey out.
 */
package com.ixlatra.service.backup;

import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.crypto.MD5Value;

import java.io.Serializable;

/**
 * What the service knows of the archive key of one source computer, sent to the desktop for a
 * restore: the key type, the key checksum and whichever key forms are at hand.
 */
public class SecurityKeyInfo implements Serializable {

    /**
     * Fixed so the serialized form keeps the same stream id across builds of this class.
     */
    private static final long serialVersionUID = 4452384417021713263L;

    /**
     * The only value required at construction; everything else is optional.
     */
    private final long sourceGuid;
    private SecurityKeyType securityKeyType;
    private MD5Value dataKeyChecksum;
    /**
     * The key forms are set independently, so any of them may be null while others are present.
     */
    private DataKey dataKey;
    private DataKey identityDataKey;
    private SecureDataKey secureDataKey;

    public SecurityKeyInfo(long sourceGuid) {
        this.sourceGuid = sourceGuid;
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    public void setSecurityKeyType(SecurityKeyType securityKeyType) {
        this.securityKeyType = securityKeyType;
    }

    public MD5Value getDataKeyChecksum() {
        return dataKeyChecksum;
    }

    public void setDataKeyChecksum(MD5Value dataKeyChecksum) {
        this.dataKeyChecksum = dataKeyChecksum;
    }

    public void setDataKey(DataKey dataKey) {
        this.dataKey = dataKey;
    }

    public DataKey getIdentityDataKey() {
        return identityDataKey;
    }

    public void setIdentityDataKey(DataKey identityDataKey) {
        this.identityDataKey = identityDataKey;
    }

    public SecureDataKey getSecureDataKey() {
        return secureDataKey;
    }

    public void setSecureDataKey(SecureDataKey secureDataKey) {
        this.secureDataKey = secureDataKey;
    }

    @Override
    public String toString() {
        // Keys appear only as present/absent flags, so logging this object writes no key material;
        // identityDataKey is not included at all.
        return "SecurityKeyInfo[sourceGuid=" + sourceGuid + ", securityKeyType=" + securityKeyType + ", dataKeyChecksum="
                + dataKeyChecksum + ", dataKey=" + (dataKey != null) + ", secureDataKey=" + (secureDataKey != null) + "]";
    }
}
