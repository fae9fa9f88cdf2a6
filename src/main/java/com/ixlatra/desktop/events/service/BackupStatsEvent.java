/*
 * Immutable event that reports one BackupStats object together with two numeric ids, a source id
 * and a target id. The name comes from the runtime class's short name.
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.backup.save.BackupStats;
import com.renrilin.event.IEvent;
import com.renrilin.utils.LangUtils;

public class BackupStatsEvent implements IEvent {

    private final Object source;
    private final long sourceId;
    private final long targetId;

    private final BackupStats backupStats;

    /**
     * The constructor takes targetId before sourceId, the reverse of the field order and of the
     * getters below, so callers must pass the target id first.
     */
    public BackupStatsEvent(Object source, long targetId, long sourceId, BackupStats backupStats) {
        this.source = source;
        this.targetId = targetId;
        this.sourceId = sourceId;
        this.backupStats = backupStats;
    }

    @Override
    public String getName() {
        return LangUtils.getClassShortName(this.getClass());
    }

    @Override
    public Object getSource() {
        return source;
    }

    public long getTargetId() {
        return targetId;
    }

    public long getSourceId() {
        return sourceId;
    }

    public BackupStats getBackupStats() {
        return backupStats;
    }
}
