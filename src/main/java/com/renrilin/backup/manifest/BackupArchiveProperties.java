/*
 * Keeps a backup archive's state in a key-value properties file: manifest version, backup and
 * maintenance timestamps, maintenance progress counters, the archive's directory, its size and
 * compact-report statistics. Getters read string values, mostly through the inherited utils
 * helper, and fall back to a default when a key is absent. store() writes the file after
 * refreshing the location from the file's directory, and storePeriodically() limits that to one
 * write per 30 seconds. reset() runs initDefaults() and then clear(), which persists the result.
 * Keys under the "maintenance" prefix can be listed or removed as a group.
 */
package com.renrilin.backup.manifest;

import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.PropertiesDataFile;
import com.renrilin.io.WriteLogger;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * <p>
 * Properties file with various details about a given backup archive, such as the manifest version, backup
 * timestamps, maintenance state and compact report stats.
 */
public abstract class BackupArchiveProperties extends PropertiesDataFile {

    private static final long serialVersionUID = 6623377768622758968L;

    private static final Logger log = LoggerFactory.getLogger(BackupArchiveProperties.class.getName());

    /**
     * The Maintenance names share the "maintenance" prefix so getMaintenanceProps and
     * clearAllStartingWith can treat them as a group. ReportCompact names start with
     * "report.compact." and fall outside that group.
     */
    protected interface Keys {

        String manifestVersion = "manifestVersion";
        String lastBackupTimestamp = "lastBackupTimestamp";
        String lastCompletedBackupTimestamp = "lastCompletedBackupTimestamp";
        String location = "location";
        String size = "size";

        interface ReportCompact {

            // this will never start with "maintenance!"
            String lastCompactTimestamp = "report.compact.lastCompactTimestamp";
            String numBlocks = "report.compact.numBlocks";
            String numBlocksToCompact = "report.compact.numBlocksToCompact";
            String numBlocksCompacted = "report.compact.numBlocksCompacted";
            String numBlocksFailedChecksum = "report.compact.numBlocksFailedChecksum";
            String bytesRemoved = "report.compact.bytesRemoved";
            String totalBytes = "report.compact.totalBytes";
        }

        interface Maintenance {

            // all maintenance props must have this prefix:
            String _prefix = "maintenance";

            String lastMaintenanceTimestamp = "maintenance.lastMaintenanceTimestamp";
            String lastVerifyBlocksTimestamp = "maintenance.lastVerifyBlocksTimestamp";

            String runDuration = "maintenance.runDuration";

            String startEntryNum = "maintenance.startEntryNum";
            String reduceState = "maintenance.reduceState";
            String keepBlockState = "maintenance.keepBlockState";
            String verifySourceLength = "maintenance.verifySourceLength";

            String numBadFiles = "maintenance.numBadFiles";
            String numBlocksFailedVerify = "maintenance.numBlocksFailedVerify";
            String userRequested = "maintenance.userRequested";
            String corruptionEmailSent = "maintenance.corruptionEmailSent";
            String numNotSelected = "maintenance.numNotSelected";
            String numDeleted = "maintenance.numDeleted";
            String numWithVersionsRemoved = "maintenance.numWithVersionsRemoved";
            String fmfRepairNeeded = "maintenance.fmfRepairNeeded"; // if true, the manifest needs an fmf repair
        }
    }

    /** Maintenance states for blocks and files. */
    public enum ReduceState {
        /**
         * getReduceState returns OFF for an absent or unreadable stored value, and any other state
         * makes isReducing() return true.
         */
        OFF, QUEUED, STEP_1_PRUNE_FILES, STEP_2_PRUNE_BLOCKS, STEP_3_COMPACT_FILES, STEP_4_COMPACT_BLOCKS,
        STEP_5_VERIFY_FILES;
    }

    /** The manifest version is tracked in the BackupArchiveProperties. */
    public interface ArchiveVersion {

