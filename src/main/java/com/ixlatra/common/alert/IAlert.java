package com.ixlatra.common.alert;

import java.io.Serializable;

/**
 * An alert the service keeps in its AlertModel and shows in the UI and the history log. Flags are
 * a bit mask (1: show on the desktop, 2: see AlertModel).
 */
public interface IAlert extends Serializable {

    /** Alerts with the same guid replace each other. */
    public String getGuid();

    public long getExpiration();

    public boolean isExpired();

    public boolean isFlags(int flags);

    public boolean isAnyFlags(int flags);

    /** Text key of the history line. */
    public String getHistoryMessage();

    public Object[] getHistoryMessageObjects();

    public Object[] getHistoryMessageObjects(String appName);
}
