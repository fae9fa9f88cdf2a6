/*
 * Holds the backup engine's settings as public config items, each starting at its default, whose
 * annotations give the ids the config framework stores them under. The nested Events classes are
 * the change events for some of the items. getPathSelectionRules merges a set's paths with the
 * shared system excludes. The static helpers format times of day and snap version frequencies onto
 * VERSION_INTERVALS.
 */
package com.renrilin.backup.config;

import com.renrilin.backup.Compression;
import com.renrilin.backup.DataDeDuplication;
import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigCollectionId;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.item.PatternListConfigItem;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.utils.PatternListXmlTransformer;
import com.renrilin.xml.annotation.XmlTransformer;

/**
 * The backup engine's settings: where archives and caches go, the backup sets, and the tuning of
 * workers, caches and maintenance. The per-set settings that still stand here are the old,
 * pre-backup-set ones; the config upgrade moves them into the default set.
 */
public final class BackupConfig implements IConfigComponent {

    private static final long serialVersionUID = -4722384003102355779L;

    /** The intervals (in minutes) a version frequency may take, shortest first. */
    public static final int[] VERSION_INTERVALS = new int[] { 1, 5, 10, 15, 30, 60, 120, 240, 480, 720, 24 * 60, 24 * 60 * 7,
            24 * 60 * 30, 24 * 60 * 90, 24 * 60 * 365 };

    /**
     * Empty marker classes: the type alone tells which item changed, for the backup sets, the
     * manifest path, the system excludes, the manual watch patterns and both throttle rates.
     */
    public interface Events {
        public static class BackupSetsModifiedEvent extends AConfigItemModifiedEvent {
        }

        public static class ManifestPathModifiedEvent extends AConfigItemModifiedEvent {
        }

        public static class SystemExcludesModifiedEvent extends AConfigItemModifiedEvent {
        }

        public static class ManualFileWatchPatternsModifiedEvent extends AConfigItemModifiedEvent {
        }

        public static class ActiveThrottleRateModifiedEvent extends AConfigItemModifiedEvent {
        }

        public static class IdleThrottleRateModifiedEvent extends AConfigItemModifiedEvent {
        }
    }

    /**
     * A keyed collection of backup sets; the annotation gives the collection's id and the id of
     * each child.
     */
    @ConfigCollectionId(id = "backupSets", childId = "backupSet")
    public BackupSetsConfigMap backupSets = new BackupSetsConfigMap();

    /**
     * Defaults to the relative name "backupArchives"; cachePath below likewise defaults to
     * "cache".
     */
    @ConfigId("manifestPath")
    public ConfigItem<String> manifestPath = new ConfigItem<String>("backupArchives");

    @ConfigId("cachePath")
    public ConfigItem<String> cachePath = new ConfigItem<String>("cache");

    /**
     * Built without a default value, unlike the path items around it.
     */
    @ConfigId("handlerFile")
    public ConfigItem<String> handlerFile = new ConfigItem<String>();

    /**
     * Only this exclude list is merged by getPathSelectionRules; hostSystemExcludes is not read
     * there.
     */
    @ConfigId("systemExcludes")
    @XmlTransformer(PatternListXmlTransformer.class)
    public PatternListConfigItem systemExcludes = new PatternListConfigItem();

    @ConfigId("hostSystemExcludes")
    @XmlTransformer(PatternListXmlTransformer.class)
    public PatternListConfigItem hostSystemExcludes = new PatternListConfigItem();

    @ConfigId("manualFileWatchPatterns")
    @XmlTransformer(PatternListXmlTransformer.class)
    public PatternListConfigItem manualFileWatchPatterns = new PatternListConfigItem();

    @ConfigId("noCompressionPatterns")
    @XmlTransformer(PatternListXmlTransformer.class)
    public PatternListConfigItem noCompressionPatterns = new PatternListConfigItem();

    /** CPU throttle (percent) while the user is present / away. */
    @ConfigId("activeThrottleRate")
    public ConfigItem<Integer> activeThrottleRate = new ConfigItem<Integer>(20);

    /**
     * Defaults to 80, against 20 for activeThrottleRate.
     */
    @ConfigId("idleThrottleRate")
    public ConfigItem<Integer> idleThrottleRate = new ConfigItem<Integer>(80);

    /**
     * The worker counts default to two backup workers and one each for replace, close and
     * maintenance.
     */
    @ConfigId("numBackupWorkers")
    public ConfigItem<Integer> numBackupWorkers = new ConfigItem<Integer>(2);

