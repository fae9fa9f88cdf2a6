/*
 * Holds one backup set's usage stats on top of the base source and target stats, and converts them
 * to and from two forms. The ByteBuffer form puts the base fields first and the set id last. The
 * token form is one comma-separated line of fourteen positional fields, and the string constructor
 * reads them back in exactly the order toTokens writes them, so the two must change together.
 */
package com.renrilin.backup.save;

import java.nio.ByteBuffer;

/**
 * The usage stats of one backup set on one destination.
 */
public class BackupSetStats extends ABackupUsageStats {

    private static final long serialVersionUID = 5480962434604722367L;

    /** Separates the fields of toTokens(); the sets themselves are separated by "|". */
    private static final String TOKEN_DELIM = ",";

    private Long backupSetId;

    public BackupSetStats(long sourceGuid, long targetGuid, Long backupSetId) {
        super(sourceGuid, targetGuid);
        this.backupSetId = backupSetId;
    }

    /**
     * Reads what toBytes(ByteBuffer) wrote: the base fields, then the backup set id.
     */
    public BackupSetStats(ByteBuffer buf) {
        super(buf);
        // The id is read after super(buf) has taken the base fields, matching the order toBytes
        // writes, so the buffer position lines up.
        this.backupSetId = buf.getLong();
    }

    /**
     * Parses what toTokens() wrote.
     */
    public BackupSetStats(long sourceGuid, long targetGuid, String tokens) {
        super(sourceGuid, targetGuid);
        // Fields are taken by position only: too few tokens throws ArrayIndexOutOfBoundsException,
        // and a non-numeric token throws NumberFormatException, while Boolean.parseBoolean just
        // yields false for anything other than "true" in any case.
        String[] t = tokens.trim().split(TOKEN_DELIM);
        int i = 0;
        // The id comes first because toTokens writes it first; the other thirteen values follow in
        // toTokens order.
        this.backupSetId = Long.valueOf(t[i++]);
        setNextBackupTimestamp(Long.parseLong(t[i++]));
        setLastBackupTimestamp(Long.parseLong(t[i++]));
        setLastCompletedBackupTimestamp(Long.parseLong(t[i++]));
        setScanning(Boolean.parseBoolean(t[i++]));
        setNumFilesScanned(Integer.parseInt(t[i++]));
        setNumBytesScanned(Long.parseLong(t[i++]));
        setNumRemainingFilesToBackup(Integer.parseInt(t[i++]));
        setNumRemainingSourceBytes(Long.parseLong(t[i++]));
        setNumRetries(Integer.parseInt(t[i++]));
        setFileCheck(Boolean.parseBoolean(t[i++]));
        setNumScheduledFiles(Integer.parseInt(t[i++]));
        setNumScheduledBytes(Long.parseLong(t[i++]));
        setNextScheduledTime(Long.parseLong(t[i++]));
    }

    public Long getBackupSetId() {
        return backupSetId;
    }

    @Override
    protected void toBytes(ByteBuffer dataBuffer) {
        super.toBytes(dataBuffer);
        // Appended after the base fields, so a reader must take the base layout first and then one
        // long.
        dataBuffer.putLong(backupSetId);
    }

    /**
     * Builds the id plus thirteen stats, fourteen values in all, joined by TOKEN_DELIM with no
     * trailing delimiter, e.g. "7,t1,t2,…"; adding a field here needs the matching read in the
     * string constructor at the same position.
     */
    public String toTokens() {
        StringBuilder b = new StringBuilder();
        b.append(backupSetId);
        b.append(TOKEN_DELIM).append(getNextBackupTimestamp());
        b.append(TOKEN_DELIM).append(getLastBackupTimestamp());
        b.append(TOKEN_DELIM).append(getLastCompletedBackupTimestamp());
        b.append(TOKEN_DELIM).append(isScanning());
        b.append(TOKEN_DELIM).append(getNumFilesScanned());
        b.append(TOKEN_DELIM).append(getNumBytesScanned());
        b.append(TOKEN_DELIM).append(getNumRemainingFilesToBackup());
        b.append(TOKEN_DELIM).append(getNumRemainingSourceBytes());
        b.append(TOKEN_DELIM).append(getNumRetries());
        b.append(TOKEN_DELIM).append(isFileCheck());
        b.append(TOKEN_DELIM).append(getNumScheduledFiles());
        b.append(TOKEN_DELIM).append(getNumScheduledBytes());
        b.append(TOKEN_DELIM).append(getNextScheduledTime());
        return b.toString();
    }

    @Override
    public String toString() {
        return super.toString() + ", backupSetId = " + backupSetId;
    }
}
