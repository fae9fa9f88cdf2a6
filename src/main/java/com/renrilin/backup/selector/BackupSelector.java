/*
 * Runs a daemon thread that calls select at each wakeup or after CHECK_INTERVAL. start, stop,
 * wakeup and the requested-target setters change shared fields under the instance lock and notify
 * the waiting thread. select starts restores on clients with a waiting job, then, if backup is
 * enabled, builds a BackupSet per configured set with its destinations, orders the available
 * incomplete target sets, moves a requested one to the front, and starts at most one backup per
 * destination that is not busy.
 */
package com.renrilin.backup.selector;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.RunWindow;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Decides what each destination does next, whenever something changes (it is woken) and once a
 * minute: a waiting restore first; else the backup set of highest priority that has files to back
 * up to it, within its run window. A requested destination goes first.
 */
public class BackupSelector {

    private static final Logger log = LoggerFactory.getLogger(BackupSelector.class.getName());

    /**
     * One minute: 60 * 1000 = 60000 ms.
     */
    private static final long CHECK_INTERVAL = 60 * 1000L;

    private final BackupManager backupManager;

    private Thread thread;
    /**
     * Volatile because the loop and select read it outside the lock.
     */
    private volatile boolean running;
    /**
     * Set under the lock and cleared by the thread before select; a wakeup arriving during select
     * leaves it true, so the next pass starts without waiting.
     */
    private boolean wakeup;
    private WakeupCode lastWakeupCode;

    private Long requestedTargetGuid;
    private Long requestedBackupSetId;

    public BackupSelector(BackupManager backupManager) {
        this.backupManager = backupManager;
    }

    static boolean finer() {
        return log.isTraceEnabled();
    }