        /**
         * Only FOUR through SEVEN pass validateManifestVersion; the lower constants are below
         * MINIMUM_MANIFEST_VERSION.
         */
        int ZERO = 0;
        int ONE = 1;
        int TWO = 2;
        int THREE = 3;
        int FOUR = 4;
        int FIVE = 5;
        int SIX = 6;
        int SEVEN = 7;

    }

    /** The current manifest version. */
    public static final int MANIFEST_VERSION = ArchiveVersion.SEVEN;

    /** Manifest versions less than this are considered invalid. */
    public static final int MINIMUM_MANIFEST_VERSION = 4;

    // transient so we do not write this to the archive properties file:
    private transient long lastStoredTs;

    /**
     * Unlike the File constructor, this one leaves location unset until store() runs; the log call
     * runs toString during construction.
     */
    public BackupArchiveProperties(Properties props) {
        super(props);
        log.info("BackupArchiveProperties CONSTRUCTED. " + this);
    }

    /**
     * The path must have a parent directory, because getParentFile() is dereferenced both here and
     * in store().
     */
    public BackupArchiveProperties(File propertiesFile) {
        super(propertiesFile, false);
        log.info("BackupArchiveProperties CONSTRUCTED. " + this);

        // keep the location in sync with the directory of the properties file:
        setLocation(this.getPath().getParentFile().getAbsolutePath());
    }

    /**
     * Unlike a map-style clear, this keeps every key and resets only the maintenance progress
     * values before persisting with store(). It leaves fmfRepairNeeded, userRequested,
     * corruptionEmailSent, runDuration, keepBlockState and all non-maintenance keys unchanged.
     */
    @Override
    public void clear() {
        this.setLastMaintenanceTimestamp(System.currentTimeMillis());
        this.setLastVerifyBlocksTimestamp(System.currentTimeMillis());
        this.setStartEntryNum(0);
        this.setReduceState(ReduceState.OFF);
        this.setVerifySourceLength(false);
        this.setNumNotSelected(0);
        this.setNumDeleted(0);
        this.setNumWithVersionsRemoved(0);
        this.setNumBadFiles(0);
        this.setNumBlocksFailedVerify(0);
        this.store();
    }

    /**
     * Calls initDefaults() to set default values, then clear(), which resets the maintenance properties and stores.
     */
    public BackupArchiveProperties reset() {
        log.info("BEFORE: Resetting BackupArchiveProperties: " + this);
        // initDefaults runs first because only clear() stores, so that single store persists both
        // sets of values. Both methods write the maintenance timestamps, and clear's later values
        // are the ones kept.
        initDefaults();
        clear();
        log.info("AFTER: Resetting BackupArchiveProperties: " + this);
        return this;
    }

    /** Set some things that are not set to a default state. */
    protected void initDefaults() {
        // Forces the current manifest version, so isMigrationNeeded() returns false after a reset.
        this.setManifestVersion(BackupArchiveProperties.MANIFEST_VERSION);
        this.setLastMaintenanceTimestamp(System.currentTimeMillis());
        this.setLastVerifyBlocksTimestamp(System.currentTimeMillis());
        this.setFmfRepairNeeded(false);
    }

    public final int getManifestVersion() {
        // A missing key reads as the current version. A stored value outside 4..7, such as 3 or 8,
        // throws DebugRuntimeException instead of being returned.
        int value = utils.getOptionalInt(Keys.manifestVersion, BackupArchiveProperties.MANIFEST_VERSION);
        validateManifestVersion(value);
        return value;
    }

    public final BackupArchiveProperties setManifestVersion(int value) {
        // Validation comes before the write, so an out-of-range version is never stored.
        validateManifestVersion(value);
        this.setProperty(Keys.manifestVersion, String.valueOf(value));
        return this;
    }

    /**
     * Accepts 4 through 7 inclusive; the message includes this object's string form.
     */
    private void validateManifestVersion(int value) {
        // Check for legal manifest version range.
        if (value < BackupArchiveProperties.MINIMUM_MANIFEST_VERSION
                || value > BackupArchiveProperties.MANIFEST_VERSION)
            throw new DebugRuntimeException("INVALID MANIFEST VERSION! manifestVersion=" + value + ", " + this);
    }

