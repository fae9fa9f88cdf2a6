/*
 * Immutable event wrapping one RestoreStats object with its source, both fixed in the constructor.
 * getName returns the short name of the runtime class.
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.event.IEvent;
import com.renrilin.utils.LangUtils;

public class RestoreStatsEvent implements IEvent {

    private final Object source;
    private final RestoreStats restoreStats;

    public RestoreStatsEvent(Object source, RestoreStats restoreStats) {
        this.source = source;
        this.restoreStats = restoreStats;
    }

    @Override
    public String getName() {
        return LangUtils.getClassShortName(this.getClass());
    }

    @Override
    public Object getSource() {
        return source;
    }

    public RestoreStats getRestoreStats() {
        return restoreStats;
    }
}
