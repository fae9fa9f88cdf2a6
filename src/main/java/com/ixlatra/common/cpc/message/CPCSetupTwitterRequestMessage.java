/*
 * Carries a Twitter screen name, numeric user id and access token pair in a request message. An
 * instance is either built whole by the four-argument constructor, or created empty and then
 * filled by fromObject copying another instance. Getters expose the values read-only, and toString
 * hides the token and secret.
 */
package com.ixlatra.common.cpc.message;

public class CPCSetupTwitterRequestMessage extends CPCRequestMessage
{
    private static final long serialVersionUID = -1058793911144909440L;

    private String screenName;
    /**
     * A primitive long, so it reads 0 rather than null until set.
     */
    private long userId;
    private String accessToken;
    private String accessTokenSecret;

    /**
     * Leaves the strings null and userId 0; fromObject can fill them afterwards.
     */
    public CPCSetupTwitterRequestMessage() {
    }

    /**
     * The arguments take userId first, in a different order from the fields.
     */
    public CPCSetupTwitterRequestMessage(long userId, String screenName, String accessToken, String accessTokenSecret) {
        this.userId = userId;
        this.screenName = screenName;
        this.accessToken = accessToken;
        this.accessTokenSecret = accessTokenSecret;
    }

    public String getScreenName() {
        return screenName;
    }

    public long getUserId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAccessTokenSecret() {
        return accessTokenSecret;
    }

    @Override
    public void fromObject(Object o) {
        // Copies all four fields from another instance. Any other type fails the cast.
        final CPCSetupTwitterRequestMessage msg = (CPCSetupTwitterRequestMessage) o;
        // Copies references, so both instances then share the same String objects.
        screenName = msg.screenName;
        userId = msg.userId;
        accessToken = msg.accessToken;
        accessTokenSecret = msg.accessTokenSecret;
    }

    /**
     * Tied to serialVersionUID, so the two change together.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(this.getClass().getSimpleName());
        builder.append("@");
        builder.append(hashCode());
        builder.append("[");
        builder.append("accessToken=");
        // Token and secret print as "****" when set and "null" when absent, so output shows only
        // whether they are present; screen name and user id print as they are.
        builder.append(accessToken == null ? "null" : "****");
        builder.append(", accessTokenSecret=");
        builder.append(accessTokenSecret == null ? "null" : "****");
        builder.append(", screenName=");
        builder.append(screenName);
        builder.append(", userId=");
        builder.append(userId);
        builder.append("]");
        return builder.toString();
    }

}
