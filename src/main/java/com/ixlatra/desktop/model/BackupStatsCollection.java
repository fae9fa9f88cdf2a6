/*
 * Keeps backup statistics for each computer guid, for that computer as a target (client stats) and
 * as a source (server stats), plus two guid lists of computers currently being sent to and
 * received from. The per-guid holders live in a synchronized map and are created on demand by the
 * getters. setBackupStats stores incoming stats and drops the guid from the matching list once the
 * known computer is disconnected or no longer selected or backing up. cleanup prunes map and list
 * entries whose guid no longer resolves in ComputerListModel, and unregisters their models from
 * the ModelNotifyPoller. The constructor records the instance that getInstance returns, so one
 * must be constructed before getInstance is called.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.desktop.poller.ModelNotifyPoller;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.BackupServerStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Responsible for handling updates to the the source(server/targeted) and target (client/sending) backup stats.
 */
public class BackupStatsCollection {

    private static final Logger log = LoggerFactory.getLogger(BackupStatsCollection.class.getName());

    /**
     * Guids this computer sends backup to; the synchronized wrapper only guards single calls, so
     * getSendingTargets and cleanup lock the list explicitly while iterating.
     */
    private final List<Long> sendingBackupTo = Collections.synchronizedList(new ArrayList<Long>());
    private final List<Long> receivingBackupFrom = Collections.synchronizedList(new ArrayList<Long>());
    /**
     * Keyed by computer guid; entries are added by the get-or-create getters and removed only by
     * cleanup, never by clear.
     */
    private final Map<Long, ComputerBackupStats> computerBackupStats = Collections.synchronizedMap(new HashMap<Long, ComputerBackupStats>());

    /**
     * Overwritten by each constructor call, so the most recently built collection is the one
     * getInstance returns.
     */
    private static BackupStatsCollection self;

    public static BackupStatsCollection getInstance() {
        // The assert only runs with assertions enabled; otherwise a null instance is returned
        // silently.
        assert (self != null) : "Unable to get BackupStatsCollection, instance not created yet.";
        return self;
    }

    public BackupStatsCollection() {
        self = this;
    }

    /**
     * Empties both guid lists but only nulls the stats inside each holder, so model objects
     * already handed out stay the same and remain valid.
     */
    public void clear() {
        sendingBackupTo.clear();
        receivingBackupFrom.clear();
        synchronized (computerBackupStats) {
            for (ComputerBackupStats stats : computerBackupStats.values()) {
                stats.clear();
            }
        }
    }

    /**
     * Duplicates are not checked, so a guid added twice needs two removals.
     */
    public void addTarget(long guid) {
        sendingBackupTo.add(guid);
    }

    /**
     * A long can't narrow to int, so this resolves to remove(Object) with a boxed Long and removes
     * the first equal guid, returning whether one was found.
     */
    public boolean removeTarget(long targetId) {
        return sendingBackupTo.remove(targetId);
    }

    /**
     * Copies under the list's lock so callers get a snapshot they can iterate without holding it.
     */
    public List<Long> getSendingTargets() {
        synchronized (sendingBackupTo) {
            return new ArrayList<Long>(sendingBackupTo);
        }
    }

    public void addSource(long guid) {
        receivingBackupFrom.add(guid);
    }

    public boolean removeSource(long sourceId) {
        return receivingBackupFrom.remove(sourceId);
    }

    public List<Long> getReceivingSources() {
        synchronized (receivingBackupFrom) {
            return new ArrayList<Long>(receivingBackupFrom);
        }
    }

