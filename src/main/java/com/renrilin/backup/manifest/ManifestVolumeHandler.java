package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupServer;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.io.FileUtility;
import com.renrilin.io.path.Path;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.Volume;
import com.renrilin.os.VolumeWatcher;

import java.io.File;
import java.util.Collection;
import java.util.List;

/**
 * Checks if the volume updates might impact the initialized state of a manifest so the manifest can be marked as not
 * initialized.
 * 
 */
public class ManifestVolumeHandler implements VolumeWatcher.IVolumeHandler {

    private static final Logger log = LoggerFactory.getLogger(ManifestVolumeHandler.class.getName());

    private final TargetBackupManager backup;

    public ManifestVolumeHandler(TargetBackupManager backup) {
        this.backup = backup;
    }

    /**
     * Try to match the path with each source's manifest path and check the manifest initialization of any source whose
     * manifest folder is on the volume.
     */
    private void checkManifests(File volume) {
        // The volume root is treated as a directory so containment works on whole path segments.
        Path rootPath = new Path(FileUtility.getSafePath(volume), true);
        List<BackupServer> sources = backup.getBackupServers();

        for (BackupServer source : sources) {
            // Need to check if they're using the manifest so we don't bother to send the event for
            // non-used sources.
            if (source.isUsingForBackup()) {
                Path manifestPath = new Path(source.getManifestMgr().getManifestPath(), true);
                // Only sources whose manifest directory lies under this volume root are checked.
                if (rootPath.contains(manifestPath)) {
                    // Just let the check initialized lock, tell us if its not initialized, and set it as
                    // not initialized.
                    // Note: New sources will have an uninitialized manifest as well, so this method will just get
                    // called
                    // a lot anyways.
                    source.checkManifestInitialization();
                }
            }
        }
    }

    @Override
    public void initialVolumes(Collection<Volume> volumes) {
        // this is for logging purposes only
        log.info("Initial volumes=" + volumes);
    }

    @Override
    public void changedVolumes(Collection<Volume> added, Collection<Volume> removed) {
        // check for the target files that were added and removed
        for (Volume volume : added) {
            log.debug("Checking sources for added volume=" + volume);
            checkManifests(volume.getRootDir());
        }

        for (Volume volume : removed) {
            log.debug("Checking sources for removed volume=" + volume);
            checkManifests(volume.getRootDir());
        }
    }

}
