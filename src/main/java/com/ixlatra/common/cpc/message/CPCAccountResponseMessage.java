/*
 * Holds the answer to an account request: a license, a name, a password, a user-license flag, an
 * archive size in bytes and a computer count, all filled through setters after construction.
 * fromObject first lets the parent class copy its own state, then takes these six fields from
 * another instance of this class. getRemoteId returns serialVersionUID.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.license.CPLicense;
import com.renrilin.messaging.security.ISecureMessage;

public class CPCAccountResponseMessage extends CPCResponseMessage implements ISecureMessage {

    private static final long serialVersionUID = -1055325722576308809L;

    private CPLicense license;
    private String name;
    private String password;
    private boolean userLicense;
    /**
     * Kept as a long so that sizes above the int limit of 2147483647 bytes still fit.
     */
    private long cpcArchiveSizeInBytes;
    private int computerCount;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        // Throws ClassCastException unless the argument is this class or a subclass. The fields
        // are copied by reference, so the CPLicense object is shared with the source message.
        CPCAccountResponseMessage msg = (CPCAccountResponseMessage) o;
        this.license = msg.license;
        this.name = msg.name;
        this.password = msg.password;
        this.cpcArchiveSizeInBytes = msg.cpcArchiveSizeInBytes;
        this.userLicense = msg.userLicense;
        this.computerCount = msg.computerCount;
    }

    public boolean isUserLicense() {
        return userLicense;
    }

    public void setUserLicense(boolean userLicense) {
        this.userLicense = userLicense;
    }

    public CPLicense getLicense() {
        return license;
    }

    public void setLicense(CPLicense license) {
        this.license = license;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCpcArchiveSizeInBytes(long cpcArchiveSizeInBytes) {
        this.cpcArchiveSizeInBytes = cpcArchiveSizeInBytes;
    }

    public long getCpcArchiveSizeInBytes() {
        return cpcArchiveSizeInBytes;
    }

    public void setComputerCount(int computerCount) {
        this.computerCount = computerCount;
    }

    public int getComputerCount() {
        return computerCount;
    }

}
