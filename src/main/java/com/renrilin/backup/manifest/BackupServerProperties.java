/*
 * Reads and writes an archive's properties on the destination as string entries. Getters pass a
 * default (0 or false) for absent keys or return null, and setters store String.valueOf and return
 * this for chaining. Source identity is copied in as a whole through
 * setFromBackupSourceIdentityProperties and read back as one BackupSourceIdentityProperties.
 * Interrupted compaction stats sit under one shared key prefix, so they can be saved, read back to
 * resume, and wiped together. toString masks the user password.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.SecureDataKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.crypto.MD5Value;
import com.renrilin.utils.ByteArray;

import java.io.File;
import java.util.Properties;

/**
 * The properties of an archive on its destination (the server side of a backup): who the source is,
 * the checksum of its data key, scan counts and the maintenance state.
 */
public final class BackupServerProperties extends BackupArchiveProperties implements IBackupServerProperties {

    private static final long serialVersionUID = -2703524549581618913L;

    /**
     * Property key names. The nested interfaces group keys by dotted prefix, and every
     * RunningCompact key must start with _prefix, because clearRunningCompactStats removes keys by
     * that prefix alone.
     */
    private interface Keys {
        String guid = "guid";
        String targetGuid = "targetGuid";
        String username = "username";
        String email = "email";
        String orgName = "orgName";
        String orgId = "orgId";
        String parentOrgId = "parentOrgId";
        String userPassword = "userPassword";
        String securityKeyType = "securityKeyType";
        String dataKeyChecksum = "dataKeyChecksum";
        String secureDataKey = "secureDataKey";
        String replaceManifest = "replaceManifest";
        String backupPathsLastModifiedSum = "backupPathsLastModifiedSum";
        String allottedCapacity = "allottedCapacity";
        String numFilesScanned = "numFilesScanned";
        String numBytesScanned = "numBytesScanned";
        String numRemainingFiles = "numRemainingFiles";
        String numRemainingBytes = "numRemainingBytes";

        interface Maintenance {
            String required = "maintenance.required";
            String verifyRestore = "maintenance.verifyRestore";
        }

        interface RunningCompact {
            String _prefix = "maintenance.compact.";
            String lastCompactTimestamp = "maintenance.compact.lastCompactTimestamp";
            String numBlocks = "maintenance.compact.numBlocks";
            String numBlocksCompleted = "maintenance.compact.numBlocksCompleted";
            String numBlocksToCompact = "maintenance.compact.numBlocksToCompact";
            String numBlocksCompacted = "maintenance.compact.numBlocksCompacted";
            String numBlocksFailedChecksum = "maintenance.compact.numBlocksFailedChecksum";
            String bytesRemoved = "maintenance.compact.bytesRemoved";
            String totalBytes = "maintenance.compact.totalBytes";
            String currentInitialBlockNumber = "maintenance.compact.currentInitialBlockNumber";
        }
    }

    public BackupServerProperties(Properties props) {
        super(props);
    }

    public BackupServerProperties(File propertiesFile) {
        super(propertiesFile);
    }

    /* Source identity. */

    public final long getGuid() {
        // An absent guid reads as 0, which is also what an identity that was never synced reports.
        return utils.getOptionalLong(Keys.guid, 0L);
    }

    public final BackupServerProperties setGuid(long guid) {
        setProperty(Keys.guid, String.valueOf(guid));
        return this;
    }

    public final SecurityKeyType getSecurityKeyType() {
        String value = getProperty(Keys.securityKeyType);
        // An absent key gives null. valueOf throws IllegalArgumentException when the stored name
        // matches no SecurityKeyType constant.
        return value != null ? SecurityKeyType.valueOf(value) : null;
    }

    public final MD5Value getDataKeyChecksum() {
        String value = getProperty(Keys.dataKeyChecksum);
        // The checksum is stored as hex, the form setFromBackupSourceIdentityProperties writes
        // with asHex, and it is parsed back here.
        return value != null ? new MD5Value(ByteArray.fromHex(value)) : null;
    }

    public final SecureDataKey getSecureDataKey() {
        String value = getProperty(Keys.secureDataKey);
        // Stored in SecureDataKey's property form (toProperty) and parsed back with fromProperty.
        // It is null when absent.
        return value != null ? SecureDataKey.fromProperty(value) : null;
    }

