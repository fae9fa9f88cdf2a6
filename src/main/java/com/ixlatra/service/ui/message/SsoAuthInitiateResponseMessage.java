/*
 * Response carrying a single SSO login URL and a list of string pairs. It is filled through
 * setters or copied by fromObject after the parent copies its own state, and toString prints both
 * values.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.utils.Pair;

import java.util.List;

public class SsoAuthInitiateResponseMessage extends AbstractServiceResponseMessage {
    private static final long serialVersionUID = 8447265689462001384L;

    private String ssoLoginUrl;
    /**
     * Stays null until set; the setter and getter pass the caller's list reference through
     * unchanged.
     */
    private List<Pair<String, String>> ssoLoginUrls;

    public String getSsoLoginUrl() {
        return this.ssoLoginUrl;
    }

    public List<Pair<String, String>> getSsoLoginUrls() {
        return this.ssoLoginUrls;
    }

    public void setSsoLoginUrl(String ssoLoginUrl) {
        this.ssoLoginUrl = ssoLoginUrl;
    }

    public void setSsoLoginUrls(List<Pair<String, String>> ssoLoginUrls) {
        this.ssoLoginUrls = ssoLoginUrls;
    }

    @Override
    public long getRemoteId() {
        return SsoAuthInitiateResponseMessage.serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        SsoAuthInitiateResponseMessage m = (SsoAuthInitiateResponseMessage) o;
        this.ssoLoginUrl = m.ssoLoginUrl;
        // Only the list reference is copied, so both messages share one list and changes made
        // through either are seen by the other.
        this.ssoLoginUrls = m.ssoLoginUrls;
    }

    @Override
    public String toString() {
        final StringBuffer info = new StringBuffer();
        info.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
        // A null field prints as null through StringBuffer.append.
        info.append("ssoLoginUrl=").append(this.ssoLoginUrl);
        info.append("ssoLoginUrls=").append(this.ssoLoginUrls);
        info.append(" ]");
        return info.toString();
    }
}
