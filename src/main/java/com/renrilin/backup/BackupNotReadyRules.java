package com.renrilin.backup;

import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;

/**
 * Determines whether a server is ready to backup or restore.
 */
public class BackupNotReadyRules {
  private final static Logger log = LoggerFactory.getLogger(BackupNotReadyRules.class.getName());

  public final static BackupNotReadyCode getBackupNotReadyCode(BackupServer source) {
    BackupNotReadyCode notReadyCode = null;

    // backup is automatically ready for non-backup clients
    if (source.isUsingForBackup()) {
      // if there's no manifest, then we might need to migrate.
      if (!source.getManifestMgr().isInitialized()) {
        boolean migrationNeeded = isManifestMigrationNeeded(source);

        if (migrationNeeded) {
          log.info(source.msg("backupReady(): MANIFEST_MIGRATION_NEEDED"));
          notReadyCode = BackupNotReadyCode.MANIFEST_MIGRATION_NEEDED;
        }
      }
    }
    
    
    if (notReadyCode == null && source.isUsingForBackup()) {
      // server is locked down
      if (source.getBackupManager().isLockedDown(source.getSourceId())) {
        log.info(source.msg("backupReady(): Server is locked down - LICENSE_LIMIT_REACHED"));
        notReadyCode = BackupNotReadyCode.LICENSE_LIMIT_REACHED;
      }
      // server is blocked
      else if (source.getBackupManager().isBlocked(source.getSourceId())) {
        log.warn(source.msg("backupReady(): Server is blocked - LICENSE_LIMIT_REACHED"));
        notReadyCode = BackupNotReadyCode.LICENSE_LIMIT_REACHED;
      }
      // try to initialize the manifest
      else if (!source.getManifestMgr().initialize()) {
        log.warn(source.msg("backupReady(): Failed to initialize manifest - MANIFEST_NOT_INITIALIZED"));
        notReadyCode = BackupNotReadyCode.MANIFEST_NOT_INITIALIZED;
      }
      // if the server is marked as maintenance required
      else if (isMaintenanceRequired(source)) {
        log.info(source.msg("backupReady(): Maintence required - MANIFEST_MAINTENANCE"));
        notReadyCode = BackupNotReadyCode.MANIFEST_MAINTENANCE;
      }
      // if the server is on a blacklisted network
      else if (source.isBlacklisted()) {
        log.warn(source.msg("backupReady(): Network is blocked - NETWORK_BLOCKED"));
        notReadyCode = BackupNotReadyCode.NETWORK_BLOCKED;
      }
      // if the mountpoint (or drive) is full
      else if (!source.getBackupManager().hasMountPointCapacity(source.getSourceId())) {
        log.warn(source.msg("backupReady(): MountPoint capacity reached - NOT_AVAILABLE"));
        notReadyCode = BackupNotReadyCode.NOT_AVAILABLE;
      }
    }

    // allow org settings to disable a server if none of the other rules disabled it
    if (notReadyCode == null) {
      // is manifest being moved
      if (source.getBackupManager().isBeingMoved(source)) {
        notReadyCode = BackupNotReadyCode.MANIFEST_MOVED;
      }
      // if we are not a child, then we can look to see if the org allows us to backup
      else if (!source.isChild()) {
        BackupNotReadyCode disabledCode = source.getBackupManager().getBackupNotReadyCode();

        if (disabledCode != null) {
          notReadyCode = disabledCode;
        }
      }
    }

    return notReadyCode;
  }

  private static boolean isManifestMigrationNeeded(BackupServer source) {
    boolean migrationNeeded = false;

    try {
      BackupArchiveProperties props = source.getManifestMgr().getProperties();
      if (props.isMigrationNeeded()) {
        migrationNeeded = true;
      }
    }
    catch (IOException ioe) {
      // smother exception; treated as no migration needed
    }
    
    return migrationNeeded;
  }

  private static boolean isMaintenanceRequired(BackupServer source) {
    boolean maintRequired = false;

    try {
      BackupServerProperties props = source.getManifestMgr().getServerProperties();
      if (props.isMaintenanceRequired()) {
        maintRequired = true;
      }
    }
    catch (IOException ioe) {
      // smother exception; treated as no maintenance required
    }
    
    return maintRequired;
  }

  public static boolean isOkForRestore(BackupNotReadyCode notReadyCode, boolean restoreServer, boolean thisComputer) {
    if (notReadyCode == null) {
      return true;
    } else if (notReadyCode == BackupNotReadyCode.INVALID_BLOCK_NUMBER) {
      // we can restore even if our blocknum is invalid
      return true;
    } else if (notReadyCode == BackupNotReadyCode.MANIFEST_NOT_INITIALIZED && restoreServer) {
      // we can restore if the manifest is not initialized and it's a server
      return true;
    } else if (notReadyCode == BackupNotReadyCode.LICENSE_LIMIT_REACHED && !thisComputer) {
      // we can restore a server that is license limit reached
      return true;
    } else {
      // we cannot restore for any other reason
      return false;
    }
  }
}
