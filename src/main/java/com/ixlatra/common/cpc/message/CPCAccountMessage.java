/*
 * Carries a User, a license key and a transfer flag as a request message. getRemoteId reports the
 * class's serialVersionUID as its identifier, and fromObject refills an instance from another
 * instance of the same class.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.User;

public class CPCAccountMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 514827271557607318L;

    private User user;
    private String licenseKey;
    private boolean transferAllowed;

    public CPCAccountMessage() {
    }

    /**
     * The third argument is stored as transferAllowed and is read back through isTransferAllowed.
     */
    public CPCAccountMessage(User user, String licenseKey, boolean transferConfirmed) {
        this.user = user;
        this.licenseKey = licenseKey;
        this.transferAllowed = transferConfirmed;
    }

    public User getUser() {
        return user;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public boolean isTransferAllowed() {
        return transferAllowed;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append("user=").append(user);
        buffer.append(", licenseKey=").append(licenseKey);
        buffer.append(", transferAllowed=").append(transferAllowed);
        buffer.append(" ]");
        return buffer.toString();
    }

    @Override
    public void fromObject(Object o) {
        // The cast throws ClassCastException for any other type. The assignments copy references,
        // so both messages then share one User object.
        CPCAccountMessage msg = (CPCAccountMessage) o;
        this.user = msg.user;
        this.licenseKey = msg.licenseKey;
        this.transferAllowed = msg.transferAllowed;
    }

}
