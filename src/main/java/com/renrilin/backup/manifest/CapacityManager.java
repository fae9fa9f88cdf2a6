package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupServer;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.save.BackupServerStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.DiskSpace;

import java.io.File;
import java.io.IOException;

/**
 * Manual Capacity Management
 * <p>
 * This class provides the manual capacity management control for the BackupServer source and manifest.
 * <p>
 * The basic methods to implement this include:
 * <p>
 * <pre>
 * CapacityManager manager = new CapacityManager(source, false);
 * ...
 * manager.setAllottedCapacity(allotted, true);  // Set the quota <i>including</i> all related manifests.
 * ...
 * if (!manager.hasSpace()) {
 *    // Notify or setup source to backup locally...
 * }
 * </pre>
 * <p>
 */
public class CapacityManager {

    private static final Logger log = LoggerFactory.getLogger(CapacityManager.class.getName());

    /**
     * A reduction is enqueued at most once per 24 hours.
     */
    private final static long ENQUEUE_DELAY = 86400000L; // 1000 * 60 * 60 * 24 (1 day)

    private final BackupServer source;
    private boolean hostedDestination;
    /**
     * -1 means no quota. On a hosted destination, 0 routes checks to the hosted path.
     */
    private long allotted = -1;
    private boolean allottedForAllRelated = true;
    private long lastReset;
    private long usage = -1;
    private long lastEnqueued;

    public CapacityManager(BackupServer source, boolean hostedDestination) {
        this.source = source;
        // If this is a hosted destination, set allotted to '0' by default.
        this.hostedDestination = hostedDestination;
        if (hostedDestination)
            allotted = 0;
    }

    /**
     * On non-hosted destinations, anything other than -1 that is below 1 GB is raised to 1 GB,
     * including 0 and negatives. Example: 500,000,000 becomes 1,000,000,000. Capacity is rechecked
     * only when the amount changes; changing allRelated alone does not reset.
     */
    public void setAllottedCapacity(long newAllotted, boolean allRelated) {

        if (!hostedDestination) {
            // Forcing minimum of 1GB
            if (newAllotted != -1L && newAllotted < 1000000000L)
                newAllotted = 1000000000L;
        }

        long old = allotted;
        allotted = newAllotted;
        allottedForAllRelated = allRelated;
        if (newAllotted != old)
            checkCapacity(true);
    }

    /**
     * A simple method to check if there is available space on the back-end using the capacity manager as well as the file system.
     */
    public boolean hasSpace() {
        // A null result means there is space.
        return checkCapacity(false) == null;
    }

    /**
     * The most conservative call to 'checkCapacity' will look for any events that <i>may</i> indicate we are out of space.  Call
     * 'checkCapacity()' in places where you are 'rethinking' the situation and may indicate that what may have happened in the past, will
     * not necessarily stay in place.
     */
    public void checkCapacity() {
        checkCapacity(true);
    }

    /**
     * The method that does all the work to find out and indicate whether there is space or not.  If 'reset' is true it tells the guts of
     * this method to 'reset' the current values, FREE_SPACE_LIMIT and ALLOTTED CAPACITY values, by looking again as the file system and
     * the manifest.
     */
    public OutOfSpaceStats checkCapacity(boolean reset) {
        // If this isn't a hosted destination, or allotted capacity is > 0, just do the client check
        final boolean checkHosted = hostedDestination && allotted == 0;
        if (checkHosted) {
            return checkHostedCapacity(reset);
        }
        else {
            return checkClientCapacity(reset);
        }
    }

    /**
     * reset is ignored. This returns whatever out-of-space object the stats hold, which may be
     * null.
     */
    private OutOfSpaceStats checkHostedCapacity(boolean reset) {
        // NOTE: Hosted capacity is handled by BM => we passively just set the reference to the OOS object
        assert hostedDestination;
        BackupStats stats = source.getStats();
        return stats.getOutOfSpace();
    }