    /**
     * @param immediately run a selection at once rather than at the first wakeup
     */
    public synchronized void start(boolean immediately) {
        // A second start while running does nothing; after stop, start makes a new thread.
        if (running) {
            return;
        }
        running = true;
        wakeup = immediately;
        thread = new Thread("BackupSelector") {
            @Override
            public void run() {
                while (running) {
                    synchronized (BackupSelector.this) {
                        if (!wakeup) {
                            try {
                                // wait releases the lock so wakeup and stop can get in, and
                                // returns after the interval, on a notify, or spuriously.
                                BackupSelector.this.wait(CHECK_INTERVAL);
                            } catch (InterruptedException e) {
                                // stop() wakes the wait
                            }
                        }
                        // A thread replaced by a later start returns here, so only the newest
                        // thread keeps selecting.
                        if (thread != this) {
                            return;
                        }
                        wakeup = false;
                    }
                    // Checked again because stop may have run during the wait.
                    if (running) {
                        try {
                            select();
                        } catch (Throwable e) {
                            DebugException d = new DebugException("Exception selecting backup! " + e, e);
                            log.warn(d.getMessage(), d);
                        }
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        running = false;
        notifyAll();
    }

    public synchronized void wakeup(WakeupCode wakeupCode) {
        lastWakeupCode = wakeupCode;
        wakeup = true;
        notifyAll();
    }

    public synchronized void setRequestedTarget(long targetGuid, Long backupSetId) {
        requestedTargetGuid = targetGuid;
        requestedBackupSetId = backupSetId;
        // The request is acted on at once through a wakeup rather than at the next interval.
        wakeup(WakeupCode.BackupReady);
    }

    public synchronized void clearRequestedTarget(long targetGuid, Long backupSetId) {
        // A null backupSetId clears any request for that destination; otherwise both must match,
        // e.g. a request for guid 7 set 2 survives clearRequestedTarget(7, 3).
        if (requestedTargetGuid != null && requestedTargetGuid.longValue() == targetGuid
                && (backupSetId == null || backupSetId.equals(requestedBackupSetId))) {
            requestedTargetGuid = null;
            requestedBackupSetId = null;
        }
    }

    /**
     * Whether the destination can take a backup now: used for backup, reachable and ready.
     */
    public boolean isAvailableForBackup(BackupClient target, StringBuilder logBuffer) {
        if (!target.isUsingForBackup()) {
            if (finer()) {
                logBuffer.append("    SKIP (not using) - guid=" + target.getTargetId() + "\n");
            }
            return false;
        }
        if (target.isSelectedForRestore()) {
            if (finer()) {
                logBuffer.append("    SKIP (restoring) - guid=" + target.getTargetId() + "\n");
            }
            return false;
        }
        // select passes true for this argument when checking a destination for a restore.
        return target.isAvailable(logBuffer, false);
    }

    /**
     * Whether the set's backup may run to the destination now: not paused, and within the set's run
     * window.
     */
    boolean isOkToRecommendForBackup(TargetSet targetSet, StringBuilder logBuffer) {
        if (targetSet.getStats().isPaused()) {
            if (finer()) {
                logBuffer.append("    SKIP (paused) - " + targetSet.toId() + "\n");
            }
            return false;
        }
        BackupSetConfig config = backupManager.getConfig().backupSets.get(targetSet.getBackupSetId());
        if (config == null) {
            return false;
        }
        RunWindow window = config.backupRunWindow.getValue();
        try {
            // A null or always-run window lets the backup through; window checks only apply
            // otherwise.
            if (window != null && !window.isAlwaysRun() && !window.within()) {
                if (finer()) {
                    logBuffer.append("    SKIP (outside run window) - " + targetSet.toId() + "\n");
                }
                return false;
            }
        } catch (ParseException e) {
            // an unreadable window does not hold the backup back
            log.warn("Unable to parse run window! " + window + ", " + e);
        }
        return true;
    }

    private void select() {
        StringBuilder logBuffer = new StringBuilder();
        List<BackupClient> targets = backupManager.getBackupClients();

        // restores first
        for (BackupClient target : targets) {
            RestoreJob job = target.getRestoreJob();
            // Restores are started before the backup-enabled check, so they run even when backup
            // is off; a client already restoring is skipped.
            if (job != null && !target.isSelectedForRestore() && job.isAvailable(logBuffer) && target.isAvailable(logBuffer, true)) {
                target.startRestore();
            }
        }

        if (!backupManager.isBackupEnabled()) {
            return;
        }

        // the backup sets by priority, each with its destinations
        List<BackupSet> sets = new ArrayList<BackupSet>();
        for (BackupSetConfig config : backupManager.getConfig().backupSets.values()) {
            BackupSet set = new BackupSet(this, config);
            for (BackupClient target : targets) {
                if (config.isDestination(target.getTargetId())) {
                    // A set with no destinations is still added, holding no target sets.
                    set.add(new TargetSet(target, config.getId()));
                }
            }
            sets.add(set);
        }

        // Destinations already backing up or restoring are marked busy so they get no second job
        // in this pass.
        Set<Long> busy = new HashSet<Long>();
        for (BackupClient target : targets) {
            if (target.isSelectedForBackup() || target.isSelectedForRestore()) {
                busy.add(target.getTargetId());
            }
        }

        Long requestedGuid;
        Long requestedSetId;
        // Copied under the lock because setRequestedTarget may change the fields while select runs
        // unlocked.
        synchronized (this) {
            requestedGuid = requestedTargetGuid;
            requestedSetId = requestedBackupSetId;
        }

        List<ISelectableTargetSet> candidates = new ArrayList<ISelectableTargetSet>();
        for (BackupSet set : sets) {
            List<ISelectableTargetSet> incomplete = set.getAvailableIncompleteTargetSets(logBuffer);
            // Only the target sets within one set are sorted, nearer first; the sets keep the
            // order of backupSets.values().
            Collections.sort(incomplete, new Comparator<ISelectableTargetSet>() {
                @SuppressWarnings("unchecked")
                public int compare(ISelectableTargetSet a, ISelectableTargetSet b) {
                    return a.compareDistance(b);
                }
            });
            candidates.addAll(incomplete);
        }
        if (requestedGuid != null) {
            // A copy is walked because candidates changes inside the loop; each match moves to the
            // front, so with several matches the last one found ends up first.
            for (ISelectableTargetSet ts : new ArrayList<ISelectableTargetSet>(candidates)) {
                if (ts.getBackupTarget().getTargetId() == requestedGuid.longValue()
                        && (requestedSetId == null || requestedSetId.equals(ts.getBackupSetId()))) {
                    candidates.remove(ts);
                    candidates.add(0, ts);
                }
            }
        }

        for (ISelectableTargetSet ts : candidates) {
            BackupClient target = ts.getBackupTarget();
            // busy.add returns false for a destination already taken, so the first candidate in
            // list order wins it and each destination starts at most one backup per pass.
            if (busy.add(target.getTargetId())) {
                log.info("Selected for backup: " + ts + ", wakeup=" + lastWakeupCode);
                target.startBackup(ts.getBackupSetId());
            }
        }

        // Written only when trace is enabled and something was collected.
        if (finer() && logBuffer.length() > 0) {
            log.trace("BackupSelector:\n" + logBuffer);
        }
    }

    @Override
    public String toString() {
        return "BackupSelector[running=" + running + ", lastWakeupCode=" + lastWakeupCode + ", requestedTargetGuid=" + requestedTargetGuid
                + ", requestedBackupSetId=" + requestedBackupSetId + "]";
    }
}
