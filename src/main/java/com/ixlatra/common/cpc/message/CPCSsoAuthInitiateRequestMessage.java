/*
 * Carries the inputs for starting a single sign-on login or registration: a register flag plus
 * three strings that may be null. The getters wrap those strings in Optional, so callers have to
 * handle their absence. The serialization constant doubles as the remote id, and fromObject fills
 * this instance from another one of the same class.
 */
package com.ixlatra.common.cpc.message;

import java.util.Optional;

public class CPCSsoAuthInitiateRequestMessage extends CPCRequestMessage {

    private static final long serialVersionUID = -6042209703932735420L;

    private boolean register;
    private String registrationKey;
    private String orgRegistrationKey;
    private String username;

    public CPCSsoAuthInitiateRequestMessage() {
    }

    public CPCSsoAuthInitiateRequestMessage(boolean register, String registrationKey, String orgRegistrationKey, String username) {
        this();
        this.register = register;
        this.registrationKey = registrationKey;
        this.orgRegistrationKey = orgRegistrationKey;
        this.username = username;
    }

    public boolean isRegister() {
        return register;
    }

    /**
     * A null key becomes Optional.empty(), and the same holds for the other two Optional getters.
     */
    public Optional<String> getRegistrationKey() {
        return Optional.ofNullable(registrationKey);
    }

    public Optional<String> getOrgRegistrationKey() {
        return Optional.ofNullable(orgRegistrationKey);
    }

    public Optional<String> getUsername() {
        return Optional.ofNullable(username);
    }

    @Override
    public long getRemoteId() {
        // The remote id is the serialVersionUID, so changing that constant also changes the id.
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        // The cast throws ClassCastException for any other type, and only the four fields declared
        // here are copied.
        CPCSsoAuthInitiateRequestMessage msg = (CPCSsoAuthInitiateRequestMessage) o;
        this.register = msg.register;
        this.registrationKey = msg.registrationKey;
        this.orgRegistrationKey = msg.orgRegistrationKey;
        this.username = msg.username;
    }

    @Override
    public String toString() {
        return "CPCSsoAuthInitiateRequestMessage{" +
                "username='" + username + '\'' +
                ", registrationKey='" + registrationKey + '\'' +
                ", orgRegistrationKey='" + orgRegistrationKey + '\'' +
                ", register=" + register +
                '}';
    }
}