    public boolean isMigrationNeeded() {
        // True for stored versions 4, 5 and 6; a missing key reads as the current version and
        // gives false.
        int version = this.getManifestVersion();
        return version != MANIFEST_VERSION;
    }

    public final long getLastBackupTimestamp() {
        // -1 means no timestamp has been recorded.
        return utils.getTimeFromDate(Keys.lastBackupTimestamp, -1);
    }

    public final BackupArchiveProperties setLastBackupTimestamp(long value) {
        utils.setDateFromTime(Keys.lastBackupTimestamp, value);
        return this;
    }

    public final long getLastCompletedBackupTimestamp() {
        return utils.getTimeFromDate(Keys.lastCompletedBackupTimestamp, -1);
    }

    public final BackupArchiveProperties setLastCompletedBackupTimestamp(long value) {
        utils.setDateFromTime(Keys.lastCompletedBackupTimestamp, value);
        return this;
    }

    public final void initMaintenanceTimestamps() {
        // Fills in only missing timestamps and does not store, so the caller must call store() to
        // persist the result.
        long now = System.currentTimeMillis();
        if (!this.containsKey(BackupArchiveProperties.Keys.Maintenance.lastMaintenanceTimestamp)) {
            this.setLastMaintenanceTimestamp(now);
        }

        if (!this.containsKey(BackupArchiveProperties.Keys.Maintenance.lastVerifyBlocksTimestamp)) {
            // The maintenance timestamp is present by now, because it is set above if it was
            // missing. The >0 test falls back to now when the stored value is 0 or negative.
            long lastMaintenanceTimestamp = this.getLastMaintenanceTimestamp();
            this.setLastVerifyBlocksTimestamp(lastMaintenanceTimestamp > 0 ? lastMaintenanceTimestamp : now);
        }
        else {
            // An existing verify timestamp strictly inside the fixed window below is replaced with
            // the maintenance timestamp; values outside it are kept.
            long lastVerifyBlocksTimestamp = this.getLastVerifyBlocksTimestamp();
            // re-init with the existing last maint ts if the verify ts lies within this fixed time range:
            if (lastVerifyBlocksTimestamp > 1312866000000L && lastVerifyBlocksTimestamp < 1313038800000L) {
                long lastMaintenanceTimestamp = this.getLastMaintenanceTimestamp();
                this.setLastVerifyBlocksTimestamp(lastMaintenanceTimestamp > 0 ? lastMaintenanceTimestamp : now);
            }
        }
    }

    /**
     * Get all of the maintenance keys and values.
     * 
     * @return A new map with all keys that start with "maintenance".
     */
    public Map<String, String> getMaintenanceProps() {
        // Returns a snapshot, so editing the map does not change the properties. Non-String keys
        // are skipped, and the literal matches Keys.Maintenance._prefix.
        Map<String, String> props = new HashMap<String, String>();

        for (Object o : utils.keySet()) {
            if (o instanceof String) {
                String key = (String) o;
                if (key.startsWith("maintenance")) {
                    String value = this.getProperty(key);
                    props.put(key, value);
                }
            }
        }

        return props;
    }

    public final long getLastMaintenanceTimestamp() {
        // A missing value defaults to the current time, so an archive with no record reads as just
        // maintained. The verify timestamp instead defaults to -1.
        return utils.getTimeFromDate(Keys.Maintenance.lastMaintenanceTimestamp, System.currentTimeMillis());
    }

    public final BackupArchiveProperties setLastMaintenanceTimestamp(long value) {
        log.info("Setting LAST MAINT TS to " + value + ", " + this.getPath());
        utils.setDateFromTime(Keys.Maintenance.lastMaintenanceTimestamp, value);
        return this;
    }

