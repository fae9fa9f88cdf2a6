/*
 * Request carrying a current and a new password. fromObject copies both strings from a received
 * instance, and toString keeps their values out of its output. The accessors with "Hash" in their
 * names read and write the currentPassword field as is.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

public class ChangePasswordMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 7607184497342942474L;

    private String currentPassword;
    private String newPassword;

    public ChangePasswordMessage() {
    }

    @Override
    public long getRemoteId() {
        return 7607184497342942474L;
    }

    public String getCurrentPasswordHash() {
        return this.currentPassword;
    }

    public void setCurrentPasswordHash(final String passwordHash) {
        this.currentPassword = passwordHash;
    }

    public String getNewPassword() {
        return this.newPassword;
    }

    public void setNewPassword(final String password) {
        this.newPassword = password;
    }

    @Override
    public void fromObject(final Object o) {
        // Throws ClassCastException if o is not a ChangePasswordMessage.
        final ChangePasswordMessage msg = (ChangePasswordMessage) o;
        this.currentPassword = msg.currentPassword;
        this.newPassword = msg.newPassword;
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer(super.toString());
        buffer.append("[ ");
        // passwords are masked so they never end up in logs
        buffer.append("currentPassword=").append(this.currentPassword != null ? "****" : null);
        // A null value prints as null instead of the mask, so the output still shows which of the
        // two fields were set.
        buffer.append(", newPassword=").append(this.newPassword != null ? "****" : null);
        buffer.append(" ]");
        return buffer.toString();
    }
}
