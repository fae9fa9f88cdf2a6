/*
 * Records one corruption event for a source/target archive pair: when it happened, how many files
 * were removed and how many bad blocks were found. It never expires and carries flags 2.
 */
package com.ixlatra.common.alert;

public class BackupArchiveCorruptionAlert extends AbstractAlert {

    private static final long serialVersionUID = -5061842609370288457L;

    private final long sourceGuid;
    private final long targetGuid;
    private final long timestamp;
    private final int numFilesRemoved;
    private final long numBadBlocks;

    public BackupArchiveCorruptionAlert(long sourceGuid, long targetGuid, long timestamp, int numFilesRemoved,
            long numBadBlocks) {
        super(Long.MAX_VALUE, 2);
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
        this.timestamp = timestamp;
        this.numFilesRemoved = numFilesRemoved;
        this.numBadBlocks = numBadBlocks;
    }

    /**
     * Keyed only by the pair, for example "BackupArchiveCorruptionAlert_5->9". A later event for
     * the same pair therefore has the same GUID whatever its timestamp or counts, and uses the
     * simple rather than the full class name.
     */
    @Override
    public String getGuid() {
        return BackupArchiveCorruptionAlert.class.getSimpleName() + "_" + this.sourceGuid + "->" + this.targetGuid;
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getNumFilesRemoved() {
        return numFilesRemoved;
    }

    public long getNumBadBlocks() {
        return numBadBlocks;
    }

    /**
     * Unlike the sibling alerts there is no "IAlert."-prefixed key here, and there are no
     * arguments.
     */
    public String getHistoryMessage() {
        return "";
    }

    public Object[] getHistoryMessageObjects() {
        return new Object[] {};
    }

}
