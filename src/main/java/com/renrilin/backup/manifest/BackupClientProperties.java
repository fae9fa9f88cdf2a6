package com.renrilin.backup.manifest;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;

/**
 * Client-side archive properties. Timestamps are stored per backup set under keys of the form
 * "<name>_<backupSetId>".
 */
public final class BackupClientProperties extends BackupArchiveProperties {
    private static final long serialVersionUID = 3024170029057623487L;
    private static final Logger log = LoggerFactory.getLogger(BackupClientProperties.class.getName());

    public BackupClientProperties(File propertiesFile) {
        super(propertiesFile);
    }

    @Override
    public void clear() {
        // Reset the cached sync numbers before wiping all properties.
        setFmfEntryNumber(0);
        setBmfRecordNumber(0);
        super.clear();
    }

    @Override
    protected void initDefaults() {
        super.initDefaults();
        // Runs after the superclass defaults, so this value wins if the superclass also sets the
        // verify-blocks key.
        setVerifyBlocks(false);
    }


    /**
     * The timestamp to reference for the next backup.
     *
     * @param backupSetId the set to get the date for
     * @return the next BACKUP_TIMESTAMP or -1 if not set
     */
    public final long getNextBackupTimestamp(long backupSetId) {
        // -1 means no timestamp is stored for this set.
        return utils.getTimeFromDate(getNextBackupTimestampKey(backupSetId), -1L);
    }

    /**
     * Sets the next backup timestamp to use at the next backup.
     *
     * @param backupSetId the set to set the time for
     * @param value       the BACKUP_TIMESTAMP to set
     */
    public final BackupClientProperties setNextBackupTimestamp(long backupSetId, long value) {
        utils.setDateFromTime(getNextBackupTimestampKey(backupSetId), value);
        return this;
    }

    /**
     * For example, set 42 gives the key "nextBackupTimestamp_42".
     */
    private String getNextBackupTimestampKey(long backupSetId) {
        return getSetKey(Keys.nextBackupTimestamp, backupSetId);
    }

    public void clearAllNextBackupTimestamps() {
        // Removes every key starting with this name, for all sets at once. A new key name must not
        // begin with an existing name, or it would be cleared here too.
        clearAllStartingWith(Keys.nextBackupTimestamp);
    }

    /**
     * A timestamp to reference for the last backup.
     *
     * @param backupSetId the set to get the date for
     * @return the last BACKUP_TIMESTAMP or -1 if not set
     */
    public final long getLastBackupTimestamp(long backupSetId) {
        return utils.getTimeFromDate(getLastBackupTimestampKey(backupSetId), -1L);
    }

    /**
     * Sets the last backup timestamp.
     *
     * @param backupSetId the set to set the time for
     * @param value       the BACKUP_TIMESTAMP to set
     */
    public final BackupClientProperties setLastBackupTimestamp(long backupSetId, long value) {
        utils.setDateFromTime(getLastBackupTimestampKey(backupSetId), value);
        return this;
    }

    /**
     * Clear the last backup timestamp.
     */
    public final void clearLastBackupTimestamp(long backupSetId) {
        // Removes only this set's key. Other sets keep their last backup timestamps.
        this.remove(getLastBackupTimestampKey(backupSetId));
    }

    private String getLastBackupTimestampKey(long backupSetId) {
        return getSetKey("lastBackupTimestamp", backupSetId);
    }

    public void clearAllLastBackupTimestamps() {
        clearAllStartingWith("lastBackupTimestamp");
    }

    /**
     * The timestamp of the last completed backup.
     *
     * @param backupSetId the set to get the date for
     * @return the LAST_COMPLETED_BACKUP_TIMESTAMP or -1 if not set
     */
    public final long getLastCompletedBackupTimestamp(long backupSetId) {
        return utils.getTimeFromDate(getLastCompletedBackupTimestampKey(backupSetId), -1L);
    }

    /**
     * Sets the timestamp of the last completed backup.
     *
     * @param backupSetId the set to set the time for
     * @param value       the BACKUP_TIMESTAMP
     */
    public final BackupClientProperties setLastCompletedBackupTimestamp(long backupSetId, long value) {
        utils.setDateFromTime(getLastCompletedBackupTimestampKey(backupSetId), value);
        return this;
    }

