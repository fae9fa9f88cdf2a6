/*
 * Holds alerts keyed by guid in an LRICache created with capacity 100. Two flags record whether a
 * new alert, and a new desktop alert, arrived since they were last cleared. add stores an alert
 * unless a live one with the same guid exists, sets the flags and writes its history message
 * through HistoryLogger. cleanup drops expired alerts and update alerts that are no longer ahead
 * of the running version, and list runs it before copying. The flags reset when remove, cleanup or
 * removeType empties the cache, and cleanup also clears the desktop flag when no remaining alert
 * has flag 1.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.alert.UpdateAvailableAlert;
import com.ixlatra.service.CPText;
import com.ixlatra.service.history.HistoryLogger;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LRICache;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AlertModel extends Model implements Serializable
{
    private static final long serialVersionUID = -7065600987568480434L;

    private static final Logger log = LoggerFactory.getLogger(AlertModel.class.getName());

    private final LRICache<String, IAlert> alerts;

    private boolean newAlert;

    private boolean newDesktopAlert;

    public AlertModel()
    {
        alerts = new LRICache<String, IAlert>(100);
        newAlert = false;
        newDesktopAlert = false;
    }

    public void clear()
    {
        alerts.clear();
        newAlert = false;
        newDesktopAlert = false;
    }

    public List<IAlert> list()
    {
        cleanup();
        List<IAlert> list = new ArrayList<IAlert>();
        // Copies into a new list, so callers can change the result without touching the cache.
        final Iterator i = alerts.values().iterator();
        while (i.hasNext()) {
            final IAlert a = (IAlert) i.next();
            list.add(a);
        }

        return list;
    }

    public IAlert get(String guid)
    {
        return alerts.get(guid);
    }

    public boolean add(IAlert alert)
    {
        final IAlert a = get(alert.getGuid());
        // A live duplicate is rejected and logs no history; an expired one with the same guid is
        // replaced below.
        if (a != null && !a.isExpired()) {
            return false; // already exists
        }

        alerts.put(alert.getGuid(), alert);
        newAlert = true;
        // flag 1 marks a desktop alert
        newDesktopAlert |= alert.isFlags(1);
        if (LangUtils.hasValue(alert.getHistoryMessage())) {
            final String appName = CPText.getAppName();
            final Object[] objectArray = alert.getHistoryMessageObjects();
            List<Object> objectList = new ArrayList<Object>();
            // The app name is passed as parameter {0}, the alert's own objects follow.
            objectList.add(appName);
            // For example, objects {"D:", 3} become {appName, "D:", 3}, so the message text refers
            // to them as {1} and {2}.
            for (Object o : objectArray) {
                objectList.add(o);
            }
            // flag 2 logs the history entry as a warning
            if (alert.isFlags(2)) {
                HistoryLogger.warning(alert.getHistoryMessage(), objectList.toArray());
            } else {
                HistoryLogger.info(alert.getHistoryMessage(), objectList.toArray());
            }
        }

        return true;
    }

    public boolean addReplace(IAlert alert)
    {
        // Removing first lets a live alert with the same guid be replaced. Emptying clears the
        // flags, and add then sets them again; the result is true if either step changed the
        // cache.
        boolean changed = remove(alert.getGuid());
        changed |= add(alert);

        return changed;
    }

    public boolean remove(String guid)
    {
        final IAlert oldAlert = alerts.remove(guid);
        if (alerts.isEmpty()) {
            clearNewAlert();
        }

        return (oldAlert != null);
    }

    public boolean cleanup()
    {
        boolean removed = false;
        boolean desktopAlertExists = false;
        // Iteration and removal share the lock on the cache so that removals through the iterator
        // happen under it.
        synchronized (alerts) {
            Iterator iter = alerts.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                IAlert alert = alerts.get(key);
                if (isCleanupAlert(alert)) {
                    iter.remove();
                    removed = true;
                } else {
                    desktopAlertExists |= alert.isAnyFlags(1);
                }
            }
            if (alerts.isEmpty()) {
                clearNewAlert();
            }
        }
        // Done after the loop so the desktop flag drops whenever no surviving alert has flag 1,
        // even while newAlert stays set.
        if (!desktopAlertExists) {
            newDesktopAlert = false;
        }
        return removed;
    }

    private boolean isCleanupAlert(IAlert alert)
    {
        if (alert.isExpired()) {
            return true;
        } else if (alert instanceof UpdateAvailableAlert) {
            UpdateAvailableAlert uaa = (UpdateAvailableAlert) alert;
            // An update alert whose available version is not greater than CPVersion.getVersion()
            // is removed, since nothing newer is on offer.
            if (uaa.getAvailableVersion() <= CPVersion.getVersion()) {
                return true;
            }
        }
        return false;
    }

    public void clearNewAlert()
    {
        newAlert = false;
        newDesktopAlert = false;
    }

    public boolean isNewAlert()
    {
        return newAlert;
    }

    public boolean isNewDesktopAlert()
    {
        return newDesktopAlert;
    }

    /**
     * Removes every alert that is an instance of type or a subclass of it. Unlike cleanup, it
     * changes newDesktopAlert only when the cache ends up empty.
     */
    public boolean removeType(Class<?> type)
    {
        boolean removed = false;
        synchronized (alerts) {
            Iterator iter = alerts.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                IAlert alert = alerts.get(key);
                if (type.isInstance(alert)) {
                    iter.remove();
                    removed = true;
                }
            }
            if (alerts.isEmpty()) {
                clearNewAlert();
            }
        }

        return removed;
    }

    /**
     * Goes through list(), so logging also runs cleanup and can remove alerts.
     */
    public void log()
    {
        try {
            log.info("AlertModel.newAlert=" + newAlert);
            log.info("AlertModel.newDesktopAlert=" + newDesktopAlert);
            for (IAlert a : list()) {
                log.info("AlertModel.alert=" + a);
            }
        } catch (Throwable e) {
            log.warn(e.toString(), e);
        }
    }

    @Override
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("AlertModel[ ");
        buffer.append(alerts);
        buffer.append(" ]");
        return buffer.toString();
    }

}
