/*
 * Carries the result of starting single sign-on: one login URL and a list of string pairs, both
 * set through setters. fromObject first copies the parent's state, then copies these fields.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.utils.Pair;

import java.util.List;

public class CPCSsoAuthInitiateResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = 3710191545672908050L;

    private String ssoLoginUrl;
    private List<Pair<String, String>> ssoLoginUrls;

    public String getSsoLoginUrl() {
        return this.ssoLoginUrl;
    }

    public List<Pair<String, String>> getSsoLoginUrls() {
        return ssoLoginUrls;
    }

    public void setSsoLoginUrl(String url) {
        this.ssoLoginUrl = url;
    }

    public void setSsoLoginUrls(List<Pair<String, String>> ssoLoginUrls) {
        this.ssoLoginUrls = ssoLoginUrls;
    }

    @Override
    public long getRemoteId() {
        // As in the request message, the remote id is the serialVersionUID.
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        CPCSsoAuthInitiateResponseMessage msg = (CPCSsoAuthInitiateResponseMessage) o;
        this.ssoLoginUrl = msg.ssoLoginUrl;
        // The list reference is assigned directly, so both messages share one list.
        this.ssoLoginUrls = msg.ssoLoginUrls;
    }

}
