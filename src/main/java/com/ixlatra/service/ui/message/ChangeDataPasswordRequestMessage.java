/*
 * Carries the current and the new data password as plain string fields. An instance made with the
 * no-arg constructor is filled by fromObject, which copies both fields from another message of
 * this class. Its remote id is its serialVersionUID.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;
import com.renrilin.messaging.security.ISecureMessage;

/**
 * Asks the service to change the data password, giving the current one and the new one.
 */
public class ChangeDataPasswordRequestMessage extends RequestMessage implements IServiceMessage, ISecureMessage {
    private static final long serialVersionUID = 3935012894516322206L;

    private String currentPassword;
    private String newPassword;

    public ChangeDataPasswordRequestMessage() {
    }

    public ChangeDataPasswordRequestMessage(String currentPassword, String newPassword) {
        this.currentPassword = currentPassword;
        this.newPassword = newPassword;
    }

    public String getCurrentPassword() {
        return currentPassword;
    }

    public String getNewPassword() {
        return newPassword;
    }

    @Override
    public void fromObject(Object o) {
        // The cast throws ClassCastException for any other type, and a null o fails on the field
        // reads.
        ChangeDataPasswordRequestMessage msg = (ChangeDataPasswordRequestMessage) o;
        this.currentPassword = msg.currentPassword;
        this.newPassword = msg.newPassword;
    }

    @Override
    public long getRemoteId() {
        // Changing the serialVersionUID constant changes both the serialization id and this remote
        // id.
        return serialVersionUID;
    }
}
