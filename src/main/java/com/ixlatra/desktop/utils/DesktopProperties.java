/*
 * Typed accessors over the desktop UI settings store, registered as a process-wide singleton when
 * constructed. Each getter reads a string by a key from DesktopProperty, falls back to a
 * DesktopPropertyDefault value or to the defaults from loadDefaults, and converts it. Each setter
 * writes the string and calls store() at once, so the change persists. List values such as the
 * window bounds and the expanded destinations are kept as single strings, joined and split by
 * LangUtils. getInstance works only after the constructor has run.
 */
package com.ixlatra.desktop.utils;

import com.ixlatra.desktop.CPDesktop;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.AppUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.PropertiesUtil;
import com.renrilin.utils.Time;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class DesktopProperties extends AppProperties {
    private static final long serialVersionUID = 1L;

    private static final Logger log = LoggerFactory.getLogger(DesktopProperties.class.getName());

    private static final String NAME = "ui";

    /**
     * Holds the last constructed instance; a second construction replaces the one that getInstance
     * returns.
     */
    private static DesktopProperties self;

    public static DesktopProperties getInstance() {
        // The assert only fires when assertions are enabled; otherwise this returns null before
        // any construction.
        assert self != null : "Unable to get DesktopProperties, instance not created yet.";
        return self;
    }

    public DesktopProperties(Properties argProps) {
        super(argProps);

        self = this;
    }

    @Override
    protected String getDefaultName() {
        return NAME;
    }

    @Override
    protected String getAppName() {
        return CPDesktop.getAppBaseName();
    }

    public String getServiceHost() {
        return getProperty(DesktopProperty.SERVICE_HOST, DesktopPropertyDefault.SERVICE_HOST);
    }

    public int getServicePort() {
        // Seeded with the default so that a bad stored value yields 4243 instead of failing; e.g.
        // servicePort=abc logs a warning and returns 4243.
        int corePort = Integer.parseInt(DesktopPropertyDefault.SERVICE_PORT);
        try {
            corePort = Integer.parseInt(getProperty(DesktopProperty.SERVICE_PORT, DesktopPropertyDefault.SERVICE_PORT));
        } catch (java.lang.NumberFormatException nfe) {
            log.warn("invalid core port specified! - " + getProperty(DesktopProperty.SERVICE_PORT) + " defaulting to " + DesktopPropertyDefault.SERVICE_PORT);
        }
        return corePort;
    }

    public long getPollerPeriod(String pollerName) {
        // Unlike getServicePort, a non-numeric value leaves the result at 0, not at the 1000 ms
        // default; the same key is read whatever pollerName is passed.
        long period = 0;
        try {
            period = Long.parseLong(getProperty(DesktopProperty.POLLER_PERIOD, DesktopPropertyDefault.POLLER_PERIOD));
        } catch (java.lang.NumberFormatException nfe) {
            log.warn("Bad pollerPeriod number format: " + getProperty(DesktopProperty.POLLER_PERIOD));
        }
        return period;
    }

    public long getConnectRetryDelay() {
        // A non-numeric value yields 0 rather than the 4000 ms default; getConnectRetryAttempts
        // below likewise yields 0 rather than 7.
        long delay = 0;
        try {
            delay = Long.parseLong(getProperty(DesktopProperty.CONNECT_RETRY_DELAY, DesktopPropertyDefault.CONNECT_RETRY_DELAY));
        } catch (java.lang.NumberFormatException nfe) {
            log.warn("Bad connectRetryDelay number format: " + getProperty(DesktopProperty.CONNECT_RETRY_DELAY));
        }
        return delay;
    }

    public long getConnectRetryAttempts() {
        long delay = 0;
        try {
            delay = Long.parseLong(getProperty(DesktopProperty.CONNECT_RETRY_ATTEMPTS, DesktopPropertyDefault.CONNECT_RETRY_ATTEMPTS));
        } catch (java.lang.NumberFormatException nfe) {
            log.warn("Bad connectRetryAttempts number format: " + getProperty(DesktopProperty.CONNECT_RETRY_ATTEMPTS));
        }
        return delay;
    }

    public boolean isLockSize() {
        String value = getProperty(DesktopProperty.LOCK_SIZE, DesktopPropertyDefault.LOCK_SIZE);
        return Boolean.valueOf(value);
    }

    public boolean isPlus() {
        // Boolean.valueOf is true only for "true" in any letter case, so a missing or misspelled
        // value reads as false.
        String value = getProperty(DesktopProperty.PLUS, Boolean.FALSE.toString());
        return Boolean.valueOf(value);
    }

    public void setPlus(boolean plus) {
        // Skips both the write and the store when the value is unchanged.
        if (isPlus() == plus) {
            return;
        }
        setProperty(DesktopProperty.PLUS, new Boolean(plus).toString());
        store();
    }

    public boolean isTextShowNames() {
        String value = getProperty(DesktopProperty.TEXT_SHOW_NAMES, Boolean.FALSE.toString());
        return Boolean.valueOf(value);
    }

    /**
     * Could return null
     */
    public Rectangle getWindowRectangle() {
        // Returns null when the size is locked, the property is blank, it has fewer than four
        // items, or any of the first four items isn't an integer; items past the fourth are
        // ignored.
        Rectangle rect = null;
        final String prop = getProperty(DesktopProperty.WINDOW);
        if (!isLockSize()) { // conditionally ignore window position
            if (LangUtils.hasValue(prop)) {
                final List list = LangUtils.toList(prop);
                if (list.size() >= 4) { // need x, y, w, h
                    try {
                        final int x = Integer.parseInt((String) list.get(0));
                        final int y = Integer.parseInt((String) list.get(1));
                        final int w = Integer.parseInt((String) list.get(2));
                        final int h = Integer.parseInt((String) list.get(3));

                        rect = new Rectangle(x, y, w, h);
                    } catch (NumberFormatException e) {
                        log.warn("Unable to read '" + DesktopProperty.WINDOW + "' property, window=" + prop + ". " + e.getMessage(), e);
                    }

                }
            }
        }
        return rect;
    }

    public void setWindowRectangle(Point position, Point size) {
        if (isLockSize())
            return;

        // The order x, y, width, height must match the indexes that getWindowRectangle reads back.
        final Collection values = Arrays.asList(new Integer[] { position.x, position.y, size.x, size.y });
        final String list = LangUtils.toString(values);
        setProperty(DesktopProperty.WINDOW, list);
        store();
    }

    public boolean isExpandedDestination(long backupSetId, long guid) {
        final String key = getExpandedDestinationsKey(backupSetId, guid);
        final Set<String> destinations = getExpandedDestinations();
        boolean expanded = destinations.contains(key);

        return expanded;
    }

    private String getExpandedDestinationsKey(long backupSetId, long guid) {
        // Builds one entry per backup set and destination pair; e.g. backupSetId 5 and guid 42
        // give "5:42".
        return "" + backupSetId + ":" + guid;
    }

    /**
     * Rebuilt from the property on every call, so callers get a fresh set they can change; blank
     * entries are dropped and duplicates collapse into one.
     */
    private Set<String> getExpandedDestinations() {
        Set<String> destinations = new HashSet<String>();
        final String prop = getProperty(DesktopProperty.EXPANDED_DESTINATIONS);
        if (LangUtils.hasValue(prop)) {
            final List<String> list = LangUtils.toList(prop);
            for (String destination : list) {
                if (LangUtils.hasValue(destination)) {
                    destinations.add(destination);
                }
            }
        }
        return destinations;
    }

    public void setExpandedDestinations(long backupSetId, long guid, boolean expanded) {
        final String key = getExpandedDestinationsKey(backupSetId, guid);
        final Set<String> destinations = getExpandedDestinations();
        if (expanded) {
            destinations.add(key);
        } else {
            destinations.remove(key);
        }
        // The whole set is rewritten and stored on each call; a HashSet gives no fixed order for
        // the saved entries.
        final String list = LangUtils.toString(destinations);
        setProperty(DesktopProperty.EXPANDED_DESTINATIONS, list);
        store();
    }

    public String getLocale() {
        return getProperty(DesktopProperty.LOCALE);
    }

    public void setLocale(String locale) {
        // A blank locale removes the key rather than storing an empty value.
        if (LangUtils.hasValue(locale)) {
            setProperty(DesktopProperty.LOCALE, locale);
        } else {
            remove(DesktopProperty.LOCALE);
        }
        store();
    }

    @Override
    protected void loadDefaults() {
        // Only these four keys get store defaults; the other getters pass their defaults inline.
        setDefault(DesktopProperty.COMPUTER_ID, DesktopPropertyDefault.COMPUTER_ID);
        setDefault(DesktopProperty.POLLER_PERIOD, DesktopPropertyDefault.POLLER_PERIOD);
        setDefault(DesktopProperty.CONNECT_RETRY_DELAY, DesktopPropertyDefault.CONNECT_RETRY_DELAY);
        setDefault(DesktopProperty.CONNECT_RETRY_ATTEMPTS, DesktopPropertyDefault.CONNECT_RETRY_ATTEMPTS);
    }

    public String getLibraryPath() {
        return getProperty("libraryPath", "lib");
    }

    /**
     * Throttles a message: the property named by suggestUpgrade holds the last time in millis.
     * Returns true if that time is less than delay ago; otherwise records now, stores, and returns
     * false. E.g. last shown 3000 ms ago with delay 5000 gives true and no write; 6000 ms ago
     * gives false and resets the time. A null delay or no recorded time always gives false and
     * records now.
     */
    public boolean recentDisplay(String suggestUpgrade, Long delay) {
        boolean recent = false;
        final PropertiesUtil props = new PropertiesUtil(this);
        final Long lastTimeInMillis = props.getOptionalLong(suggestUpgrade);
        if (lastTimeInMillis != null && delay != null) {
            final long duration = Time.getNowInMillis() - lastTimeInMillis;
            recent = duration < delay;
        }
        if (!recent) {
            setProperty(suggestUpgrade, new Long(Time.getNowInMillis()).toString());
            store();
        }
        return recent;
    }

    public void setLogin(Properties props) {
        // Properties without elements clear the saved login instead of being stored.
        if (LangUtils.hasElements(props)) {
            setProperty(DesktopProperty.LOGIN, AppUtil.toString(props));
        } else {
            remove(DesktopProperty.LOGIN);
        }
        store();
    }

    public PropertiesUtil getLogin() {
        final String value = getProperty(DesktopProperty.LOGIN);
        return new PropertiesUtil(AppUtil.fromString(value));
    }

    public void setTreeBatchSize(Integer batchSize) {
        if (batchSize != null) {
            setProperty(DesktopProperty.TREE_BATCH_SIZE, String.valueOf(batchSize));
        } else {
            remove(DesktopProperty.TREE_BATCH_SIZE);
        }
        store();
    }

    public int getTreeBatchSize() {
        // Unlike the numeric getters above, a non-numeric value is not caught here, so
        // NumberFormatException reaches the caller.
        final String value = getProperty(DesktopProperty.TREE_BATCH_SIZE, DesktopPropertyDefault.TREE_BATCH_SIZE);
        return Integer.parseInt(value);
    }
}
