package com.ixlatra.desktop.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The ads read from one ad feed, how many times the feed is replayed before it is read again, and
 * the feed's redirect url.
 */
public class AdFeed {

    private final List<Ad> ads = new ArrayList<Ad>();
    private int repeat = 1;
    private String redirectUrl;

    public List<Ad> getAds() {
        return ads;
    }

    public void add(Ad ad) {
        ads.add(ad);
    }

    public int size() {
        return ads.size();
    }

    public boolean isEmpty() {
        return ads.isEmpty();
    }

    public int getRepeat() {
        return repeat;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    /**
     * A copy holding the same ads, in a new random order when shuffle is set.
     */
    public AdFeed copy(boolean shuffle) {
        AdFeed copy = new AdFeed();
        copy.ads.addAll(ads);
        copy.repeat = repeat;
        copy.redirectUrl = redirectUrl;
        if (shuffle) {
            Collections.shuffle(copy.ads);
        }
        return copy;
    }
}