    @ConfigId("numReplaceWorkers")
    public ConfigItem<Integer> numReplaceWorkers = new ConfigItem<Integer>(1);

    @ConfigId("numCloseWorkers")
    public ConfigItem<Integer> numCloseWorkers = new ConfigItem<Integer>(1);

    @ConfigId("numMaintenanceWorkers")
    public ConfigItem<Integer> numMaintenanceWorkers = new ConfigItem<Integer>(1);

    /**
     * These intervals are in milliseconds: 7 * 24 * 60 * 60 * 1000 = 604,800,000, one week.
     */
    @ConfigId("maintenanceInterval")
    public ConfigItem<Long> maintenanceInterval = new ConfigItem<Long>(7 * 24 * 60 * 60 * 1000L);

    /**
     * 30 days is 2,592,000,000 ms, past the int limit of 2,147,483,647; the product stays an int
     * at 2,592,000 until the last factor 1000L makes it a long, so that suffix must stay.
     */
    @ConfigId("verifyBlocksInterval")
    public ConfigItem<Long> verifyBlocksInterval = new ConfigItem<Long>(30 * 24 * 60 * 60 * 1000L);

    /**
     * One hour, 3,600,000; the startup delay below is ten minutes, 600,000.
     */
    @ConfigId("maintenanceLoadWorkerDelay")
    public ConfigItem<Long> maintenanceLoadWorkerDelay = new ConfigItem<Long>(60 * 60 * 1000L);

    @ConfigId("maintenanceLoadWorkerStartupDelay")
    public ConfigItem<Long> maintenanceLoadWorkerStartupDelay = new ConfigItem<Long>(10 * 60 * 1000L);

    /**
     * One minute, 60,000; the manual check below defaults to one hour.
     */
    @ConfigId("fileChangeCheckInterval")
    public ConfigItem<Long> fileChangeCheckInterval = new ConfigItem<Long>(60 * 1000L);

    @ConfigId("manualFileChangeCheckInterval")
    public ConfigItem<Long> manualFileChangeCheckInterval = new ConfigItem<Long>(60 * 60 * 1000L);

    @ConfigId("checksumIncomingBackupData")
    public ConfigItem<Boolean> checksumIncomingBackupData = new ConfigItem<Boolean>(true);

    @ConfigId("checksumIncomingRestoreData")
    public ConfigItem<Boolean> checksumIncomingRestoreData = new ConfigItem<Boolean>(true);

    @ConfigId("softDeleteOfFiles")
    public ConfigItem<Boolean> softDeleteOfFiles = new ConfigItem<Boolean>(false);

    @ConfigId("blockArchiveDataFileSize")
    public ConfigItem<Long> blockArchiveDataFileSize = new ConfigItem<Long>(1021313024L);

    /**
     * Both block cache load factors and the verify factor default to 0.75, with
     * strongBlockCacheMaxSize set to 100,000.
     */
    @ConfigId("weakBlockCacheLoadFactor")
    public ConfigItem<Float> weakBlockCacheLoadFactor = new ConfigItem<Float>(0.75F);

    @ConfigId("strongBlockCacheLoadFactor")
    public ConfigItem<Float> strongBlockCacheLoadFactor = new ConfigItem<Float>(0.75F);

    @ConfigId("strongBlockCacheMaxSize")
    public ConfigItem<Integer> strongBlockCacheMaxSize = new ConfigItem<Integer>(100000);

    @ConfigId("verifyBlocksLoadFactor")
    public ConfigItem<Float> verifyBlocksLoadFactor = new ConfigItem<Float>(0.75F);

    /* The settings before backup sets; moved into the default set by the config upgrade. */

    @ConfigId("backupPaths")
    public BackupPathsConfig backupPaths = new BackupPathsConfig();

    @ConfigId("backupOpenFiles")
    public ConfigItem<Boolean> backupOpenFiles = new ConfigItem<Boolean>(true);

    @ConfigId("compression")
    public CompressionConfigItem<String> compression = new CompressionConfigItem<String>(Compression.ON);

    @ConfigId("dataDeDuplication")
    public DataDeDuplicationConfigItem<String> dataDeDuplication = new DataDeDuplicationConfigItem<String>(DataDeDuplication.AUTOMATIC);

    /**
     * 1,000,000,000 for both the local limit and the WAN limit.
     */
    @ConfigId("dataDeDupAutoMaxFileSize")
    public ConfigItem<Long> dataDeDupAutoMaxFileSize = new ConfigItem<Long>(1000000000L);