    /**
     * Clear the last completed backup timestamp.
     */
    public final void clearLastCompletedBackupTimestamp(long backupSetId) {
        this.remove(getLastCompletedBackupTimestampKey(backupSetId));
    }

    private String getLastCompletedBackupTimestampKey(long backupSetId) {
        return getSetKey("lastCompletedBackupTimestamp", backupSetId);
    }

    public void clearAllLastCompletedBackupTimestamps() {
        clearAllStartingWith("lastCompletedBackupTimestamp");
    }

    public final long getResumeTimestamp(long backupSetId) {
        return utils.getTimeFromDate(getResumeTimestampKey(backupSetId), -1L);
    }

    public final BackupClientProperties setResumeTimestamp(long backupSetId, long value) {
        utils.setDateFromTime(getResumeTimestampKey(backupSetId), value);
        return this;
    }

    private String getResumeTimestampKey(long backupSetId) {
        return getSetKey(Keys.resumeTimestamp, backupSetId);
    }

    /**
     * The set id is appended after an underscore, so each set's value is a separate property, e.g.
     * "resumeTimestamp_7".
     */
    private String getSetKey(String key, long backupSetId) {
        return key + "_" + backupSetId;
    }

    public void clearAllResumeTimestamps() {
        clearAllStartingWith(Keys.resumeTimestamp);
    }

    public final long getRemoteManifestSize() {
        // 0 is returned when no manifest size has been stored.
        return utils.getOptionalLong(Keys.remoteManifestSize, 0);
    }

    public final BackupClientProperties setRemoteManifestSize(long value) {
        setProperty(Keys.remoteManifestSize, String.valueOf(value));
        return this;
    }

    /**
     * Last cached value of the blockvault file record number.
     *
     * @return the BMF_RECORD_NUMBER or 0 if unknown
     */
    public final long getBmfRecordNumber() {
        // 0 means no record number is cached, not record zero.
        return utils.getOptionalLong(Keys.SyncCache.bmfRecordNumber, 0L);
    }

    /**
     * Set the BMF_RECORD_NUMBER to be cached.
     */
    public final BackupClientProperties setBmfRecordNumber(long value) {
        log.debug("Setting bmfRecordNumber to " + value + ", " + getPath());
        setProperty(Keys.SyncCache.bmfRecordNumber, String.valueOf(value));
        return this;
    }

    /**
     * Last cached value of the plaintext manifest file entry number.
     *
     * @return the FMF_ENTRY_NUMBER or 0 if unknown
     */
    public final int getFmfEntryNumber() {
        // Stored and read as an int, unlike the long BMF record number.
        return utils.getOptionalInt(Keys.SyncCache.fmfEntryNumber, 0);
    }

    /**
     * Set the FMF_ENTRY_NUMBER to be cached.
     */
    public final BackupClientProperties setFmfEntryNumber(int value) {
        log.debug("Setting fmfEntryNumber to " + value + ", " + getPath());
        setProperty(Keys.SyncCache.fmfEntryNumber, String.valueOf(value));
        return this;
    }

    /**
     * Check to see if verify blocks needs to be remembered,
     *
     * @return {@code true} or {@code false}
     */
    public final boolean isVerifyBlocks() {
        // Absent means false. initDefaults also writes false explicitly.
        return utils.getOptionalBoolean(Keys.Maintenance.maintenanceVerifyBlocks, false);
    }

    /**
     * Set whether blocks need to be verified.
     */
    public final BackupClientProperties setVerifyBlocks(boolean value) {
        log.info("Setting MAINT VERIFY BLOCKS to " + value + ", " + getPath());
        setProperty(Keys.Maintenance.maintenanceVerifyBlocks, String.valueOf(value));
        return this;
    }

    /**
     * These strings are the property names written to the file. Renaming one leaves values already
     * stored under the old name unread.
     */
    private interface Keys {
        String nextBackupTimestamp = "nextBackupTimestamp";
        String resumeTimestamp = "resumeTimestamp";
        String remoteManifestSize = "remoteManifestSize";

        interface SyncCache {
            String bmfRecordNumber = "syncCache.bmfRecordNumber";
            String fmfEntryNumber = "syncCache.fmfEntryNumber";
        }

        interface Maintenance {
            String maintenanceVerifyBlocks = "maintenance.verifyBlocks";
        }
    }
}