    private OutOfSpaceStats checkClientCapacity(boolean reset) {
        final BackupServerStats stats = source.getStats();
        final long now = System.currentTimeMillis();
        // Usage and disk space are refreshed on reset or when the last refresh is over 5 minutes
        // old.
        if (reset || now - lastReset > 5 * 60 * 1000) {
            // All this stuff shouldn't need to be constantly reset, because all code that detects a problem
            // should do the reset before realizing there is a problem.  But at least every 5 minutes
            // we do this through the normal check process, just to make sure things are even moderately consistent.
            lastReset = now;
            setCurrentUsage();
            setSpace(stats);
        }
        // If we are still out of space while compacting blocks, report insufficient compact space
        if (stats.isOutOfSpace()) {
            ArchiveMaintenanceStats archiveMaintenanceStats = source.getStats().getArchiveMaintenanceStats();
            if (archiveMaintenanceStats != null &&
                    archiveMaintenanceStats.getReduceState() == BackupArchiveProperties.ReduceState.STEP_4_COMPACT_BLOCKS) {
                return new OutOfSpaceStats(OutOfSpaceStats.OutOfSpaceReason.INSUFFICIENT_COMPACT_SPACE);
            }
        }

        OutOfSpaceStats oos = null;
        try {
            // An existing out-of-space state is sticky until a reset check.
            if (stats.isOutOfSpace() && !reset) { // Just return out of space if true
                oos = stats.getOutOfSpace();
                source.setOutOfSpace(oos);
                log.info(msg("Already out of space, skipping..."));
            }
            else {
                long estFreeSpace = stats.getEstimatedFreeSpace();
                long minFreeSpace = stats.getMinimumFreeSpace();

                // This is the main mechanism of determining the FREE_SPACE_LIMIT REACHED
                if (estFreeSpace > -1 && estFreeSpace < minFreeSpace) {
                    // Lets look again before we announce and set the oos status flag
                    setSpace(stats);
                    // Grab the stats again...
                    estFreeSpace = stats.getEstimatedFreeSpace();
                    if (estFreeSpace > -1 && estFreeSpace < minFreeSpace) {
                        log.warn(msg("Estimated free space is less than the minimum allowed...indicating full! - estFreeSpace="
                            + estFreeSpace + ", minFreeSpace=" + minFreeSpace));
                        oos = new OutOfSpaceStats(OutOfSpaceStats.OutOfSpaceReason.FREE_SPACE_LIMIT_REACHED);
                        enqueueForReduction(oos.getReason());
                    }
                }
                // Runs only with a positive quota and a known usage. Bytes sent in the current
                // session are added. Example: usage 9.7 GB + 0.2 GB sent = 9.9 GB against 10 GB,
                // which is within 2%, so a reduction is considered but no out-of-space is set.
                if (oos == null && allotted > 0 && usage > -1) {
                    // This method looks at the usage and the allotted amount to determine if we are OUT OF SPACE
                    long bytesUsed = usage + (stats.isBackingUp() ? stats.getSessionActualBytesSent() : 0);
                    if (bytesUsed >= allotted) {
                        log.warn(msg("Allotted capacity reached...indicating full! - bytesUsed=" + bytesUsed + ", allotted=" + allotted));
                        oos = new OutOfSpaceStats(OutOfSpaceStats.OutOfSpaceReason.ALLOTTED_CAPACITY_REACHED);
                        oos.setAllotted(allotted);
                        reduceIfNecessary(bytesUsed);
                    }
                    else if (bytesUsed >= .98 * allotted) { // Within 2% 
                        reduceIfNecessary(bytesUsed);
                        // NOTE: We intentionally do NOT set the outOfSpace object on the BackupStats as we have not truly reached
                        // the 'limit', even though within a close proximity.
                    }
                }
                // Whatever else, if oos is null -> don't worry about it
                source.setOutOfSpace(oos);
            }
        }
        catch (IOException e) {
            // An IOException before setOutOfSpace leaves the source's state unchanged.
            log.warn(msg("Exception checking capacity" + e), e);
        }
        // return null if there is still space.
        return oos;
    }

    public long getEstimatedFreeSpace() {
        final BackupServerStats stats = source.getStats();
        setSpace(stats);
        return stats.getEstimatedFreeSpace();
    }

    private void setSpace(BackupServerStats stats) {
        // If this is a hosted destination, do not "setSpace."
        if (hostedDestination) {
            return;
        }

        try {
            DiskSpace ds = DiskSpace.getDiskSpace(new File(source.getManifestMgr().getManifestPath()));
            stats.setEstimatedFreeSpace(ds.getFreeSpace());
            long minFreeSpace = -1;
            long totalSpace = ds.getTotalSpace();
            if (totalSpace > -1)
                minFreeSpace = Math.min((long) (totalSpace * .01), 1000000000L);
            stats.setMinimumFreeSpace(minFreeSpace);
        }
        catch (Exception e) {
            log.warn(msg("Exception getting/setting free space! " + e), e);
        }
    }

