/*
 * Wraps one restore job, its source and target computers and, once available, live RestoreStats,
 * and notifies observers whenever the job or stats are replaced. Progress values come from the
 * stats while a restore is running and from the job otherwise. Ordering, hashing, equality and
 * text all delegate to the wrapped job.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.desktop.utils.FileUtils;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.io.path.Path;
import com.renrilin.utils.MathUtils;

import java.util.Collection;

public class RestoreJobModel extends Model implements Comparable<RestoreJobModel> {

    private final ComputerModel source;
    private final ComputerModel target;

    /**
     * Replaced through setJob; never null after construction when assertions hold.
     */
    private RestoreJob job;
    /**
     * Null until setStats is called; the status checks treat null stats as not restoring, not
     * stopped and not selected.
     */
    private RestoreStats stats;

    public RestoreJobModel(RestoreJob job, ComputerModel source, ComputerModel target) {
        assert target != null;
        assert source != null;
        assert job != null;
        this.target = target;
        this.source = source;
        this.job = job;
    }

    public long getId() {
        return job.getRestoreId();
    }

    public void setJob(RestoreJob job) {
        assert job != null;
        this.job = job;
        notifyUpdate();
    }

    public long getTargetId() {
        return job.getTargetId();
    }

    public long getSourceId() {
        return job.getSourceId();
    }

    public ComputerModel getTarget() {
        return target;
    }

    public ComputerModel getSource() {
        return source;
    }

    public String getRestorePath() {
        return job.getRestorePath();
    }

    public boolean isOverwrite() {
        return job.isOverwrite();
    }

    public boolean isLocalRestore() {
        return job.isLocalRestore();
    }

    public boolean isValidate() {
        return job.isValidate();
    }

    /**
     * Self-restore depends only on the source computer being this machine.
     */
    public boolean isRestoringSelf() {		// is job for restoring to self?  (local?)
        final ComputerModel src = getSource();
        return src.isSelf();
    }

    public int getNumFilesToRestore() {
        return job.getNumFilesToRestore();
    }

    public long getNumBytesToRestore() {
        return job.getNumBytesToRestore();
    }

    public int getNumFilesRestored() {
        // Live stats are used only while isRestoring is true; a finished or stopped run falls back
        // to the job's count.
        return stats != null && isRestoring() ? stats.getNumFilesRestored() : job.getNumFilesRestored();
    }

    public long getNumBytesRestored() {
        return stats != null && isRestoring() ? stats.getNumBytesRestored() : job.getNumBytesRestored();
    }

    public boolean isCompleted() {
        // Completion reported by either the job or the live stats is enough.
        return (job != null && job.isCompleted()) || (stats != null && stats.isCompleted());
    }

    public Long getCompletedTimeInMillis() {
        // The job's time wins; stats are consulted only when the job has none.
        Long completedTime = job.getCompletedTimeInMillis();
        if (completedTime == null && stats != null) {
            completedTime = stats.getCompletedTimeInMillis();
        }
        return completedTime;
    }

    public boolean isIncludeDeleted() {
        return job.isIncludeDeleted();
    }

    public RestoreStats getStats() {
        return stats;
    }

    public void setStats(RestoreStats stats) {
        this.stats = stats;
        notifyUpdate();
    }

    public double getCompletionRatio() {
        // Example: 50 of 200 bytes restored gives 0.25; the ratio is clamped to the range 0 to 1,
        // and a completed job reports 1.0 whatever the byte counts say.
        if (isCompleted()) return 1.0;
        else {
            double ratio = MathUtils.getRatio(getNumBytesRestored(), getNumBytesToRestore());
            ratio = Math.max(ratio, 0);
            ratio = Math.min(ratio, 1);
            return ratio;
        }
    }

    public boolean isSelectedForRestore() {
        return stats != null ? stats.isSelectedForRestore() : false;
    }

    public boolean isCanceled() {
        return job != null ? job.isCanceled() : false;
    }

    public boolean isRestoring() {
        return stats != null ? stats.isRestoring() : false;
    }

    public boolean isStopped() {
        return stats != null ? stats.isStopped() : false;
    }

    public int getProblemCount() {
        int problems = 0;
        // isRestoring is only true when stats exist, so stats is non-null in this branch.
        if (this.isRestoring()) {
            problems = stats.getProblemCount();
        } else {
            problems = job.getProblemCount();
        }
        return problems;
    }

    @Override
    public int compareTo(RestoreJobModel o) {
        return job.compareTo(o.job);
    }

    @Override
    public int hashCode() {
        return job.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Comparing with another model compares the wrapped jobs; any other object is passed to
        // the job's own equals.
        if (obj instanceof RestoreJobModel) return job.equals(((RestoreJobModel) obj).job);
        return job.equals(obj);
    }

    @Override
    public String toString() {
        return job.toString();
    }

    public String getFileListString() {
        // Builds a comma-separated list of abbreviated top-level path names, such as "a, b, c",
        // with the separator added before every name except the first.
        final Collection<Path> paths = job.getAllTopLevelPaths();
        final StringBuilder buf = new StringBuilder();
        boolean first = true;
        for (Path path : paths) {
            if (!first) {
                first = false;
                buf.append(", ");
            }
            first = false;
            String name = FileUtils.getAbbreviatedPath(path.getName());
            // For a restore from this machine each name is passed through
            // SystemModel.transformMacRoot.
            if (isRestoringSelf()) {
                name = SystemModel.transformMacRoot(name);
            }
            buf.append(name);
        }
        return buf.toString();
    }

}
