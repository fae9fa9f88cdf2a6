/*
 * Requests a configuration update. It carries the ServiceConfig as XML text plus two optional
 * tweet strings. The config is serialised once, in the constructor. fromObject copies the three
 * strings from another instance, and toString prints the XML after the parent's text.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.config.ServiceConfig;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.message.RequestMessage;

public class UpdateConfigRequestMessage extends RequestMessage implements IServiceMessage {
    private static final Logger log = LoggerFactory.getLogger(UpdateConfigRequestMessage.class.getName());
    
    private static final long serialVersionUID = 2427276217058474088L;
    
    /**
     * Stays null when the XML conversion failed or when no config was given.
     */
    private String configXml;
    private String statusTweet;
    private String followerTweet;
    
    public UpdateConfigRequestMessage() {
    }

    public UpdateConfigRequestMessage(ServiceConfig config) {
        try {
            configXml = config.toXmlString();
        } catch (Exception e) {
            DebugException de = new DebugException("Unable to convert ServiceConfig to XML.", e);
            log.warn("" + de.getMessage(), de);
        }
    }

    public UpdateConfigRequestMessage(ServiceConfig config, String statusTweet, String followerTweet) {
        // The XML conversion runs first, so the tweets are set even when that conversion failed.
        this(config);
        this.statusTweet = statusTweet;
        this.followerTweet = followerTweet;
    }

    public String getConfigXml() {
        return configXml;
    }
    
    /**
     * @return the statusTweet
     */
    public String getStatusTweet() {
        return statusTweet;
    }

    /**
     * @return the followerTweet
     */
    public String getFollowerTweet() {
        return followerTweet;
    }

    @Override
    public void fromObject(Object o) {
        UpdateConfigRequestMessage them = (UpdateConfigRequestMessage) o;
        configXml = them.configXml;
        statusTweet = them.statusTweet;
        followerTweet = them.followerTweet;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // The XML follows on its own line; a missing XML prints as "null".
        return super.toString() + "\n" + configXml;
    }
}
