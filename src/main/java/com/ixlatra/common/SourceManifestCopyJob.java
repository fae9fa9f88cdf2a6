/*
 * A copy job that records the guids of a source and a target peer, a retention option for old
 * archives, and copies of the source and destination manifest properties. The constructors all
 * chain into the four-argument one, which passes the id to CopyJob. The destination is read from
 * the job's first copy task, so it is null until a task exists. toString builds a one-line summary
 * from the id, guids, first task, state flags, duration and byte progress.
 */
package com.ixlatra.common;

import com.renrilin.backup.manifest.IBackupServerProperties;
import com.renrilin.io.CopyJob;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.Time;
import com.renrilin.utils.UniqueId;

import java.text.MessageFormat;
import java.util.Properties;

public class SourceManifestCopyJob extends CopyJob {

    private static final long serialVersionUID = -1331517170044349677L;

    private final long sourceGuid;
    private final long targetGuid;
    private final Option oldArchiveRetention;
    /**
     * Both sets are final and created once: the setters refill them in place, and the getters
     * return these same objects, so a caller's edits change the job's own properties.
     */
    private final Properties sourceManifestProperties = new Properties();
    private final Properties destinationManifestProperties = new Properties();

    public SourceManifestCopyJob(long sourceGuid, long targetGuid) {
        // With no id or option given, a new id comes from UniqueId and the option is
        // CONFLICT_ERROR.
        this(UniqueId.generateId(), sourceGuid, targetGuid, Option.CONFLICT_ERROR);
    }

    public SourceManifestCopyJob(long id, long sourceGuid, long targetGuid) {
        this(id, sourceGuid, targetGuid, Option.CONFLICT_ERROR);
    }

    public SourceManifestCopyJob(long sourceGuid, long targetGuid, Option oldArchiveRetention) {
        this(UniqueId.generateId(), sourceGuid, targetGuid, oldArchiveRetention);
    }

    public SourceManifestCopyJob(long id, long sourceGuid, long targetGuid, Option oldArchiveRetention) {
        super(id);
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
        this.oldArchiveRetention = oldArchiveRetention;
    }

    public long getSourceGuid() {
        return this.sourceGuid;
    }

    public long getTargetGuid() {
        return this.targetGuid;
    }

    public String getDestination() {
        // Guards the get(0) below on an empty task list. Only the first task's destination is
        // reported, even when there are several tasks.
        if (getTasks().isEmpty()) {
            return null;
        }
        CopyTask task = getTasks().get(0);
        return task.getDestination();
    }

    public Option getOldArchiveRetention() {
        return this.oldArchiveRetention;
    }

    public void setSourceManifestProperties(IBackupServerProperties another) {
        if (null == another) {
            return;
        }
        // Replaces rather than merges. A null argument returns early and keeps the current
        // contents. Any non-String key fails the cast with ClassCastException.
        this.sourceManifestProperties.clear();
        for (Object element : another.keySet()) {
            String key = (String) element;
            String value = another.getProperty(key);
            this.sourceManifestProperties.setProperty(key, value);
        }
    }

    public Properties getSourceManifestProperties() {
        return this.sourceManifestProperties;
    }

    public Properties getDestinationManifestProperties() {
        return this.destinationManifestProperties;
    }

    public void setDestinationManifestProperties(Properties another) {
        if (null == another) {
            return;
        }
        this.destinationManifestProperties.clear();
        // Only keys in the argument's own table are copied, not its defaults. A key whose value is
        // not a String gives null from getProperty, and setProperty then throws
        // NullPointerException.
        for (Object element : another.keySet()) {
            String key = (String) element;
            String value = another.getProperty(key);
            this.destinationManifestProperties.setProperty(key, value);
        }
    }

    @SuppressWarnings("nls")
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // With id 5 and guids 1 and 2 this starts as "SourceManifestCopyJob@<hash>[ , id=5,
        // sourceGuid=1, targetGuid=2".
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append(", id=").append(getId());
        buffer.append(", sourceGuid=").append(sourceGuid);
        buffer.append(", targetGuid=").append(targetGuid);

        if (getFirstTask() != null) {
            buffer.append(", task=").append(getFirstTask().toString());
        }

        // Each flag is tested on its own, so several can appear together.
        if (isRunning()) {
            buffer.append(", RUNNING");
        }
        if (isDone()) {
            buffer.append(", DONE");
        }
        if (isCanceled()) {
            buffer.append(", CANCELED");
        }
        if (isPaused()) {
            buffer.append(", PAUSED");
        }
        // A duration of zero or less is left out.
        if (getDurationInMillis() > 0) {
            buffer.append(", dur=").append(Time.getLoggingElapsedTimeShortString(this.getDurationInMillis()));
        }
        if (getTotalNumBytes() > 0) {
            // Completion is judged by bytes: with 3 of 10 files done and bytes unequal, it shows
            // "3 (size) of 10 (size)", and once the byte counts match, only the totals.
            if (getTotalNumBytes() != getCompletedNumBytes()) {
                buffer.append(MessageFormat.format(", {0} ({1}) of {2} ({3})", getCompletedNumFiles(), Formatter.getFileSizeString(getCompletedNumBytes()), getTotalNumFiles(), Formatter.getFileSizeString(getTotalNumBytes())));
            } else {
                buffer.append(MessageFormat.format(", {0} ({1})", getTotalNumFiles(), Formatter.getFileSizeString(getTotalNumBytes())));
            }
        }
        buffer.append(" ]");

        return buffer.toString();
    }
}
