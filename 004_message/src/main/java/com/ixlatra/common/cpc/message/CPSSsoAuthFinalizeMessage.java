/*
 * Holds the five string values of a single-sign-on finalize request: a token, a username, first
 * and last names, and a website address. Values come from the constructor or from another instance
 * via fromObject and are read back through getters. The message reports its serial id as its
 * remote id and sums its fields into a size estimate.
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
    private String websiteAddress;

    public CPSSsoAuthFinalizeMessage() {}

    public CPSSsoAuthFinalizeMessage(String authToken, String username, String firstName, String lastName,
            String websiteAddress) {
        this.authToken = authToken;
        this.username = username;
        this.firstName = firstName;
        this.lastName = lastName;
        this.websiteAddress = websiteAddress;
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

    public String getWebsiteAddress() {
        return websiteAddress;
    }

    @Override
    public long getRemoteId() {
        // The serialization id doubles as the remote id, so changing serialVersionUID also changes
        // the id this message reports.
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        // The cast throws ClassCastException when the argument is not this message type.
        CPSSsoAuthFinalizeMessage msg = (CPSSsoAuthFinalizeMessage) o;
        this.authToken = msg.authToken;
        this.username = msg.username;
        this.firstName = msg.firstName;
        this.lastName = msg.lastName;
        this.websiteAddress = msg.websiteAddress;

    }

    @Override
    public int getMessageSizeEstimate() {
        // A fixed 16 is added to the estimator's size for each of the five fields, so a new field
        // needs its own term here.
        return 16 + MessageSizeEstimator.sizeOf(authToken) + MessageSizeEstimator.sizeOf(username)
                + MessageSizeEstimator.sizeOf(firstName) + MessageSizeEstimator.sizeOf(lastName)
                + MessageSizeEstimator.sizeOf(websiteAddress);
    }

}