    /**
     * Takes over what the source says about itself (sent on sync, after its data key was checked).
     */
    public final BackupServerProperties setFromBackupSourceIdentityProperties(BackupSourceIdentityProperties p) {
        // setOptional deletes the key when a value is null, so a field the source no longer sends
        // does not linger from an earlier sync.
        setOptional(Keys.username, p.getUsername());
        setOptional(Keys.email, p.getEmail());
        setOptional(Keys.orgName, p.getOrgName());
        // The org ids are written on every call, with no null check, unlike the text fields above.
        setProperty(Keys.orgId, String.valueOf(p.getOrgId()));
        setProperty(Keys.parentOrgId, String.valueOf(p.getParentOrgId()));
        setOptional(Keys.userPassword, p.getUserPassword());
        // Stored through setGuid, so it lands under the same key getGuid reads.
        setGuid(p.getSourceGuid());
        setProperty(Keys.targetGuid, String.valueOf(p.getTargetGuid()));
        // Each value is stored as the exact inverse of its getter's parsing: the enum by name, the
        // checksum as hex, and the key in its property form.
        setOptional(Keys.securityKeyType, p.getSecurityKeyType() != null ? p.getSecurityKeyType().name() : null);
        setOptional(Keys.dataKeyChecksum, p.getDataKeyChecksum() != null ? p.getDataKeyChecksum().asHex() : null);
        setOptional(Keys.secureDataKey, p.getSecureDataKey() != null ? p.getSecureDataKey().toProperty() : null);
        return this;
    }

    public final BackupSourceIdentityProperties getBackupSourceIdentityProperties() {
        // Rebuilds the identity from the stored keys. Missing numbers read as 0 and missing
        // strings or objects as null, so a file that was never synced gives zeros and nulls. The
        // argument order must match the BackupSourceIdentityProperties constructor.
        return new BackupSourceIdentityProperties(getProperty(Keys.username), getProperty(Keys.email), getProperty(Keys.orgName),
            utils.getOptionalInt(Keys.orgId, 0), utils.getOptionalInt(Keys.parentOrgId, 0), getProperty(Keys.userPassword),
            getGuid(), utils.getOptionalLong(Keys.targetGuid, 0L), getSecurityKeyType(), getDataKeyChecksum(), getSecureDataKey());
    }

    /**
     * A null value removes the key instead of storing the text "null", so getters later see the
     * key as absent and fall back to their defaults.
     */
    private void setOptional(String key, String value) {
        if (value != null) {
            setProperty(key, value);
        } else {
            remove(key);
        }
    }

    /* Archive state. */

    public final boolean isReplaceManifest() {
        // Absent reads as false.
        return utils.getOptionalBoolean(Keys.replaceManifest, false);
    }

    public final BackupServerProperties setReplaceManifest(boolean value) {
        setProperty(Keys.replaceManifest, String.valueOf(value));
        return this;
    }

    public final long getBackupPathsLastModifiedSum() {
        // Absent reads as 0.
        return utils.getOptionalLong(Keys.backupPathsLastModifiedSum, 0L);
    }

    public final BackupServerProperties setBackupPathsLastModifiedSum(long value) {
        setProperty(Keys.backupPathsLastModifiedSum, String.valueOf(value));
        return this;
    }

    public final BackupServerProperties setAllottedCapacity(long value) {
        setProperty(Keys.allottedCapacity, String.valueOf(value));
        return this;
    }

    public final int getNumFilesScanned() {
        // Scan and remaining counts read as 0 when absent; files are ints and bytes are longs.
        return utils.getOptionalInt(Keys.numFilesScanned, 0);
    }

    public final BackupServerProperties setNumFilesScanned(int value) {
        setProperty(Keys.numFilesScanned, String.valueOf(value));
        return this;
    }

    public final long getNumBytesScanned() {
        return utils.getOptionalLong(Keys.numBytesScanned, 0L);
    }

    public final BackupServerProperties setNumBytesScanned(long value) {
        setProperty(Keys.numBytesScanned, String.valueOf(value));
        return this;
    }

    public final int getNumRemainingFiles() {
        return utils.getOptionalInt(Keys.numRemainingFiles, 0);
    }

