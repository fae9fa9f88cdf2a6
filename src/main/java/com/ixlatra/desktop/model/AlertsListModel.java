/*
 * Holds the current alerts, each wrapped in an AlertModel, and exposes them through a static
 * instance. Every read and write of the list synchronizes on the list itself, so readers see
 * either the old content or the new content. updateMessages replaces the whole content from a raw
 * collection, and getMessagesClone gives callers a copy they can iterate without the lock. clear
 * notifies observers, while updateMessages and removeMessage only log.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.alert.IAlert;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class AlertsListModel extends Model {

    private static final Logger log = LoggerFactory.getLogger(AlertsListModel.class.getName());

    private final ArrayList<AlertModel> alerts;
    /**
     * Set by the most recent constructor call; AppModel's constructor creates one, and that is the
     * instance getInstance returns.
     */
    private static AlertsListModel self;

    public AlertsListModel() {
        this.alerts = new ArrayList<>();
        AlertsListModel.self = this;
    }

    //
    //	INSTANCE ACCESS
    //

    public static AlertsListModel getInstance() {
        // The assert fires only when assertions are enabled; otherwise getInstance returns null
        // before any construction.
        assert (self != null) : "Unable to get AlertsListModel, instance not created yet.";
        return self;
    }

    public void clear() {
        synchronized (alerts) {
            this.alerts.clear();
        }
        // Observers are notified only after the lock is released, so their callbacks do not run
        // while it is held.
        notifyUpdate();
    }

    // CONTENT ACCESS

    @SuppressWarnings("unchecked")
    public void updateMessages(Collection alertList) {
        synchronized (alerts) {
            alerts.clear();
            for (@SuppressWarnings("rawtypes")
            Iterator iter = alertList.iterator(); iter.hasNext();) {
                // Every element must be an IAlert. Null elements are skipped, so a collection of
                // three with one null yields two entries.
                IAlert alert = (IAlert) iter.next(); // de-serialized message
                if (alert != null) {
                    alerts.add(new AlertModel(alert));
                }
            }
        }

        log();
    }

    public boolean isAlert(String guid) {
        synchronized (alerts) {
            for (Iterator i = alerts.iterator(); i.hasNext();) {
                AlertModel am = (AlertModel) i.next();
                // A linear scan that returns on the first guid match, so any later alert with the
                // same guid is never seen.
                if ((am.getAlert() != null) && (am.getAlert().getGuid().equals(guid))) {
                    return true;
                }
            }
            return false;
        }
    }

    public void removeMessage(int messageIndex) {
        synchronized (alerts) {
            // remove(int) throws IndexOutOfBoundsException for an index outside 0 to size-1, and
            // no observers are notified.
            alerts.remove(messageIndex);
        }
        log();
    }

    public List getMessagesClone() {
        synchronized (alerts) {
            // The copy is shallow: the AlertModel objects are shared with the live list.
            return (List) alerts.clone();
        }
    }

    /*
     * getAlert(guid)
     *
     * @param guid guid of alert to locate
     * 
     * @return null if not found
     */
    public AlertModel getAlert(String guid) {
        synchronized (alerts) {
            for (Iterator i = alerts.iterator(); i.hasNext();) {
                AlertModel am = (AlertModel) i.next();
                if ((am.getAlert() != null) && (am.getAlert().getGuid().equals(guid))) {
                    return am;
                }
            }
            return null;
        }
    }

    // LOG

    public void log() {
        String cls = this.getClass().getSimpleName();
        synchronized (alerts) {
            // Logs the count and then one line per alert, all under the lock, so the output
            // reflects a single snapshot.
            log.info(cls + ".alerts=" + alerts.size());
            for (AlertModel a : alerts) {
                log.info("  " + a);
            }
        }
    }

}
