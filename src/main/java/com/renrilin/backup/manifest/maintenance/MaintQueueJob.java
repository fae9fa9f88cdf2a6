/*
 * Holds one maintenance queue entry, identified only by its source and target guid pair. Equality
 * and the hash use just those two values, so the mutable stats, completed time, requested date and
 * key info can change without altering identity. A target may appear with many sources, but a
 * given source/target pair counts as one item.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.DataKeyInfo;
import com.renrilin.utils.LangUtils;

import java.util.Date;

/**
 * This class is intended to be used a unique identifier for a MaintQueue item. This uniquely identifies items by their
 * sourceGuid,targetGuid pair. This means that only one item per source and target pair can be queued, but a target can
 * be associated with many source guids.
 */
public final class MaintQueueJob {
    protected final long sourceGuid;
    protected final long targetGuid;
    private DataKeyInfo dataKeyInfo;
    private ArchiveMaintenanceStats stats;
    private long completedTime;
    private Date userRequestedDate;

    public MaintQueueJob(final long sourceGuid, final long targetGuid) {
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    public ArchiveMaintenanceStats getStats() {
        return stats;
    }

    public void setStats(final ArchiveMaintenanceStats stats) {
        this.stats = stats;
    }

    public long getCompletedTime() {
        return completedTime;
    }

    public void setCompletedTime(final long completedTime) {
        this.completedTime = completedTime;
    }

    public Date getUserRequestedDate() {
        return userRequestedDate;
    }

    public void setUserRequestedDate(final Date userRequestedDate) {
        this.userRequestedDate = userRequestedDate;
    }

    public DataKeyInfo getDataKeyInfo() {
        return dataKeyInfo;
    }

    public void setDataKeyInfo(final DataKeyInfo dataKeyInfo) {
        this.dataKeyInfo = dataKeyInfo;
    }

    @Override
    public boolean equals(final Object obj) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(obj instanceof MaintQueueJob)) {
            return false;
        }
        final boolean equals =
                (this.sourceGuid == ((MaintQueueJob)obj).sourceGuid && this.targetGuid == ((MaintQueueJob)obj).targetGuid);
        return equals;
    }

    @Override
    public int hashCode() {
        // Each long is folded to an int by xoring its high and low halves; the source part is
        // multiplied by 31 and the target part added. With sourceGuid 1 and targetGuid 2 this
        // gives 1 * 31 + 2 = 33.
        return (int) (this.sourceGuid ^ (this.sourceGuid >>> 32)) * 31 + (int) (this.targetGuid ^ (this.targetGuid >>> 32));
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        // The hash in the output is the guid-based hashCode, not an identity hash, so equal jobs
        // print the same value.
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append("sourceGuid=").append(sourceGuid);
        buffer.append(", targetGuid=").append(targetGuid);
        buffer.append("]");
        return buffer.toString();
    }
}
