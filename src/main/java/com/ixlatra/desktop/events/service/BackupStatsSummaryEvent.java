/*
 * Immutable event wrapping one BackupStatsSummary with its source. Nothing here builds or checks
 * the summary, so it may be null. getName derives the name from the runtime class's short name.
 */
package com.ixlatra.desktop.events.service;

import com.ixlatra.service.backup.BackupStatsSummary;
import com.renrilin.event.IEvent;
import com.renrilin.utils.LangUtils;

public class BackupStatsSummaryEvent implements IEvent {

    private final Object source;

    private final BackupStatsSummary backupStatsSummary;

    public BackupStatsSummaryEvent(Object source, BackupStatsSummary backupStatsSummary) {
        this.source = source;
        this.backupStatsSummary = backupStatsSummary;
    }

    @Override
    public String getName() {
        return LangUtils.getClassShortName(this.getClass());
    }

    @Override
    public Object getSource() {
        return source;
    }

    public BackupStatsSummary getBackupStatsSummary() {
        return backupStatsSummary;
    }

}
