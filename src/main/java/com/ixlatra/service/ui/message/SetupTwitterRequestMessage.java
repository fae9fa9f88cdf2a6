/*
 * Carries a request to link a Twitter account: the user id, screen name, access token and token
 * secret. fromObject copies all four fields, and toString hides the two credentials.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

public class SetupTwitterRequestMessage extends RequestMessage implements IServiceMessage {
    private static final long serialVersionUID = -3337584261925108442L;
    private String screenName;
    /**
     * This is a primitive, so an instance built with the no-arg constructor holds 0 rather than
     * null.
     */
    private long userId;
    private String accessToken;
    private String accessTokenSecret;

    public SetupTwitterRequestMessage() {
    }

    public SetupTwitterRequestMessage(long userId, String screenName, String accessToken, String accessTokenSecret) {
        this.screenName = screenName;
        this.userId = userId;
        this.accessToken = accessToken;
        this.accessTokenSecret = accessTokenSecret;
    }

    public String getScreenName() {
        return screenName;
    }

    public long getUserId() {
        return userId;
    }

    /**
     * @return the accessToken
     */
    public String getAccessToken() {
        return this.accessToken;
    }

    public String getAccessTokenSecret() {
        return accessTokenSecret;
    }

    @Override
    public void fromObject(Object object) {
        // Throws ClassCastException for any other message type; all four fields are overwritten,
        // including userId, which becomes 0 if the source never set it.
        final SetupTwitterRequestMessage msg = (SetupTwitterRequestMessage) object;
        this.screenName = msg.screenName;
        this.userId = msg.userId;
        this.accessToken = msg.accessToken;
        this.accessTokenSecret = msg.accessTokenSecret;
    }

    /**
     * Reuses the serialization id as the remote message id.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append(this.getClass().getSimpleName());
        builder.append("@");
        builder.append(this.hashCode());
        // credentials are masked so they never end up in logs
        builder.append("[accessToken=");
        // A present token prints as four asterisks and a missing one as null, so the log still
        // shows whether each credential was supplied.
        builder.append(accessToken != null ? "****" : null);
        builder.append(", accessTokenSecret=");
        builder.append(accessTokenSecret != null ? "****" : null);
        builder.append(", screenName=");
        builder.append(screenName);
        builder.append(", userId=");
        builder.append(userId);
        builder.append("]");
        return builder.toString();
    }
}
