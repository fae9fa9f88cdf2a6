/*
 * Response carrying an auth token and the user's name fields. fromObject first lets the parent
 * copy its own state, then copies these four fields from another instance.
 */
package com.ixlatra.service.ui.message;

public class SsoAuthFinalizeMessage extends AbstractServiceResponseMessage {
    private static final long serialVersionUID = 1219538716860260148L;

    private String username;
    private String firstName;
    private String lastName;
    private String authToken;

    public SsoAuthFinalizeMessage() {
    }

    public SsoAuthFinalizeMessage(String authToken, String username, String firstName, String lastName) {
        this.authToken = authToken;
        this.username = username;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getAuthToken() {
        return this.authToken;
    }

    public String getUsername() {
        return this.username;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public String getLastName() {
        return this.lastName;
    }

    @Override
    public long getRemoteId() {
        // Same value as serialVersionUID, so the two change together.
        return SsoAuthFinalizeMessage.serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        // If o is not this class the cast throws, but only after super.fromObject(o) has run, so
        // parent state may already be overwritten.
        SsoAuthFinalizeMessage m = (SsoAuthFinalizeMessage) o;
        this.authToken = m.authToken;
        this.username = m.username;
        this.firstName = m.firstName;
        this.lastName = m.lastName;
    }
}
