/*
 * Adapts one backup entity to the resource interface used by archive maintenance jobs by
 * forwarding each call to the entity or to its backup manager. Most methods branch on whether the
 * entity is a backup client: clients get cache maintenance stats, unlimited free space, retry
 * handling and validation wakeups, while every other entity is cast to BackupServer, which reports
 * its estimated free space and is marked ready or not ready under the manifest maintenance code.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupServer;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.DataKeyInfo;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.event.manifest.CorruptionDetectedEvent;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.crypto.CryptoException;

public class ArchiveMaintenanceResource implements ArchiveMaintenanceJob.IArchiveMaintenanceResource {

    /**
     * the backup entity
     */
    private final BackupEntity backupEntity;

    /**
     * <p>
     * Creates a new instance.
     * </p>
     * 
     * @param backupEntity
     */
    public ArchiveMaintenanceResource(BackupEntity backupEntity) {
        this.backupEntity = backupEntity;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceJob.IArchiveMaintenanceResource#corruptionDetected(long, int, long)
     */
    public void corruptionDetected(long timestamp, int numFilesRemoved, long numBadBlocks) {
        // Wraps the timestamp and the counts in a CorruptionDetectedEvent for this entity and
        // sends it through the entity.
        backupEntity.sendEvent(new CorruptionDetectedEvent(backupEntity, timestamp, numFilesRemoved, numBadBlocks));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceJob.IArchiveMaintenanceResource#getManifestManager()
     */
    public ManifestManager getManifestManager() {
        return backupEntity.getManifestMgr();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceJob.IArchiveMaintenanceResource#getPrivateKey(com.renrilin.backup.DataKeyInfo)
     */
    public DataKey getPrivateKey(DataKeyInfo dataKeyInfo) {
        // The key is looked up through the entity's backup manager, using both the entity and the
        // data key info.
        return backupEntity.getBackupManager().getDataKey(backupEntity, dataKeyInfo);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceJob.IArchiveMaintenanceResource#isBackupTarget()
     */
    public boolean isBackupTarget() {
        // Returns true only for client entities, which is the same test the other methods branch
        // on.
        return backupEntity.isBackupClient();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceJob.IArchiveMaintenanceResource#getArchiveMaintenanceStats()
     */
    public ArchiveMaintenanceStats getArchiveMaintenanceStats() {
        if (backupEntity.isBackupClient()) {
            // Clients keep these stats in the cache maintenance slot of their client stats, apart
            // from the archive maintenance stats used for other entities; the setter below follows
            // the same split.
            return ((BackupClient) backupEntity).getStats().getCacheMaintenanceStats();
        }
        else {
            return backupEntity.getStats().getArchiveMaintenanceStats();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceJob.IArchiveMaintenanceResource#setArchiveMaintenanceStats(com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats)
     */
    public void setArchiveMaintenanceStats(ArchiveMaintenanceStats stats) {
        if (backupEntity.isBackupClient()) {
            // Stats bound for a client are marked as cache stats before they are stored in that
            // slot.
            stats.setCache(true);
            ((BackupClient) backupEntity).setCacheMaintenanceStats(stats);
        }
        else {
            backupEntity.setArchiveMaintenanceStats(stats);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceJob.IArchiveMaintenanceResource#validationNeeded()
     */
    public void validationNeeded() {
        // Only a client whose manager is a BackupManager reacts, and any other pairing makes this
        // a no-op; the flag is set before the wakeup, so the selector already finds it when woken.
        TargetBackupManager mgr = backupEntity.getBackupManager();
        // if we are on a users desktop, we will wakeup the selector to do validation
        // within the backup manager...
        if (backupEntity.isBackupClient() && mgr instanceof BackupManager) {
            ((BackupClient) backupEntity).setValidationNeeded(true);
            ((BackupManager) mgr).wakeupSelector(WakeupCode.ValidationNeededMaintenance);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceJob.IArchiveMaintenanceResource#getEstimatedFreeSpace()
     */
    public long getEstimatedFreeSpace() {
        if (backupEntity.isBackupClient()) {
            // No restrictions
            return Long.MAX_VALUE;
        }
        else {
            // Any non-client entity is cast to BackupServer, so an entity of another type would
            // throw ClassCastException here and in the ready and not-ready methods.
            return ((BackupServer) backupEntity).getEstimatedFreeSpace();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceJob.IArchiveMaintenanceResource#setOutOfSpace(com.renrilin.backup.manifest.OutOfSpaceStats)
     */
    public boolean setOutOfSpace(OutOfSpaceStats stats) {
        // Returns whatever the entity's own setOutOfSpace reports.
        return backupEntity.setOutOfSpace(stats);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceJob.IArchiveMaintenanceResource#addForRetry(com.renrilin.backup.manifest.SecureBackupFile)
     */
    public void addForRetry(SecureBackupFile secureBackupFile) throws CryptoException {
        // Retries are recorded only for clients; for any other entity this call does nothing.
        if (backupEntity.isBackupClient()) {
            ((BackupClient) backupEntity).addForRetry(secureBackupFile);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceJob.IArchiveMaintenanceResource#backupReady()
     */
    public void backupReady() {
        if (!backupEntity.isBackupClient()) {
            BackupServer source = (BackupServer) backupEntity;
            // Passes MANIFEST_MAINTENANCE as the code to backupReady on the server; clients are
            // ignored.
            source.backupReady(BackupNotReadyCode.MANIFEST_MAINTENANCE);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceJob.IArchiveMaintenanceResource#backupNotReady()
     */
    public void backupNotReady() {
        if (!backupEntity.isBackupClient()) {
            BackupServer source = (BackupServer) backupEntity;
            // Uses the same MANIFEST_MAINTENANCE code as backupReady and, like it, ignores
            // clients.
            source.backupNotReady(BackupNotReadyCode.MANIFEST_MAINTENANCE);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Renders as ArchiveMaintenanceResource[...] with the entity's own string form inside the
        // brackets.
        StringBuilder buffer = new StringBuilder();
        buffer.append("ArchiveMaintenanceResource[");
        buffer.append(backupEntity);
        buffer.append("]");
        return buffer.toString();
    }

}