    public final long getLastVerifyBlocksTimestamp() {
        return utils.getTimeFromDate(Keys.Maintenance.lastVerifyBlocksTimestamp, -1);
    }

    public final BackupArchiveProperties setLastVerifyBlocksTimestamp(long value) {
        log.info("Setting LAST VERIFY BLOCKS TS to " + value + ", " + this.getPath());
        utils.setDateFromTime(Keys.Maintenance.lastVerifyBlocksTimestamp, value);
        return this;
    }

    /**
     * 0 when absent.
     */
    public final long getRunDuration() {
        return utils.getOptionalLong(Keys.Maintenance.runDuration, 0);
    }

    public final BackupArchiveProperties setRunDuration(long value) {
        this.setProperty(Keys.Maintenance.runDuration, String.valueOf(value));
        return this;
    }

    /**
     * 0 when absent; clear() sets it back to 0.
     */
    public final int getStartEntryNum() {
        return utils.getOptionalInt(Keys.Maintenance.startEntryNum, 0);
    }

    public final BackupArchiveProperties setStartEntryNum(int value) {
        this.setProperty(Keys.Maintenance.startEntryNum, String.valueOf(value));
        return this;
    }

    public final boolean isReducing() {
        // Because getReduceState maps bad or missing values to OFF, a corrupt state reads as not
        // reducing.
        return this.getReduceState() != ReduceState.OFF;
    }

    public final ReduceState getReduceState() {
        // Absent values, empty values and the literal "null" give OFF without a warning. valueOf
        // is case-sensitive, so "off" is unrecognized: it logs a warning with a DebugException
        // stack trace and returns OFF.
        String value = this.getProperty(Keys.Maintenance.reduceState);
        if (LangUtils.hasValue(value) && !"null".equals(value)) {
            try {
                return ReduceState.valueOf(value);
            }
            catch (Exception e) {
                DebugException d = new DebugException("Exception getting reduce state! " + e + "; " + this, e);
                log.warn(d.getMessage(), d);
            }
        }
        return ReduceState.OFF;
    }

    public final BackupArchiveProperties setReduceState(ReduceState value) {
        // A null argument removes the key, and later reads return OFF.
        if (value != null) {
            log.info("Setting REDUCE state to " + value + ", " + this.getPath());
            this.setProperty(Keys.Maintenance.reduceState, value.name());
        }
        else {
            this.remove(Keys.Maintenance.reduceState);
        }
        return this;
    }

    public final byte getKeepBlockState() {
        // The int is narrowed to a byte before the range check; for example 130 becomes -126 and
        // is replaced by 0, while 258 becomes 2 and is accepted.
        int value = utils.getOptionalInt(Keys.Maintenance.keepBlockState, 0);
        byte state = (byte) value;
        if (state < 0 || state > 2) {
            log.warn("Invalid keep block state! value=" + value + ", state=" + state);
            state = 0;
        }
        return state;
    }

    public final BackupArchiveProperties setKeepBlockState(byte value) {
        log.info("Setting KEEP BLOCK STATE to " + value + ", " + this.getPath());
        this.setProperty(Keys.Maintenance.keepBlockState, String.valueOf(value));
        return this;
    }

    public final boolean isVerifySourceLength() {
        return utils.getOptionalBoolean(Keys.Maintenance.verifySourceLength, false);
    }

    public final BackupArchiveProperties setVerifySourceLength(boolean value) {
        this.setProperty(Keys.Maintenance.verifySourceLength, String.valueOf(value));
        return this;
    }

    /**
     * The counters from here down to numWithVersionsRemoved read 0 when absent and are reset to 0
     * by clear().
     */
    public final int getNumBadFiles() {
        return utils.getOptionalInt(Keys.Maintenance.numBadFiles, 0);
    }

    public final BackupArchiveProperties setNumBadFiles(int value) {
        this.setProperty(Keys.Maintenance.numBadFiles, String.valueOf(value));
        return this;
    }

