/*
 * Property key names, most under the "cpc." prefix held in PREFIX. LANGUANGE_VERSION is a suffix
 * starting with a dot, PROPERTIES is a file name, and StatsBroadcast holds the key for the peer
 * statistics broadcast interval in seconds.
 */
package com.ixlatra.common;

public interface CPCProperty {
    static final String PREFIX = "cpc.";
    static final String WEBSITE_HOST = "cpc.websiteHost";

    static final String CONFIG_DATE = "cpc.configDate";
    /* URL of the ad feed */
    static final String AD_FEED_URL = "cpc.adFeedUrl";
    static final String MASTER_HOST_PORT = "cpc.masterHostPort";
    static final String TWITTER_CONSUMER_KEY = "cpc.twitterConsumerKey";
    static final String TWITTER_CONSUMER_SECRET = "cpc.twitterConsumerSecret";
    static final String SENDER_EMAIL = "cpc.senderEmail";

    static final String PROPERTIES = "b42.properties";
    static final String LANGUANGE_VERSION = ".languageVersion";
    static final String SHOW_WELCOME_ALERT = "cpc.showWelcomeAlert";

    public static interface StatsBroadcast {
        static final String BROADCAST_INTERVAL_SEC = "b42.cpc.peer.stats.broadcast.interval.sec";
    }
}
