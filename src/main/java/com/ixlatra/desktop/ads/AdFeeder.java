/*
 * Runs a background worker that keeps a feed of ads current. On each pass, performCheck drops ads
 * that have both started and expired. When the feed is empty, it gets more ads, either by counting
 * down the feed's repeat count or by reading and parsing XML from the configured URL. A non-empty
 * fetch replaces the feed and refreshes a backup copy. An empty fetch restores the feed from the
 * backup, or stretches the worker's wait to fifteen minutes. The fields are shared with UI callers
 * and guarded by this object's monitor. Network reads happen outside that monitor, and nothing
 * loads until setUrl has been given a URL and the license is authorized.
 */
package com.ixlatra.desktop.ads;

import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.Model;
import com.renrilin.io.IOUtil;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.XmlTool;

import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class AdFeeder extends Model {

    protected static final Logger log = LoggerFactory.getLogger(AdFeeder.class.getName());

    private String url;

    /**
     * Starting at Integer.MAX_VALUE means the first getMoreAds call never counts as a repeat and
     * goes straight to the network; reload sets the same value to force a fresh fetch.
     */
    private int cycleCount = Integer.MAX_VALUE;

    private AdFeed feed = new AdFeed();

    /**
     * The last successfully fetched ads; this refills feed when a fetch yields nothing and is the
     * pool getRandomAd draws from.
     */
    private AdFeed backupFeed = new AdFeed();

    /**
     * Milliseconds the worker waits between checks: 1000 after any usable feed, 900000 when
     * neither a fetch nor the backup produced ads.
     */
    private long delay = 1000;

    private Worker worker = new Worker();

    public AdFeeder() {
    }

    public synchronized void setUrl(String url) {
        this.url = url;
    }

    /**
     * The monitor is held only while reading or changing fields, so the slow network read in
     * getMoreAds never blocks next, getFeed or getRandomAd.
     */
    private void performCheck() {
        boolean update = false;
        boolean needFeed = false;
        synchronized (this) {
            boolean auth = LicenseModel.getInstance().isAuthorized();
            // With no URL (never set, or cleared by stop) or no authorization, the pass changes
            // nothing and sends no notification.
            if (this.url == null || !auth) {
                return;
            }
            
            for (Iterator<Ad> iter = feed.getAds().iterator(); iter.hasNext();) {
                Ad ad = iter.next();
                boolean started = ad.isStarted();
                boolean expired = ad.isExpired();

                // if an ad has started and has expired, then REMOVE it from the feed
                if (started && expired) {
                    ad.stop();
                    iter.remove();
                    log.trace("REMOVE Ad - " + ad);
                    update = true;
                }
            }
            needFeed = feed.isEmpty();
        }
        if (needFeed) {
            AdFeed lFeed = getMoreAds();

            // if the newly read feed is NOT empty
            if (!lFeed.isEmpty()) {
                // REPLACE the existing feed including the backupFeed
                synchronized (this) {
                    feed = lFeed;
                    backupFeed = feed.copy(true);
                    // Resetting to 0 makes the new feed's repeat count be used up before the
                    // network is read again.
                    cycleCount = 0;
                    delay = 1000;
                    update = true;
                }
            } else {
                synchronized (this) {
                    // use the backup if it is NOT empty
                    if (backupFeed == null || backupFeed.isEmpty()) {
                        // if the backup is empty then wait a really long time
                        delay = 15 * 60 * 1000; 
                    } else {
                        // use the backup
                        feed = backupFeed.copy(true);
                        delay = 1000;
                        update = true;
                    }
                }
            }
        }

        // Listeners are notified outside the monitor and only when ads were removed or the feed
        // was replaced.
        if (update) {
            notifyUpdate();
        }
    }

    public void start() {
        worker.start();
    }

    public void stop() {
        worker.stop();
        synchronized (this) {
            this.url = null;
            this.feed = null;
            this.backupFeed = null;
        }
        log.info("Ad Feeds STOPPED!");
    }

    public void reload() {
        synchronized (this) {
            // An empty feed plus a maximal cycleCount makes the next check skip the repeat
            // countdown and read the URL.
            cycleCount = Integer.MAX_VALUE;
            feed.getAds().clear();
        }
        // The worker is woken so the reload is not held back by the current delay.
        worker.wakeup();
    }

    /**
     * Removes the head ad and wakes the worker, so that if this empties the feed, a refill happens
     * on the next pass.
     */
    public void next() {
        boolean adExists = false;
        synchronized (this) {
            adExists = !feed.getAds().isEmpty();
            if (adExists) {
                Ad ad = feed.getAds().remove(0);
                log.trace("REMOVE Ad - " + ad);
            }
        }
        if (adExists) {
            worker.wakeup();
            notifyUpdate();
        }
    }

    public Ad getRandomAd(List<Ad> excluded) {
        synchronized (this) {
            if (backupFeed.isEmpty()) {
                return null;
            }
            // The search starts at a random index and, when that ad is excluded, steps backward,
            // wrapping from 0 to the last index. For example, with size 3, a start of 0 and ad 0
            // excluded, index 2 is tried next, then 1.
            int index = new Random().nextInt(backupFeed.size());
            Ad ad = backupFeed.getAds().get(index);
            if (LangUtils.hasElements(excluded)) {
                while (excluded.contains(ad)) {
                    index--;
                    if (index < 0) {
                        index = backupFeed.size() - 1;
                    }
                    ad = backupFeed.getAds().get(index);
                }
            }
            return ad;
        }
    }

    private AdFeed getMoreAds() {
        AdFeed lFeed = new AdFeed();
        synchronized (this) {
            // A repeat returns an empty feed, so performCheck restores the backup. For example, if
            // getRepeat() is 2, the next two empty checks raise cycleCount to 1 and then 2 and
            // reuse the backup, and the third reads the URL.
            if (cycleCount < feed.getRepeat()) {
                cycleCount++;
                log.info("Repeat AdFeeds, count=" + cycleCount + ", repeat=" + feed.getRepeat());
                return lFeed;
            }
        }

        Stopwatch sw = new Stopwatch();
        InputStream in = null;
        try {
            log.debug("Start READING ad feeds...");
            URL u = new URL(url);
            in = u.openStream();
            String port = (u.getPort() > 0) ? ":" + u.getPort() : "";
            String baseUrlString = u.getProtocol() + "://" + u.getHost() + port;
            IXmlTransformer xmlTransformer = new AdFeedXmlTransformer(baseUrlString);
            XmlTool.fromXml(in, lFeed, xmlTransformer);
            log.info("Finished reading AdFeeds in " + Formatter.getDurationString(sw.getElapsed()) + ", count=" + lFeed.size() + ", repeat=" + lFeed.getRepeat());
        } catch (Throwable e) {
            if (log.isTraceEnabled()) {
                log.warn("Unable to read/parse ad feeds at " + url + " (waiting 15 minutes), " + e.getMessage(), e);
            } else {
                log.warn("Unable to read/parse ad feeds at " + url + " (waiting 15 minutes), " + e.getMessage());
            }
        } finally {
            IOUtil.close(in);
        }

        return lFeed;
    }

    public synchronized AdFeed getFeed() {
        return feed.copy(false);
    }

    /**
     * Supplies the per-pass check, the wait between passes and the exception handling to the
     * AWorker loop.
     */
    private class Worker extends AWorker {
        public Worker() {
            super("AdFeeder");
        }

        @Override
        protected void doWork() throws Exception {
            performCheck();
        }

        @Override
        protected void delay() throws InterruptedException {
            super.delay();
            // The wait uses the Worker's own monitor, not AdFeeder's, so the AdFeeder lock is free
            // while sleeping.
            synchronized (this) {
                wait(AdFeeder.this.delay);
            }
        }

        @Override
        protected boolean handleException(Throwable e) {
            AdFeeder.log.warn("Exception in AdFeeder, " + e, e);
            return true;
        }

        @Override
        public void start() {
            // The worker thread runs at the lowest thread priority.
            super.start(true, Thread.MIN_PRIORITY);
        }
    }
}
