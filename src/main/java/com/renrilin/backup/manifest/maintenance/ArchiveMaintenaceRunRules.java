/*
 * Decides whether an archive's maintenance should run now and, if so, builds the job. shouldRun
 * first applies the due check, which only system requests not marked required are subject to. It
 * then refuses while the archive is backing up, and only after both checks creates the job.
 * Reduction is enabled when both path sets and a retention policy exist, and block verification
 * when its own interval has passed. Not being due and being busy are raised as two distinct
 * checked exceptions so callers can tell them apart.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.BackupServer;
import com.renrilin.backup.DataKeyInfo;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.backup.manifest.ServerManifestManager;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.io.Control;
import com.renrilin.io.path.SecurePathSet;

import java.io.IOException;
import java.util.Collection;

/**
 * Decides whether an archive is maintained now, and builds the job: a user requested job runs at
 * once, a system one only when the maintenance interval has passed; none runs while the archive
 * backs up. Blocks are verified too once the verify interval has passed.
 */
public class ArchiveMaintenaceRunRules {

    /** Not due yet. */
    public static final class ArchiveMaintenanceSkippedException extends Exception {
        private static final long serialVersionUID = -8130694779416102433L;

        private final long lastMaintenanceTimestamp;

        public ArchiveMaintenanceSkippedException(long lastMaintenanceTimestamp) {
            super("Maintenance not due, last=" + lastMaintenanceTimestamp);
            this.lastMaintenanceTimestamp = lastMaintenanceTimestamp;
        }

        public long getLastMaintenanceTimestamp() {
            return lastMaintenanceTimestamp;
        }
    }

    /** Can't run now; tried again after the maintenance interval. */
    public static final class ArchiveMaintenanceRejectedException extends Exception {
        private static final long serialVersionUID = 3917240052370717716L;

        public ArchiveMaintenanceRejectedException(String message) {
            super(message);
        }
    }

    /**
     * The due check comes before the backing-up check, so an archive that isn't due is reported as
     * skipped even while it is backing up.
     */
    public static ArchiveMaintenanceJob shouldRun(BackupServer source, boolean userQueue, Control control, DataKeyInfo dataKeyInfo)
            throws ArchiveMaintenanceSkippedException, ArchiveMaintenanceRejectedException, IOException {
        ServerManifestManager mgr = source.getManifestMgr();
        BackupServerProperties props = mgr.getServerProperties();
        BackupConfig config = source.getBackupManager().getConfig();
        long now = System.currentTimeMillis();

        if (!userQueue && !props.isMaintenanceRequired()) {
            long last = props.getLastMaintenanceTimestamp();
            // The interval is compared with a millisecond difference. Example: an interval of 24
            // hours and a last run 10 hours ago throws a skip carrying that last timestamp.
            if (now - last < config.maintenanceInterval.getValue()) {
                throw new ArchiveMaintenanceSkippedException(last);
            }
        }
        if (source.isBackingUp()) {
            throw new ArchiveMaintenanceRejectedException("Archive is backing up. " + source);
        }

        ArchiveMaintenanceJob job = new ArchiveMaintenanceJob(new ArchiveMaintenanceResource(source), control);
        job.setDataKeyInfo(dataKeyInfo);
        Collection<SecurePathSet> pathSets = mgr.getSecurePathSets();
        RetentionPolicy retentionPolicy = mgr.getRemoteRetentionPolicy();
        // Reduction needs both; if either is null, the job runs without it.
        if (pathSets != null && retentionPolicy != null) {
            job.enableReduce(retentionPolicy, pathSets);
        }
        // Independent of the due check: even a user-requested run verifies blocks only once the
        // verify interval has passed since the last verification.
        if (now - props.getLastVerifyBlocksTimestamp() >= config.verifyBlocksInterval.getValue()) {
            job.setVerifyBlocks(true);
        }
        return job;
    }
}