    /**
     * A guid counts as gone when the given computer list returns null for it; that applies to the
     * stats map and to both guid lists.
     */
    public void cleanup(ComputerListModel computers, ModelNotifyPoller modelNotifyPoller) {
        synchronized (this.computerBackupStats) {
            for (Iterator<Long> iter = this.computerBackupStats.keySet().iterator(); iter.hasNext();) {
                long guid = iter.next();
                if (computers.getComputer(guid) == null) {
                    ComputerBackupStats stats = this.computerBackupStats.get(guid);

                    // Both models are unregistered from the poller before the entry is dropped,
                    // because after iter.remove() this class holds no reference to them.
                    modelNotifyPoller.remove(stats.getSourceBackupStats());
                    modelNotifyPoller.remove(stats.getTargetBackupStats());

                    // Removing through the iterator keeps the key-set walk free of
                    // ConcurrentModificationException.
                    iter.remove();
                }
            }
        }

        synchronized (this.sendingBackupTo) {
            for (Iterator<Long> iter = this.sendingBackupTo.iterator(); iter.hasNext();) {
                long guid = iter.next();
                if (computers.getComputer(guid) == null) {
                    iter.remove();
                }
            }
        }

        synchronized (this.receivingBackupFrom) {
            for (Iterator<Long> iter = this.receivingBackupFrom.iterator(); iter.hasNext();) {
                long guid = iter.next();
                if (computers.getComputer(guid) == null) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Never returns null: an unknown guid gets a new holder with both models built for it, so
     * callers can hold a model before any stats arrive.
     */
    public BackupClientStatsModel getTargetBackupStats(long guid) {
        synchronized (this.computerBackupStats) {
            ComputerBackupStats bs = this.computerBackupStats.get(guid);
            if (bs == null) {
                bs = new ComputerBackupStats(guid);
                this.computerBackupStats.put(guid, bs);
            }
            return bs.getTargetBackupStats();
        }
    }

    /**
     * Also creates a holder for an unknown target. It returns null until client stats have been
     * set, for example before the first setBackupStats or after clear.
     */
    public FileTodoStats getFileTodoStats(long backupSetId, long targetGuid) {
        synchronized (this.computerBackupStats) {
            ComputerBackupStats cbs = this.computerBackupStats.get(targetGuid);
            if (cbs == null) {
                cbs = new ComputerBackupStats(targetGuid);
                this.computerBackupStats.put(targetGuid, cbs);
            }

            BackupClientStatsModel bs = cbs.getTargetBackupStats();
            if (bs != null && bs.getStats() != null) {
                return bs.getStats().getFileTodoStats(backupSetId);
            }
        }

        return null;
    }

    /**
     * Returns the guid of the first holder whose target model reports selected. The order comes
     * from HashMap iteration, so which one wins among several selected targets is unspecified;
     * returns -1 when none is selected.
     */
    public long getSelectedForBackup() {
        synchronized (this.computerBackupStats) {
            for (Iterator iter = this.computerBackupStats.keySet().iterator(); iter.hasNext();) {
                long guid = (Long) iter.next();
                ComputerBackupStats bs = this.computerBackupStats.get(guid);
                if (bs.getTargetBackupStats().isSelectedForBackup()) {
                    return guid;
                }
            }
        }
        return -1;
    }

    public boolean isSelectedForBackup() {
        return this.getSelectedForBackup() > -1;
    }

    public BackupServerStatsModel getSourceBackupStats(long guid) {
        synchronized (this.computerBackupStats) {
            ComputerBackupStats bs = this.computerBackupStats.get(guid);
            if (bs == null) {
                bs = new ComputerBackupStats(guid);
                this.computerBackupStats.put(guid, bs);
            }
            return bs.getSourceBackupStats();
        }
    }

    /**
     * Routes on isBackupTarget: target stats are stored as client stats under the target id, and
     * anything else as server stats under the source id, with the cast assuming the subtype
     * matches the flag. Stats are stored even for a computer not in the list; only the list
     * removal needs a known computer.
     */
    public void setBackupStats(BackupStats backupStats, ComputerListModel computers) {
        if (backupStats.isBackupTarget()) {
            ComputerModel cm = computers.getComputer(backupStats.getTargetId());
            BackupClientStatsModel bs = this.getTargetBackupStats(backupStats.getTargetId());
            bs.setStats((BackupClientStats) backupStats);
            // Stop tracking a known target once it is disconnected or no longer selected
            if ((cm != null) && (!computers.isConnected(cm) || (!bs.isSelectedForBackup()))) {
                removeTarget(backupStats.getTargetId());
            }

        } else {
            ComputerModel cm = computers.getComputer(backupStats.getSourceId());
            BackupServerStatsModel bs = this.getSourceBackupStats(backupStats.getSourceId());
            bs.setStats((BackupServerStats) backupStats);
            // For sources the test uses the incoming stats' isBackingUp flag rather than the
            // model's selection state.
            if (cm != null && (!computers.isConnected(cm) || !backupStats.isBackingUp())) {
                removeSource(backupStats.getSourceId());
            }
        }

    }

    /**
     * Both models are created once per guid and never replaced, so references given out stay valid
     * until cleanup drops the entry.
     */
    private static class ComputerBackupStats {

        private final BackupClientStatsModel targetBackupStats;
        private final BackupServerStatsModel sourceBackupStats;

        public ComputerBackupStats(long guid) {
            this.targetBackupStats = new BackupClientStatsModel(guid);
            this.sourceBackupStats = new BackupServerStatsModel(guid);
        }

        public void clear() {
            this.targetBackupStats.setStats(null);
            this.sourceBackupStats.setStats(null);
        }

        public BackupClientStatsModel getTargetBackupStats() {
            return this.targetBackupStats;
        }

        public BackupServerStatsModel getSourceBackupStats() {
            return this.sourceBackupStats;
        }
    }

    /**
     * Each guid list is logged only when it has entries.
     */
    public void log() {
        String cls = this.getClass().getSimpleName();
        if (!sendingBackupTo.isEmpty()) {
            log.info(cls + ".sendingBackupTo=" + this.sendingBackupTo);
        }
        if (!receivingBackupFrom.isEmpty()) {
            log.info(cls + ".receivingBackupFrom=" + this.receivingBackupFrom);
        }
    }

}
