package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupId;

/**
 * This is simply a way to collate all necessary configuration that's needed to construct a single BackupServer (target
 * side) or a single BackupClient (source side).  This brings all the logic for creating the various
 * components of the manifest down to the Manifest level.
 * 
 */
public class ManifestConfiguration {

    /**
     * Set once by the constructors and read by whatever builds the manager.
     */
    private final Class<? extends ManifestManager> manifestManagerClass;
    /**
     * The only mutable path field; updatePaths replaces it.
     */
    private String manifestPath;
    private final BackupId backupId;
    /**
     * isBackupTarget and softDelete are fixed at construction.
     */
    private final boolean isBackupTarget, softDelete;
    /**
     * Defaults to false until setUsingForBackup is called.
     */
    private boolean usingForBackup;
    private final long blockArchiveDataFileSize;
    /** Required by TBM not controlled by the configuration. */
    private ManifestManager.IManifestManagerHandler handler;

    /** Cache load factor. */
    private float weakCacheLoadFactor, strongCacheLoadFactor;

    /** Maximum number of items in a strong reference cache. */
    private int strongCacheMaxSize;

    /** Load factor for verification blocks. */
    private float verifyBlocksLoadFactor;

    /**
     * Both sides of a backup setup this manifest configuration for validation across the connection.
     */
    public ManifestConfiguration(String manifestPath, long sourceId, long targetId, boolean isBackupTarget,
        boolean softDelete, long blockArchiveDataFileSize) {
        // A backup target selects ClientManifestManager, and any other side selects
        // ServerManifestManager.
        this(isBackupTarget ? ClientManifestManager.class : ServerManifestManager.class, manifestPath, sourceId,
            targetId, isBackupTarget, softDelete, blockArchiveDataFileSize);
    }

    /**
     * This is a helper constructor for BackupClient's to create an appropriate manifest configuration.
     */
    public ManifestConfiguration(Class<? extends ManifestManager> manifestManagerClass, String manifestPath,
        long sourceId, long targetId, boolean isBackupTarget, boolean softDelete, long blockArchiveDataFileSize) {
        this.manifestManagerClass = manifestManagerClass;
        this.manifestPath = manifestPath;
        // getSourceId and getTargetId read these back as the source and target guids.
        this.backupId = new BackupId(sourceId, targetId);
        this.isBackupTarget = isBackupTarget;
        this.softDelete = softDelete;
        this.blockArchiveDataFileSize = blockArchiveDataFileSize;
    }

    public Class<? extends ManifestManager> getManifestManagerClass() {
        return manifestManagerClass;
    }

    public String getManifestPath() {
        return manifestPath;
    }

    public BackupId getBackupId() {
        return backupId;
    }

    public long getSourceId() {
        return backupId.getSourceGuid();
    }

    public long getTargetId() {
        return backupId.getTargetGuid();
    }

    public boolean isBackupTarget() {
        return isBackupTarget;
    }

    public boolean isSoftDelete() {
        return softDelete;
    }

    /**
     * Changes only manifestPath. The manager class and backupId stay as built.
     */
    public void updatePaths(String manifestPath) {
        this.manifestPath = manifestPath;
    }

    public boolean isUsingForBackup() {
        return usingForBackup;
    }

    public void setUsingForBackup(boolean usingForBackup) {
        this.usingForBackup = usingForBackup;
    }

    public long getBlockArchiveDataFileSize() {
        return blockArchiveDataFileSize;
    }

    /**
     * Stays null unless setHandler is called; no constructor sets it.
     */
    public ManifestManager.IManifestManagerHandler getHandler() {
        return handler;
    }

    public void setHandler(ManifestManager.IManifestManagerHandler handler) {
        this.handler = handler;
    }

    /**
     * The weak and strong load factors, strongCacheMaxSize and verifyBlocksLoadFactor all stay 0
     * until their setters run.
     */
    public float getWeakCacheLoadFactor() {
        return weakCacheLoadFactor;
    }

    public void setWeakCacheLoadFactor(float weakCacheLoadFactor) {
        this.weakCacheLoadFactor = weakCacheLoadFactor;
    }

    public float getStrongCacheLoadFactor() {
        return strongCacheLoadFactor;
    }

    public void setStrongCacheLoadFactor(float strongCacheLoadFactor) {
        this.strongCacheLoadFactor = strongCacheLoadFactor;
    }

    public int getStrongCacheMaxSize() {
        return strongCacheMaxSize;
    }

    public void setStrongCacheMaxSize(int strongCacheMaxSize) {
        this.strongCacheMaxSize = strongCacheMaxSize;
    }

    public float getVerifyBlocksLoadFactor() {
        return verifyBlocksLoadFactor;
    }

    public void setVerifyBlocksLoadFactor(float verifyBlocksLoadFactor) {
        this.verifyBlocksLoadFactor = verifyBlocksLoadFactor;
    }

    /**
     * Includes every field except handler.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ManifestConfiguration[");
        b.append(backupId);
        b.append(", manifestManagerClass = ").append(manifestManagerClass);
        b.append(", manifestPath = ").append(manifestPath);
        b.append(", isBackupTarget = ").append(isBackupTarget);
        b.append(", softDelete = ").append(softDelete);
        b.append(", usingForBackup = ").append(usingForBackup);
        b.append(", blockArchiveDataFileSize = ").append(blockArchiveDataFileSize);
        b.append(", weakCacheLoadFactor = ").append(weakCacheLoadFactor);
        b.append(", strongCacheLoadFactor = ").append(strongCacheLoadFactor);
        b.append(", strongCacheMaxSize = ").append(strongCacheMaxSize);
        b.append(", verifyBlocksLoadFactor = ").append(verifyBlocksLoadFactor);
        b.append("]");
        return b.toString();
    }

}