    public final long getNumBlocksFailedVerify() {
        return utils.getOptionalLong(Keys.Maintenance.numBlocksFailedVerify, 0);
    }

    public final BackupArchiveProperties setNumBlocksFailedVerify(long value) {
        this.setProperty(Keys.Maintenance.numBlocksFailedVerify, String.valueOf(value));
        return this;
    }

    public final int getNumNotSelected() {
        return utils.getOptionalInt(Keys.Maintenance.numNotSelected, 0);
    }

    public final BackupArchiveProperties setNumNotSelected(int value) {
        this.setProperty(Keys.Maintenance.numNotSelected, String.valueOf(value));
        return this;
    }

    public final int getNumDeleted() {
        return utils.getOptionalInt(Keys.Maintenance.numDeleted, 0);
    }

    public final BackupArchiveProperties setNumDeleted(int value) {
        this.setProperty(Keys.Maintenance.numDeleted, String.valueOf(value));
        return this;
    }

    public final int getNumWithVersionsRemoved() {
        return utils.getOptionalInt(Keys.Maintenance.numWithVersionsRemoved, 0);
    }

    public final BackupArchiveProperties setNumWithVersionsRemoved(int value) {
        this.setProperty(Keys.Maintenance.numWithVersionsRemoved, String.valueOf(value));
        return this;
    }

    /**
     * In this class, neither clear() nor reset() changes userRequested or corruptionEmailSent;
     * only their setters or clearAllStartingWith with the maintenance prefix do.
     */
    public final boolean isUserRequested() {
        return utils.getOptionalBoolean(Keys.Maintenance.userRequested, false);
    }

    public final BackupArchiveProperties setUserRequested(boolean value) {
        this.setProperty(Keys.Maintenance.userRequested, String.valueOf(value));
        return this;
    }

    public final boolean isFmfRepairNeeded() {
        // reset() sets this to false through initDefaults, but clear() alone leaves it unchanged.
        return utils.getOptionalBoolean(Keys.Maintenance.fmfRepairNeeded, false);
    }

    public final BackupArchiveProperties setFmfRepairNeeded(boolean value) {
        log.info("Setting FMF REPAIR NEEDED to " + value + ", " + this.getPath());
        this.setProperty(Keys.Maintenance.fmfRepairNeeded, String.valueOf(value));
        return this;
    }

    public final boolean isCorruptionEmailSent() {
        return utils.getOptionalBoolean(Keys.Maintenance.corruptionEmailSent, false);
    }

    public final BackupArchiveProperties setCorruptionEmailSent(boolean value) {
        this.setProperty(Keys.Maintenance.corruptionEmailSent, String.valueOf(value));
        return this;
    }

    /* Compact report stats. */

    public final BackupArchiveProperties setReportCompactStats(CompactStats stats) {
        // stats must be non-null because it is dereferenced at once. The timestamp goes through
        // the same date conversion as the other timestamps, and nothing is stored here.
        utils.setDateFromTime(Keys.ReportCompact.lastCompactTimestamp, stats.getLastCompactTimestamp());
        this.setProperty(Keys.ReportCompact.numBlocks, String.valueOf(stats.getNumBlocks()));
        this.setProperty(Keys.ReportCompact.numBlocksToCompact, String.valueOf(stats.getNumBlocksToCompact()));
        this.setProperty(Keys.ReportCompact.numBlocksCompacted, String.valueOf(stats.getNumBlocksCompacted()));
        this.setProperty(Keys.ReportCompact.numBlocksFailedChecksum,
            String.valueOf(stats.getNumBlocksFailedChecksum()));
        this.setProperty(Keys.ReportCompact.bytesRemoved, String.valueOf(stats.getBytesRemoved()));
        this.setProperty(Keys.ReportCompact.totalBytes, String.valueOf(stats.getTotalBytes()));
        return this;
    }

    public final long getSize() {
        // 0 when absent.
        return utils.getOptionalLong(Keys.size, 0);
    }

