/*
 * Holds a single sign-on finalize request's auth token, username, first and last name as four
 * strings, set by the full constructor or copied from another instance by fromObject. It reports a
 * fixed remote id and a size estimate built from those strings.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.cps.message.CPSRequestMessage;
import com.renrilin.messaging.MessageSizeEstimator;

public class CPSSsoAuthFinalizeMessage extends CPSRequestMessage {

    private static final long serialVersionUID = -8071983524636262679L;

    private String authToken;
    private String username;
    private String firstName;
    private String lastName;

    /**
     * All four fields start null here; fromObject can fill them later.
     */
    public CPSSsoAuthFinalizeMessage() {
    }

    public CPSSsoAuthFinalizeMessage(String authToken, String username,
            String firstName, String lastName) {
        this.authToken = authToken;
        this.username = username;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getUsername() {
        return username;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    @Override
    public long getRemoteId() {
        // Returns the class's own serialVersionUID, so every instance of this message reports the
        // same remote id.
        return serialVersionUID;
    }

    @Override
    public void fromObject(final Object obj) {
        // The cast throws ClassCastException for any other type, and a null obj fails with
        // NullPointerException at the first field read; all four fields are overwritten, nulls
        // included.
        CPSSsoAuthFinalizeMessage msg = (CPSSsoAuthFinalizeMessage) obj;
        authToken = msg.authToken;
        username = msg.username;
        firstName = msg.firstName;
        lastName = msg.lastName;
    }

    public int getMessageSizeEstimate() {
        // A fixed 16 plus MessageSizeEstimator.sizeOf for each of the four string fields.
        return 16
                + MessageSizeEstimator.sizeOf(authToken)
                + MessageSizeEstimator.sizeOf(username)
                + MessageSizeEstimator.sizeOf(firstName)
                + MessageSizeEstimator.sizeOf(lastName);
    }

}
