/*
 * Holds one advertisement: its decoded image frames, optional text, target URL and display
 * duration. A start timestamp turns it into a timer. start records the time once, isExpired
 * compares start plus duration against now, and stop resets the timer so the ad can run again.
 */
package com.ixlatra.desktop.ads;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.Time;

import org.eclipse.swt.graphics.ImageData;

public class Ad {
    public static final Logger log = LoggerFactory.getLogger(Ad.class.getName());

    private final ImageData[] image;
    private final String text;
    private final String url;
    private final long duration;
    /**
     * Zero means not started; a positive value is the start time in milliseconds.
     */
    private long startTime = 0;

    public Ad(ImageData[] image, String text, String url, long duration) {
        this.image = image;
        this.text = text;
        this.duration = duration;
        this.url = url;
    }

    public boolean isExpired() {
        if (startTime > 0) {
            // wiggle point
            final long now = Time.getNowInMillis() + 1000;
            final long expire = startTime + duration;
            final boolean expired = expire < now;
            return expired;
        }
        return false;
    }

    public long getExpireTime() {
        return startTime + duration;
    }

    public ImageData[] getImageData() {
        return image;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    public void click() {
        Ad.log.info("AD CLICKED / " + url);
    }

    public void start() {
        // Repeated calls keep the first start time until stop resets it.
        if (startTime == 0) {
            startTime = Time.getNowInMillis();
        }
    }

    public boolean isStarted() {
        return startTime > 0;
    }

    public void stop() {
        startTime = 0;
    }

    public long getStartTime() {
        return startTime;
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName()).append("[ ");
        buffer.append(url);
        buffer.append(", duration=").append(Formatter.getDurationString(duration));
        buffer.append(" ]");

        return buffer.toString();
    }
}
