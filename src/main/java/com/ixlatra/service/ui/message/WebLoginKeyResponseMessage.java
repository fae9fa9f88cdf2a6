package com.ixlatra.service.ui.message;

/**
 * Answers a WebLoginKeyRequestMessage with the key the central server gave for a web login.
 */
public class WebLoginKeyResponseMessage extends AbstractServiceResponseMessage {
    private static final long serialVersionUID = -1820417207474003342L;

    private String key;

    public WebLoginKeyResponseMessage() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        WebLoginKeyResponseMessage msg = (WebLoginKeyResponseMessage) o;
        this.key = msg.key;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
