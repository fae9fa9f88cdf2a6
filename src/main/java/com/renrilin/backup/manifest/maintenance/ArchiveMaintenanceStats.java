/*
 * Collects the state and progress of one maintenance run of an archive, identified by its source
 * and target ids. Flags record the reduce state and whether it changed, completion, sending to the
 * remote side, deep mode, block-manifest verification and cache mode. A CompactStats and a
 * property map can be attached. Progress is kept in six StepStats objects, one for verification
 * and five for the reduce steps. They are created with the stats and handed out by reference, so
 * callers update them in place.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.manifest.BackupArchiveProperties.ReduceState;
import com.renrilin.backup.manifest.CompactStats;

import java.io.Serializable;
import java.util.Map;

/**
 * Progress of one archive maintenance run, sent to the other side and to the UI while it runs.
 * The run has a verify step and five reduce steps; each counts its own progress.
 */
public class ArchiveMaintenanceStats implements Serializable {

    private static final long serialVersionUID = -7612236045113718862L;

    /**
     * Progress of one step: started when, how many to do, how many done.
     */
    public static class StepStats implements Serializable {

        private static final long serialVersionUID = 3319651106593359817L;

        private long startTimestamp;
        private long total;
        private long numCompleted;

        /**
         * Records the wall-clock start and zeroes the completed count but keeps total, so setTotal
         * may be called before or after start.
         */
        public void start() {
            this.startTimestamp = System.currentTimeMillis();
            this.numCompleted = 0;
        }

        public void setTotal(long total) {
            this.total = total;
        }

        /** Where a resumed step picks up. */
        public void setStart(long numCompleted) {
            // Overwrites the completed count, e.g. with 40 when 40 of 100 were already done; call
            // it after start, since start zeroes the count again.
            this.numCompleted = numCompleted;
        }

        public void adjustNumCompleted(long n) {
            // n is added as given; nothing clamps the count at zero or at total, so it can go
            // negative or past total.
            this.numCompleted += n;
        }

        @Override
        public String toString() {
            // Prints as, e.g., [start=<millis>, 40/100].
            return "[start=" + startTimestamp + ", " + numCompleted + "/" + total + "]";
        }
    }

    private final long sourceId;
    private final long targetId;

    private boolean running;
    private ReduceState reduceState;
    private boolean reduceStateChanged;
    private boolean reductionCompleted;
    /**
     * Defaults to true; every other flag starts false.
     */
    private boolean sendRemote = true;
    private boolean deepMaintenance;
    private boolean verifyingBlockManifest;
    private boolean cache;
    private long duration;
    /**
     * May stay null when no compaction figures are attached; toString then prints null.
     */
    private CompactStats compactStats;
    private Map<String, String> maintenanceProperty;

    /**
     * Final and created with the stats, so each accessor below always returns the same instance
     * and never null.
     */
    private final StepStats verify = new StepStats();
    private final StepStats step1 = new StepStats();
    private final StepStats step2 = new StepStats();
    private final StepStats step3 = new StepStats();
    private final StepStats step4 = new StepStats();
    private final StepStats step5 = new StepStats();

    public ArchiveMaintenanceStats(long sourceId, long targetId) {
        this.sourceId = sourceId;
        this.targetId = targetId;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public ReduceState getReduceState() {
        return reduceState;
    }

    public void setReduceState(ReduceState reduceState) {
        this.reduceState = reduceState;
    }

    public boolean isReduceStateChanged() {
        return reduceStateChanged;
    }

    public void setReduceStateChanged(boolean reduceStateChanged) {
        this.reduceStateChanged = reduceStateChanged;
    }

    public boolean isReductionCompleted() {
        return reductionCompleted;
    }

    public void setReductionCompleted(boolean reductionCompleted) {
        this.reductionCompleted = reductionCompleted;
    }

    public boolean isSendRemote() {
        return sendRemote;
    }

    public void setSendRemote(boolean sendRemote) {
        this.sendRemote = sendRemote;
    }

    public void setDeepMaintenance(boolean deepMaintenance) {
        this.deepMaintenance = deepMaintenance;
    }

    public void setVerifyingBlockManifest(boolean verifyingBlockManifest) {
        this.verifyingBlockManifest = verifyingBlockManifest;
    }

    /** Set on the stats of a client's cache maintenance, rather than an archive's. */
    public void setCache(boolean cache) {
        this.cache = cache;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public CompactStats getCompactStats() {
        return compactStats;
    }

    public void setCompactStats(CompactStats compactStats) {
        this.compactStats = compactStats;
    }

    public void setMaintenanceProperty(Map<String, String> maintenanceProperty) {
        this.maintenanceProperty = maintenanceProperty;
    }

    /**
     * Returns the live object, not a copy: changes the caller makes show up in this stats and in
     * its toString.
     */
    public StepStats verify() {
        return verify;
    }

    public StepStats step1() {
        return step1;
    }

    public StepStats step2() {
        return step2;
    }

    public StepStats step3() {
        return step3;
    }

    public StepStats step4() {
        return step4;
    }

    public StepStats step5() {
        return step5;
    }

    @Override
    public String toString() {
        return "ArchiveMaintenanceStats[" + sourceId + "-" + targetId + ", running=" + running + ", reduceState=" + reduceState
                + ", reduceStateChanged=" + reduceStateChanged + ", reductionCompleted=" + reductionCompleted + ", deep="
                + deepMaintenance + ", verifyingBlockManifest=" + verifyingBlockManifest + ", cache=" + cache + ", duration="
                + duration + ", verify=" + verify + ", step1=" + step1 + ", step2=" + step2 + ", step3=" + step3 + ", step4=" + step4
                + ", step5=" + step5 + ", compactStats=" + compactStats + ", maintenanceProperty=" + maintenanceProperty + "]";
    }
}
