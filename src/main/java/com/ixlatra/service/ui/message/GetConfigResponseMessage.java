/*
 * Response message carrying configuration text plus several string settings. Each is filled by a
 * setter on the sending side and read back by a getter. fromObject restores the base response
 * state first and then copies all five fields from the received instance.
 */
package com.ixlatra.service.ui.message;

public class GetConfigResponseMessage extends AbstractServiceResponseMessage {
    private static final long serialVersionUID = 8383454285159579787L;

    private String config;
    private String adFeedUrl;
    /**
     * These start null just as config and adFeedUrl do, so each getter returns null until its
     * setter runs.
     */
    private String twitterConsumerKey = null;
    private String twitterConsumerSecret = null;
    private String senderEmail = null;

    public GetConfigResponseMessage() {

    }

    public String getConfigXml() {
        return config;
    }

    public void setConfigXml(String config) {
        this.config = config;
    }

    public void setAdFeedUrl(String adFeedUrl) {
        this.adFeedUrl = adFeedUrl;
    }

    public String getAdFeedUrl() {
        return this.adFeedUrl;
    }

    /**
     * Key and secret are always set together, so passing null for one clears it.
     */
    public void setTwitterConsumer(String key, String secret) {
        this.twitterConsumerKey = key;
        this.twitterConsumerSecret = secret;
    }

    public String getTwitterConsumerKey() {
        return this.twitterConsumerKey;
    }

    public String getTwitterConsumerSecret() {
        return this.twitterConsumerSecret;
    }

    public void setSenderEmail(String senderEmail) {
        this.senderEmail = senderEmail;
    }

    public String getSenderEmail() {
        return this.senderEmail;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        GetConfigResponseMessage msg = (GetConfigResponseMessage) o;
        this.config = msg.config;
        this.adFeedUrl = msg.adFeedUrl;
        this.senderEmail = msg.senderEmail;
        this.twitterConsumerKey = msg.twitterConsumerKey;
        this.twitterConsumerSecret = msg.twitterConsumerSecret;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

}