    public final BackupServerProperties setNumRemainingFiles(int value) {
        setProperty(Keys.numRemainingFiles, String.valueOf(value));
        return this;
    }

    public final long getNumRemainingBytes() {
        return utils.getOptionalLong(Keys.numRemainingBytes, 0L);
    }

    public final BackupServerProperties setNumRemainingBytes(long value) {
        setProperty(Keys.numRemainingBytes, String.valueOf(value));
        return this;
    }

    /* Maintenance. */

    public final boolean isMaintenanceRequired() {
        // Both maintenance flags read false when their key is absent.
        return utils.getOptionalBoolean(Keys.Maintenance.required, false);
    }

    public final BackupServerProperties setMaintenanceRequired(boolean value) {
        setProperty(Keys.Maintenance.required, String.valueOf(value));
        return this;
    }

    public final boolean isVerifyRestore() {
        return utils.getOptionalBoolean(Keys.Maintenance.verifyRestore, false);
    }

    public final BackupServerProperties setVerifyRestore(boolean value) {
        setProperty(Keys.Maintenance.verifyRestore, String.valueOf(value));
        return this;
    }

    /**
     * The stats of a compaction that was interrupted, so it resumes; zeros when none runs.
     */
    public final CompactStats getRunningCompactStats() {
        // Every absent key reads as 0, so after clearRunningCompactStats this returns all-zero
        // stats, the "none running" case. The argument order must match the CompactStats
        // constructor.
        return new CompactStats(utils.getOptionalLong(Keys.RunningCompact.lastCompactTimestamp, 0L),
            utils.getOptionalLong(Keys.RunningCompact.numBlocks, 0L), utils.getOptionalLong(Keys.RunningCompact.numBlocksCompleted, 0L),
            utils.getOptionalLong(Keys.RunningCompact.numBlocksToCompact, 0L),
            utils.getOptionalLong(Keys.RunningCompact.numBlocksCompacted, 0L),
            utils.getOptionalLong(Keys.RunningCompact.numBlocksFailedChecksum, 0L),
            utils.getOptionalLong(Keys.RunningCompact.bytesRemoved, 0L), utils.getOptionalLong(Keys.RunningCompact.totalBytes, 0L),
            utils.getOptionalLong(Keys.RunningCompact.currentInitialBlockNumber, 0L));
    }

    /**
     * Writes all nine fields, so a later getRunningCompactStats returns exactly these values and
     * any earlier saved run is overwritten.
     */
    public final BackupServerProperties setRunningCompactStats(CompactStats stats) {
        setProperty(Keys.RunningCompact.lastCompactTimestamp, String.valueOf(stats.getLastCompactTimestamp()));
        setProperty(Keys.RunningCompact.numBlocks, String.valueOf(stats.getNumBlocks()));
        setProperty(Keys.RunningCompact.numBlocksCompleted, String.valueOf(stats.getNumBlocksCompleted()));
        setProperty(Keys.RunningCompact.numBlocksToCompact, String.valueOf(stats.getNumBlocksToCompact()));
        setProperty(Keys.RunningCompact.numBlocksCompacted, String.valueOf(stats.getNumBlocksCompacted()));
        setProperty(Keys.RunningCompact.numBlocksFailedChecksum, String.valueOf(stats.getNumBlocksFailedChecksum()));
        setProperty(Keys.RunningCompact.bytesRemoved, String.valueOf(stats.getBytesRemoved()));
        setProperty(Keys.RunningCompact.totalBytes, String.valueOf(stats.getTotalBytes()));
        setProperty(Keys.RunningCompact.currentInitialBlockNumber, String.valueOf(stats.getCurrentInitialBlockNumber()));
        return this;
    }

    public final BackupServerProperties clearRunningCompactStats() {
        // Removes every key beginning with the RunningCompact prefix, so all nine compaction
        // entries go at once.
        clearAllStartingWith(Keys.RunningCompact._prefix);
        return this;
    }

    /** The user's password is masked. */
    @Override
    public synchronized String toString() {
        String password = getProperty(Keys.userPassword);
        String text = super.toString();
        // Masks the password by replacing the exact text userPassword=value in the parent's string
        // with asterisks. When no password is set, the text is returned unchanged.
        return password != null ? text.replace(Keys.userPassword + "=" + password, Keys.userPassword + "=********") : text;
    }
}