    private void setCurrentUsage() {
        try {
            usage = getCurrentUsage();
        }
        catch (IOException e) {
            log.warn("Exception setting current usage " + e + ", " + this, e);
            // -1 disables the quota check until usage can be read again.
            usage = -1;
        }
    }

    private long getCurrentUsage() throws IOException {
        if (allottedForAllRelated)
            return source.getSizeOfAllRelatedManifests();
        else
            return source.getManifestMgr().getManifestSize();
    }

    /**
     * Hosted status comes from the backup manager here, not from the local flag. Nothing is
     * enqueued unless the reduce state is OFF.
     */
    private void reduceIfNecessary(long usage) throws IOException {
        if (!source.getBackupManager().isHostedDestination()) {
            ManifestManager mm = source.getManifestMgr();
            // If we're really > 98% of the allotted capacity, we should consider enqueuing the reduction...
            if (allotted > 0 && usage >= .98 * allotted) {
                BackupArchiveProperties.ReduceState reduceState = mm.getProperties().getReduceState();
                if (reduceState == BackupArchiveProperties.ReduceState.OFF) {
                    Manifest manifest = mm.openManifest();
                    if (manifest != null) {
                        try {
                            /*
                              To determine if we really should enqueueForReduction, we will estimate the size of
                              the manifest after reduction using the size of block archive after reduction:
                              we are basically conservative... which means, since the block archive reductive process
                              is NOT conservative, we'll be closer to the limit AFTER the block archive reductive process.
                            */
                            long backupSize = manifest.getBlockArchive().getTotalBackupLength();
                            long thisManifestSize = mm.getManifestSize();
                            // Swaps this manifest's size for its block archive's backup length.
                            // Example: 9.9 GB usage, 3 GB manifest and 2 GB backup give 8.9 GB,
                            // which is under 98% of 10 GB, so nothing is enqueued.
                            long sizeAfterReduction = usage - thisManifestSize + backupSize;
                            if (sizeAfterReduction >= .98 * allotted) {
                                // The current usage is still > 98% the allotted amount, let's try a reduction.
                                enqueueForReduction(OutOfSpaceStats.OutOfSpaceReason.ALLOTTED_CAPACITY_REACHED);
                            }
                        }
                        finally {
                            mm.closeManifest(manifest);
                        }
                    }
                    else {
                        log.warn(msg("Unabled to open the Manifest, skipping reduceIfNecessary"));
                    }
                }
            }
        }
        else {
            log.debug(msg("Hosted destinations do not reduce based on capacity"));
        }
    }

    /**
     * The once-a-day slot is taken under the lock before the reduce state is checked, so a skipped
     * enqueue still uses up the day. The initial lastEnqueued of 0 lets the first call through.
     */
    private void enqueueForReduction(OutOfSpaceStats.OutOfSpaceReason reason) throws IOException {
        boolean okToEnqueue = false;
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (now - lastEnqueued > ENQUEUE_DELAY) {
                okToEnqueue = true;
                lastEnqueued = now;
            }
        }
        if (okToEnqueue) {
            BackupArchiveProperties props = source.getManifestMgr().getProperties();
            BackupArchiveProperties.ReduceState reduceState = props.getReduceState();
            if (reduceState == BackupArchiveProperties.ReduceState.OFF) {
                log.info(msg("Enqueuing for reduction. " + reason));
                // The QUEUED state is stored before the job is enqueued.
                props.setReduceState(BackupArchiveProperties.ReduceState.QUEUED).store();
                source.setLastShouldRunMaintenanceTimestamp(0);
                source.enqueueReduceJob(true);
            }
        }
    }

    private final String msg(String msg) {
        return ("CM:: " + msg + "; " + this);
    }

    public String toString() {

        StringBuilder b = new StringBuilder();
        b.append("CapacityManager[").append(source.getIdPair());
        b.append(", hostedDestination = ").append(hostedDestination);
        b.append(", allotted = ").append(allotted);
        b.append(", allottedForAllRelated = ").append(allottedForAllRelated);
        b.append(", lastReset = ").append(lastReset);
        b.append("]");

        return b.toString();
    }

}
