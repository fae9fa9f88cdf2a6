/*
 * Request carrying a user, a license key and a transfer-allowed flag. fromObject copies all three
 * from another AccountMessage, and getRemoteId returns the serialVersionUID as the type's id.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.User;
import com.renrilin.messaging.message.RequestMessage;

public class AccountMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -3508706139269455875L;

    private String licenseKey;
    private boolean transferAllowed;
    private User user;

    /**
     * Leaves user and licenseKey null and transferAllowed false until fromObject fills them.
     */
    public AccountMessage() {}

    public AccountMessage(User user, String licenseKey, boolean transferAllowed) {
        this.licenseKey = licenseKey;
        this.transferAllowed = transferAllowed;
        this.user = user;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public boolean isTransferAllowed() {
        return transferAllowed;
    }

    public User getUser() {
        return user;
    }

    @Override
    public void fromObject(Object o) {
        // o must be an AccountMessage, otherwise a ClassCastException is thrown.
        final AccountMessage msg = (AccountMessage) o;
        licenseKey = msg.licenseKey;
        transferAllowed = msg.transferAllowed;
        user = msg.user;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Appends the three fields after the superclass text, and the license key is printed in
        // full.
        final StringBuffer buffer = new StringBuffer(super.toString());
        buffer.append("[ ");
        buffer.append("user=").append(user);
        buffer.append(", licenseKey=").append(licenseKey);
        buffer.append(", transferAllowed=").append(transferAllowed);
        buffer.append(" ]");
        return buffer.toString();
    }
}