    @ConfigId("dataDeDupAutoMaxFileSizeForWan")
    public ConfigItem<Long> dataDeDupAutoMaxFileSizeForWan = new ConfigItem<Long>(1000000000L);

    @ConfigId("encryptionEnabled")
    public ConfigItem<Boolean> encryptionEnabled = new ConfigItem<Boolean>(true);

    /**
     * 86,400,000, the number of milliseconds in one day.
     */
    @ConfigId("scanInterval")
    public ConfigItem<Long> scanInterval = new ConfigItem<Long>(86400000L);

    /**
     * Has the same "HH:mm" shape that getTimeFormat produces, e.g. getTimeFormat(3, 0).
     */
    @ConfigId("scanTime")
    public ConfigItem<String> scanTime = new ConfigItem<String>("03:00");

    @ConfigId("watchFiles")
    public ConfigItem<Boolean> watchFiles = new ConfigItem<Boolean>(true);

    /**
     * 900,000 ms, fifteen minutes.
     */
    @ConfigId("watcherNoActivityInterval")
    public ConfigItem<Long> watcherNoActivityInterval = new ConfigItem<Long>(900000L);

    @ConfigId("keepDeleted")
    public ConfigItem<Boolean> keepDeleted = new ConfigItem<Boolean>(true);

    /**
     * Counted in minutes, unlike the millisecond intervals: 24 * 60 * 7 = 10,080, one week.
     */
    @ConfigId("keepDeletedMinutes")
    public ConfigItem<Integer> keepDeletedMinutes = new ConfigItem<Integer>(24 * 60 * 7);

    /**
     * Version intervals are in minutes, and each default is a member of VERSION_INTERVALS: 15,
     * 1,440 (a day), 10,080 (a week) and 43,200 (30 days).
     */
    @ConfigId("versionLastWeekInterval")
    public ConfigItem<Integer> versionLastWeekInterval = new ConfigItem<Integer>(15);

    @ConfigId("versionLastNinetyDaysInterval")
    public ConfigItem<Integer> versionLastNinetyDaysInterval = new ConfigItem<Integer>(24 * 60);

    @ConfigId("versionLastYearInterval")
    public ConfigItem<Integer> versionLastYearInterval = new ConfigItem<Integer>(24 * 60 * 7);

    @ConfigId("versionPrevYearsInterval")
    public ConfigItem<Integer> versionPrevYearsInterval = new ConfigItem<Integer>(24 * 60 * 30);

    /**
     * Stamped with the clock when the object is built, so two freshly made configs can differ
     * here.
     */
    @ConfigId("retentionPolicyLastModified")
    public ConfigItem<Long> retentionPolicyLastModified = new ConfigItem<Long>(System.currentTimeMillis());

    public BackupSetsConfigMap getBackupSetsConfigMap() {
        return backupSets;
    }

    /**
     * @return the selection rules of the set's paths and excludes with the shared system excludes
     */
    public PathSelectionRules getPathSelectionRules(BackupSetConfig set) {
        // The set's own systemExcludes list is not used; the shared list of this config goes in as
        // the third argument.
        return new PathSelectionRules(set.backupPaths.pathSet.getValue(), set.backupPaths.userExcludes.getValue(),
                systemExcludes.getValue());
    }

    /**
     * @return "HH:mm", as the run windows and scan times hold it
     */
    public static String getTimeFormat(int hours, int minutes) {
        // Zero-pads to two digits, e.g. (3, 5) gives "03:05"; values are not range-checked, so
        // (25, 70) gives "25:70".
        return String.format("%02d:%02d", hours, minutes);
    }

    /**
     * @return the version interval nearest the given minutes: the first one not shorter when roundUp,
     *         else the last one not longer
     */
    public static int getValidInterval(int minutes, boolean roundUp) {
        // Starts at the shortest interval, so rounding down anything below 1, such as 0, still
        // gives 1.
        int valid = VERSION_INTERVALS[0];
        for (int interval : VERSION_INTERVALS) {
            // Rounding up returns the first interval of at least minutes, e.g. 20 gives 30.
            if (roundUp && interval >= minutes) {
                return interval;
            }
            // Rounding down keeps the last interval not above minutes as the loop climbs, e.g. 20
            // gives 15.
            if (interval <= minutes) {
                valid = interval;
            }
        }
        // The loop falls through in round-up mode only when minutes exceeds 525,600, which then
        // caps at the longest interval.
        return roundUp ? VERSION_INTERVALS[VERSION_INTERVALS.length - 1] : valid;
    }
}