    public final BackupArchiveProperties setSize(long bytes) {
        this.setProperty(Keys.size, String.valueOf(bytes));
        return this;
    }

    public final CompactStats getReportCompactStats() {
        // Every missing key reads as 0, so an archive with no compact report gives all-zero
        // figures.
        long lastCompactTs = utils.getTimeFromDate(Keys.ReportCompact.lastCompactTimestamp, 0);
        long numBlocks = utils.getOptionalLong(Keys.ReportCompact.numBlocks, 0);
        long numBlocksToCompact = utils.getOptionalLong(Keys.ReportCompact.numBlocksToCompact, 0);
        long numBlocksCompacted = utils.getOptionalLong(Keys.ReportCompact.numBlocksCompacted, 0);
        long numBlocksFailedChecksum = utils.getOptionalLong(Keys.ReportCompact.numBlocksFailedChecksum, 0);
        long bytesRemoved = utils.getOptionalLong(Keys.ReportCompact.bytesRemoved, 0);
        long totalBytes = utils.getOptionalLong(Keys.ReportCompact.totalBytes, 0);

        return new CompactStats(lastCompactTs, numBlocks, numBlocks, numBlocksToCompact, numBlocksCompacted,
            numBlocksFailedChecksum, bytesRemoved, totalBytes, 0L);
    }

    public final String getLocation() {
        // Null for an instance built from Properties until store() or setLocation runs.
        return this.getProperty(Keys.location);
    }

    public final BackupArchiveProperties setLocation(String location) {
        this.setProperty(Keys.location, location);
        return this;
    }

    /**
     * A null value is not written: the method logs a warning with a DebugException stack trace,
     * returns null and leaves any existing value for the key in place.
     */
    protected final Object setNotNullProperty(String key, String value) {
        if (value == null) {
            DebugException d = new DebugException("Null ArchiveProperties value for key=" + key + ", " + this);
            log.warn(d.getMessage(), d);
            return null;
        }
        return super.setProperty(key, value);
    }

    /** Utility method to clear all props that start with a given string. Useful for maintenance props. */
    protected final void clearAllStartingWith(String s) {
        final Set<Object> keys = utils.getProperties().keySet();
        // Works on the underlying properties map directly and removes entries through the
        // iterator, so removal during iteration does not throw ConcurrentModificationException. It
        // does not store. Passing Keys.Maintenance._prefix removes every maintenance key but no
        // report.compact key.
        for (Iterator<Object> iterator = keys.iterator(); iterator.hasNext();) {
            Object key = iterator.next();
            if (key instanceof String && ((String) key).startsWith(s)) {
                iterator.remove();
            }
        }
    }

    /** Stores only if more than 30 seconds have passed since the last store. */
    public synchronized void storePeriodically() {
        // lastStoredTs starts at 0 and is transient, so the first call after construction or
        // deserialization stores. Example: after a store at time t, a call at t+20000 is skipped
        // and a call at t+31000 stores.
        if (System.currentTimeMillis() - lastStoredTs > 30000L) {
            store();
        }
    }

    /**
     * Called by clear() and storePeriodically() as well as by outside callers.
     */
    @Override
    public void store() {
        // keep the location in sync with the directory of the properties file:
        setLocation(this.getPath().getParentFile().getAbsolutePath());

        // lastStoredTs is updated only after super.store() returns, so if the write throws, the
        // next storePeriodically call tries again.
        super.store();
        lastStoredTs = System.currentTimeMillis();
        // WriteLogger is called only when trace logging is enabled.
        if (log.isTraceEnabled()) {
            WriteLogger.log("BackupArchiveProperties: " + this.getPath());
        }
    }

    /**
     * Prints a parsed date and its millisecond value to standard output; it ignores its arguments
     * and no other member calls it.
     */
    public static void main(String[] args) throws Exception {
        Date d = Time.parseDateFromString("yyyy-MM-dd", "2011-08-11");
        System.out.println(d + ": " + d.getTime());
    }
}
