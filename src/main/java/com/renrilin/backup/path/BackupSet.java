package com.renrilin.backup.path;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.BackupPathsConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.BackupSetsConfigMap;
import com.renrilin.backup.config.RetentionPolicyConfig;
import com.renrilin.backup.event.BackupSetDestinationsChangedEvent;
import com.renrilin.backup.event.BackupSetPathsChangedEvent;
import com.renrilin.backup.event.BackupSetRetentionPolicyChangedEvent;
import com.renrilin.backup.event.OutOfMemoryEvent;
import com.renrilin.backup.event.backup.BackupStatsChangedEvent;
import com.renrilin.backup.event.scan.ScanStartedEvent;
import com.renrilin.backup.event.scan.ScanStatsChangedEvent;
import com.renrilin.backup.event.scan.ScanStoppedEvent;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.save.FileTodoIndex;
import com.renrilin.backup.save.FileTodoSet;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.backup.watcher.IScheduledFilePaths;
import com.renrilin.backup.watcher.ScheduledFileAction;
import com.renrilin.backup.watcher.ScheduledFileQueue;
import com.renrilin.bplusj.BplusTreeCleared;
import com.renrilin.config.item.PatternListConfigItem;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.exception.DebugException;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFileIOException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IOIterator;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.Volume;
import com.renrilin.os.file.FileStat;
import com.renrilin.os.metadata.IMetadataHandler;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * This class handles backup sets.
 */
class BackupSet implements IScheduledFilePaths, Comparable<BackupSet>
{
    private static final Logger log = LoggerFactory.getLogger(BackupSet.class.getName());

    private final IBackupSetResource rsrc;
    private final BackupSetConfig config;
    private final IListener configListener;
    private final Set<Path> missingPaths = Collections.synchronizedSet(new LinkedHashSet<Path>());
    private final ScanStats stats;

    private final FileTodoSet fileTodoSet;
    private final FileTodoSetMonitor ftsMonitor = new FileTodoSetMonitor();

    private PathSelectionRules rules;
    private final HashSet<File> topLevelFiles = new HashSet<File>();

    private final BackupSetsConfigMap.BackupSetsComparator comparator = new BackupSetsConfigMap.BackupSetsComparator();

    private BackupClient[] targets = new BackupClient[0];
    private final BackupClientsMonitor targetsMonitor = new BackupClientsMonitor();

    private final PatternListConfigItem systemExcludes;
    private final PatternListConfigItem manualFileWatchPatterns;

    //
    //
    // Lifecycle
    //
    //

    /**
     * Constructor.
     */
    public BackupSet(
        IBackupSetResource rsrc,
        BackupSetConfig config,
        PatternListConfigItem systemExcludes,
        PatternListConfigItem manualFileWatchPatterns) {
        this.rsrc = rsrc;
        this.config = config;
        this.systemExcludes = systemExcludes;
        this.manualFileWatchPatterns = manualFileWatchPatterns;

        this.configListener = new Listener(new ConfigListener());

        this.stats = ScanStats.getInstance(getId(), getScanStatsPath());
        this.fileTodoSet = new FileTodoSet(getFileTodoSetPath());

        addConfigListeners();

        openFTS();

        updateTargets(true);

        // rules stays null until this call, and nothing earlier in construction reads it. Passing
        // true builds the rules without requesting a rescan.
        backupPathsChanged(true);
    }

    void delete() {
        tearDown();
        synchronized (ftsMonitor) {
            fileTodoSet.delete();
        }
        stats.deleteFile();
    }

    void tearDown() {
        closeFTS();
        synchronized (targetsMonitor) {
            this.targets = new BackupClient[0];
        }
        removeConfigListeners();
    }

    private String getScanStatsPath() {
        return rsrc.getCachePath() + "/" + "cpss" + getId();
    }

    private String getFileTodoSetPath() {
        return rsrc.getCachePath() + "/" + "cpgft" + getId();
    }

    /**
     * When the set was cleared, a rescan is requested and the set is opened again. Any other
     * failure is only logged, so construction still finishes with the set possibly unopened.
     */
    private void openFTS() {
        try {
            synchronized (ftsMonitor) {
                try {
                    fileTodoSet.open();
                } catch (BplusTreeCleared e) {
                    DebugException d = new DebugException(
                            msg("The global file todo set was cleared...rescan!" + e), e);
                    log.warn(d.getMessage(), d);
                    rsrc.rescanDueToError(this);

                    // Try again to open it after requesting the rescan.
                    fileTodoSet.open();
                }
            }
        } catch (Throwable e) {
            DebugException d = new DebugException(msg("Exception opening files " + e), e);
            log.warn(d.getMessage(), d);
        }
    }

    private void closeFTS() {
        synchronized (ftsMonitor) {
            fileTodoSet.close();
        }
    }

    final void backupPathsChanged() {
        backupPathsChanged(false);
    }

    private final void backupPathsChanged(boolean setup) {
        rules = new PathSelectionRules(
            config.backupPaths.pathSet.getValue(),
            config.backupPaths.userExcludes.getValue(),
            systemExcludes.getValue());

        // Rebuilt together with rules, so isTopLevel always matches the current path selection.
        topLevelFiles.clear();
        Collection<Path> parentPaths = rules.getTopLevelPaths();
        for (Path path : parentPaths) {
            topLevelFiles.add(new File(path.getSafePath()));
        }

        // A rescan is requested only for changes after construction.
        if (!setup) {
            rsrc.rescanDueToChange(this);
        }
    }

    /**
     * Get the stats.
     * 
     * @return The stats.
     */
    public ScanStats getScanStats() {
        return stats;
    }

    /**
     * Get the id.
     * 
     * @return The id.
     */
    public Long getId() {
        return config.getId();
    }

    /**
     * Is the backup run window active?
     * 
     * @return True if it is or parsing the window errors for some reason, false otherwise.
     */
    public boolean isWithinRunWindow() {
        try {
            return config.backupRunWindow.getValue().within();
        } catch (ParseException e) {
            log.warn(msg("Unable to parse backup set run window!  " + config.backupRunWindow));
            // On error, allow to run
            return true;
        }
    }

    /**
     * @see com.renrilin.backup.watcher.IScheduledFilePaths#getPathsToWatch()
     */
    public Collection<Path> getPathsToWatch() {
        // Returns null rather than an empty collection when file watching is off.
        return config.watchFiles.getValue() ? rules.getTopLevelPaths() : null;
    }

    /**
     * Whether or not the provided File is a selected file based on the provided config.
     * 
     * @param file The File to check.
     * @return Whether or not the file is selected.
     */
    public boolean isSelected(File file) {
        return rules.isSelected(file);
    }

    /**
     * Whether or not the provided Path is a selected Path based on the provided config.
     * 
     * @param path The Path to check.
     * @return Whether or not the Path is selected.
     */
    public boolean isSelected(Path path) {
        return rules.isSelected(path);
    }

    /**
     * Whether or not the provided file is a top level file.
     * 
     * @param file a File to check
     * @return True if this file is a top level file, false otherwise.
     */
    public boolean isTopLevel(File file) {
        return topLevelFiles.contains(file);
    }

    /**
     * @see com.renrilin.backup.watcher.IScheduledFilePaths#getScheduledDelay()
     */
    public long getScheduledDelay() {
        return config.retentionPolicy.backupFrequency.getValue().longValue();
    }

    /**
     * Scan the file system and update the backup paths FMF.
     * 
     * @throws ControlException If the Scanner is no longer running.
     */
    void scan() throws ControlException {
        log.info(msg("Running scan."));
        Stopwatch sw = new Stopwatch();
        boolean stopped = false;
        try {
            resetScanStats();
            stats.startScanning();

            rsrc.check(this, true);
            rsrc.sendEvent(new ScanStartedEvent(getId()));
            scanStarted();

            // Read once, before the scan clears anything. The same value drives both the metadata
            // checks during the walk and the deleted check afterwards.
            boolean shouldCheckForDeletes = stats.shouldCheckForDeletes();
            Context ctx = new Context(true);
            ctx.checkForMetadata = shouldCheckForDeletes;

            Collection<Path> paths = getPathsToScan();

            // Clear the global file todo set and the target queue file todo sets
            clearGlobalFileTodos();
            clearTargetFileTodos();

            rsrc.check(this, true);
            scanBackupPaths(ctx, paths);

            if (shouldCheckForDeletes) {
                commitGlobalTodos();
                checkAllForDeleted();
            }

        } catch (BackupSetsManager.BackupSetScanStopped e) {
            // Only a stop request or a ControlException counts as stopped. Any other failure still
            // records a completed scan date in the finally block, so a failing scan is not retried
            // straight away.
            stopped = true;
            log.debug(msg("Backup set scan stopped."));
            return;

        } catch (ControlException e) {
            stopped = true;
            // This is a debug message because it is thrown when the scanner is not running
            // during the scan, it happens during normal operation...somewhat
            log.debug(msg("Scanner is not running...stopped file system check."));
            throw e;

        } catch (BplusTreeCleared e) {
            DebugException d = new DebugException(
                    msg("BplusTreeCleared while scanning...rescan! " + e), e);
            log.warn(d.getMessage(), d);
            rsrc.rescanDueToError(this);

        } catch (Throwable e) {
            DebugException d = new DebugException(
                    msg("Unexpected Exception while scanning.  Setting last completed date! " + e), e);
            log.warn(d.getMessage(), d);

        } finally {
            long scanDuration = sw.stop();

            if (!stopped) {
                stats.setLastCompletedScanDate(System.currentTimeMillis());
                // checkForDeletes stays on while any backup path is missing. The next scan then
                // checks again, once the missing volume may have returned.
                if (this.missingPaths.isEmpty()) {
                    stats.setCheckForDeletes(false);
                }
                stats.setScanDurationInMs(scanDuration);
            }
            // Runs even when stopped, so the scanning flag, the saved stats and the stop event
            // always go out together.
            stats.stopScanning();
            stats.save();

            scanStopped(!stopped);

            log.info(msg("Done scanning files. time(ms)=" + scanDuration + ", stopped=" + stopped));
        }
    }

    void resetScanStats() {
        stats.clearAndSave();
    }

    void clearLastScan() {
        stats.clearLastScan();
        stats.save();
    }

    void setCheckForDeletes(boolean checkForDeletes) {
        stats.setCheckForDeletes(checkForDeletes);
        stats.save();
    }

    private Collection<Path> getPathsToScan() {
        // The paths to scan are all the selected paths
        this.missingPaths.clear();
        Collection<Path> paths = rules.getAllSelectedPaths();
        for (Path path : paths) {
            String safePath = path.getSafePath();
            FileStat stat = FileStat.getFileStat(safePath);

            ScanPath scanPath = stats.getScanPath(safePath);
            if (scanPath == null) {
                scanPath = new ScanPath(safePath, path.isDirectory(), stat.isSymlink());
                stats.addScanPath(scanPath);
            }

            if (!stat.exists()) {
                scanPath.setMissing(true);
                log.warn(msgShort("Given backup path does not exist - path=" + path));
                this.missingPaths.add(path);
            }
        }
        return paths;
    }

    private void scanBackupPaths(Context ctx, Collection<Path> paths)
            throws ControlException, DataFileIOException, IOException {
        for (Path p : paths) {
            String safePath = p.getSafePath();
            stats.setCurScanPath(safePath);

            // Every path reaching here was registered by getPathsToScan, unless the stats were
            // changed in between.
            ScanPath scanPath = stats.getScanPath(safePath);
            if (scanPath == null) {
                log.warn(msgShort("Missing scan path stats for safePath=" + safePath));
                continue;
            }

            if (!scanPath.isMissing()) {
                File file = new File(safePath);

                // Special case for Macintosh volumes: a backup path under /Volumes/ allows following volumes.
                ctx.followVolumes = SystemProperties.isOs(Os.Macintosh) && safePath.startsWith("/Volumes/");

                FileId parentFileId = FileId.getParentFileId(file);
                FileStat fileStat = FileStat.getFileStat(file);
                checkFiles(ctx, fileStat, parentFileId, true /* topLevel */);
            }

            // Save every path, since it can take a long time to scan all the backup paths
            stats.setLastScanDate(System.currentTimeMillis());
            stats.save();
        }
    }

    //
    //
    // IScheduledFilePaths implementations
    //
    //

    /**
     * @see com.renrilin.backup.watcher.IScheduledFilePaths#handleScheduledFileActions(Collection<ScheduledFileAction>)
     */
    public void handleScheduledFileActions(Collection<ScheduledFileAction> files) {
        try {
            log.debug(msgShort("START Handling scheduled files - " + scheduleFileInfo(files)));
            fileCheckStarted();

            for (ScheduledFileAction action : files) {
                // Check the files using the FM helper, add backup source files
                File file = action.getFile();
                FileId parentFileId = FileId.getParentFileId(file);
                FileStat fileStat = FileStat.getFileStat(file);

                // Each watched file gets its own non-scan Context. Metadata is always checked,
                // volumes are never followed, and a missing file queues a deleted tree.
                Context context = new Context(false);
                context.checkForMetadata = true;
                
                checkFiles(context, fileStat, parentFileId, false /* topLevel */);

            }

        } catch (DataFileIOException e) {
            DebugException d = new DebugException(
                    msg("DataFileIOException handling schedule file actions! " + e), e);
            log.warn(d.getMessage(), d);

        } catch (BplusTreeCleared e) {
            DebugException d = new DebugException(
                    msg("BplusTreeCleared handling schedule file actions...rescan!" + e), e);
            log.warn(d.getMessage(), d);
            rsrc.rescanDueToError(this);

        } catch (ControlException e) {
            // This is a debug message because it is thrown when the scanner or the watcher
            // is not running, which also happens during a normal shutdown.
            log.debug(msg("Watcher is not running...stopped file system check."));

        } catch (Throwable e) {
            DebugException d = new DebugException(
                    msg("Unexpected Exception while handling watched files. " + e), e);
            log.warn(d.getMessage(), d);
        } finally {
            // In finally, so targets leave the file-check state and the selector is woken even
            // after a failure.
            fileCheckDone();
            log.debug(msgShort("DONE Handling scheduled files - " + scheduleFileInfo(files)));
        }
    }

    private String scheduleFileInfo(Collection<ScheduledFileAction> files) {
        int numFiles = files.size();
        long size = 0;
        int numChildren = 0;
        long sizeOfChildren = 0L;
        for (ScheduledFileAction f : files) {
            size += f.getFileSize();
            numChildren += f.getNumChildren();
            sizeOfChildren += f.getSizeOfChildren();
        }
        return "#files=" + numFiles + ", size=" + size + ", #children=" + numChildren + ", sizeOfChildren="
                + sizeOfChildren;
    }

    /**
     * @see com.renrilin.backup.watcher.IScheduledFilePaths#handleScheduledFileQueueChange(ScheduledFileQueue.ScheduledFileStats)
     */
    public void handleScheduledFileQueueChange(ScheduledFileQueue.ScheduledFileStats scheduledFileStats) {
        log.trace(msgShort("START Handling queue change notification. scheduledFileStats=" + scheduledFileStats));

        BackupClient[] targets = getTargets();
        for (BackupClient target : targets) {
            FileTodoStats ftsStats = target.getStats().getFileTodoStats(getId());
            ftsStats.updateScheduleFileStats(scheduledFileStats);
            rsrc.sendEvent(new BackupStatsChangedEvent(target));
        }

        log.trace(msgShort("DONE Handling queue change notification."));
    }

    /**
     * scan is true for a full file-system scan and false for watcher checks. followVolumes and
     * checkForMetadata are set per check by the caller.
     */
    private class Context {
        private final boolean scan;
        private boolean followVolumes;
        private boolean checkForMetadata;

        private Context(boolean scan) {
            this.scan = scan;
        }

    }

    //
    //
    // Core helpers
    //
    //

    /**
     * Check files...
     * 
     * @param ctx A scan context with conditions for scanning such as check for metadata, follow volumes, etc.
     * @param fileStat The FileStat.
     * @param parentFileId The parent FileId of the File.
     * @param topLevel True if the file is a top level file, false otherwise.
     * @throws ControlException If the Scanner is no longer running.
     * @throws DataFileIOException If there is an issue accessing the manifest.
     * @throws BplusTreeCleared
     */
    private void checkFiles(Context ctx, FileStat fileStat, FileId parentFileId, boolean topLevel)
            throws ControlException, DataFileIOException, BplusTreeCleared {
        // Checked on every file, so a stop request cuts the recursive walk short.
        rsrc.check(this, ctx.scan);
        if (!isSelected(fileStat)) {
            return;
        }

        // Special case for Macintosh volumes, to avoid extra scanning
        if (SystemProperties.isOs(Os.Macintosh) && !ctx.followVolumes && fileStat.isDirectory()
                && fileStat.getSafePath().startsWith("/Volumes/")) {
            return;
        }

        try {
            FileId fileId = FileId.getFileId(fileStat.getSafePath());

            // A path that is gone during a full scan is ignored here, because the deleted check
            // after the scan handles it. Only watcher checks queue a deleted tree.
            if (fileStat.exists()) {
                // Add it to each backup target
                BackupFile backupFile = addFileToAll(ctx, fileStat, fileId, parentFileId, topLevel);

                // Add the children
                boolean directory = backupFile.isDirectory();
                if (directory) {
                    addChildFiles(ctx, fileStat, fileId);
                }

                // Add the file or directory to the watcher, just if the file exists during the scan.
                if (ctx.scan && config.watchFiles.getValue() && rsrc.getBackupPathsListener() != null) {
                    if (directory) {
                        rsrc.getBackupPathsListener().addBackupDirectory(backupFile.getSourceFile());
                    } else {
                        rsrc.getBackupPathsListener().addBackupFile(backupFile.getSourceFile());
                    }
                }
                
                // manually watch the file if it matches any patterns we've specified.
                if (ctx.scan && manualFileWatchPatterns != null && manualFileWatchPatterns.getValue().match(fileStat.getSafePath())) {
                    if (log.isTraceEnabled()) {
                        log.trace(msg("Start manual watch of file=" + fileStat));
                    }
                    rsrc.addBackupFileToManualWatcher(fileStat.getFile());
                }

            } else if (!ctx.scan) {
                // This file no longer exists...backup will delete it
                addDeletedTreeToAll(fileId);
            }

        } catch (ControlException e) {
            throw e;

        } catch (DataFileIOException e) {
            throw e;

        } catch (BplusTreeCleared e) {
            throw e;

        } catch (Throwable e) {
            // An OutOfMemoryError is reported as an event rather than logged and skipped.
            if (e instanceof OutOfMemoryError) {
                rsrc.sendEvent(new OutOfMemoryEvent(this, (OutOfMemoryError) e,
                        "OutOfMemoryError checking files...closing all target manifests!"));
            } else {
                String msg = msg("Exception adding source file...skipping - fileStat=" + fileStat + ", " + e);
                log.warn(msg, new DebugException(msg, e));
            }
        }
    }

    /**
     * Unsupported special files are rejected first, and they are not counted as ignored. A
     * selected directory can still be dropped by the metadata handler's exclusion. Only files
     * rejected by the rules increase the ignored count.
     */
    private boolean isSelected(FileStat fileStat) {
        IMetadataHandler mh = rsrc.getMetadataHandler();
        if (!mh.isSupported(fileStat)) {
            // This file is a special file and not supported by backup.
            return false;
        }
        boolean selected = rules.isSelected(fileStat.getSafePath(), fileStat.isDirectory());
        if (selected) {
            if (fileStat.isDirectory()) {
                boolean excludedFromBackup = mh.isExcluded(fileStat);
                if (excludedFromBackup) {
                    log.debug(msgShort("Excluding from backup...skipping - " + fileStat));
                    return false;
                }
            }
            return true;
        }

        // A symlink that is selected when treated as a directory is itself included.
        if (fileStat.isSymlink() && rules.isSelected(fileStat.getSafePath(), true)) {
            log.info(msgShort("Including selected symlink directory " + fileStat));
            return true;
        }

        // Otherwise it wasn't included in selection
        stats.incrementNumIgnored();
        if (log.isTraceEnabled()) {
            log.trace(msgShort("Ignoring fileStat=" + fileStat));
        }
        return false;
    }

    private void addChildFiles(Context ctx, FileStat fileStat, FileId fileId)
            throws ControlException, IOException {
        // listFiles returns null when the directory cannot be read, so the subtree is skipped.
        // Recursion depth through checkFiles equals directory depth.
        File[] files = fileStat.getFile().listFiles();
        if (files != null && files.length > 0) {
            if (log.isTraceEnabled()) {
                log.trace(msgShort("..adding directory " + fileStat.getSafePath() + ", #files=" + files.length));
            }

            for (File child : files) {
                FileStat childFileStat = FileStat.getFileStat(child);
                checkFiles(ctx, childFileStat, fileId, false /* topLevel */);
            }
        }
    }

    private BackupFile addFileToAll(Context ctx, FileStat fileStat, FileId fileId, FileId parentFileId,
            boolean topLevel) throws IOException {

        if (log.isTraceEnabled()) {
            log.trace(msgShort("Adding file to all - fileId=" + fileId + ", " + fileStat));
        }

        BackupFile backupFile = new BackupFile(fileId, parentFileId, fileStat);
        synchronized (ftsMonitor) {
            boolean newFile = true;
            FileTodoIndex fileTodoIndex = FileTodoIndex.newIndex(
                backupFile,
                true,
                fileStat.length(),
                fileStat.lastModified(),
                false);

            // A non-null result means the set already held this file, as on a second visit within
            // one scan. The old entry's length is subtracted before the new one is counted, so the
            // totals do not count the file twice.
            FileTodoIndex existing = fileTodoSet.addFileTodoIndex(fileTodoIndex);
            if (existing != null) {
                // If this was an existing index...
                if (fileTodoIndex != existing) {
                    // ...and this is a rescan...so make the stats consistent
                    stats.decrementStats(backupFile, existing.getSourceLength());
                    stats.incrementStats(fileStat, ctx.scan);
                }
            } else {
                // This is a new index
                stats.incrementStats(fileStat, ctx.scan);
            }
        }

        BackupClient[] targets = getTargets();
        if (targets.length > 0) {
            for (BackupClient target : targets) {
                target.getBackupQueue().addFile(getId(), backupFile, fileStat, topLevel, ctx.checkForMetadata);
            }
        }

        return backupFile;
    }

    private void clearGlobalFileTodos() throws ControlException {
        rsrc.check(this, true);
        synchronized (ftsMonitor) {
            try {
                log.debug(msg("Clearing global file todo set."));
                fileTodoSet.clear();
            } catch (IOException e) {
                String msg = msg("Exception clearing global file todo set! " + e);
                log.warn(msg, new DebugException(msg, e));
            }
        }
    }

    private void clearTargetFileTodos() throws ControlException {
        rsrc.check(this, true);
        BackupClient[] targets = getTargets();
        for (BackupClient target : targets) {
            target.clearFileTodos(getId());
        }
    }

    private void checkAllForDeleted() throws ControlException {
        try {
            stats.setCheckingForDeletes(true);
            log.debug(msg("Checking all backup targets for deleted files."));
            BackupClient[] targets = getTargets();
            for (BackupClient target : targets) {
                checkForDeleted(target);
            }
        } finally {
            stats.setCheckingForDeletes(false);
        }
    }

    /**
     * Check each entry in the FMF against this set of file todos. If the file is not in the set of file todos, then it
     * hasn't been backed up this round, so we can safely mark it deleted. This can only be done on a full file system
     * scan!
     * 
     * @param target The target to check for deleted files.
     * <p>
     * If there is a legacy record for a parent of the path set, we also will intentionally mark that record
     * deleted from the FMF.
     */
    private void checkForDeleted(BackupClient target) throws ControlException {
        Manifest manifest = target.getManifestMgr().openManifest();
        if (manifest == null) {
            log.info(msg("Failed to open Manifest during check for deleted...skipping"));
            return;
        }
        try {
            log.debug(msg("Start looking for deleted files in FMF. target=" + target));
            Stopwatch st = new Stopwatch();
            int numDeleted = 0;
            int numRemoved = 0;

            ICipherPair cipher128 = rsrc.getDefaultCipherPair128();

            FileManifest fm = manifest.getFileManifest();
            IOIterator<FileId> iter = fm.fileIdIterator();
            while (iter.hasNext()) {
                FileId fileId = iter.next();
                // Checked for every entry so that a stop request interrupts a long manifest walk.
                rsrc.check(this, true);

                boolean exists;
                synchronized (ftsMonitor) {
                    FileTodoIndex index = fileTodoSet.getFileTodoIndex(fileId);
                    exists = index != null;
                }

                // If it doesn't exist in the current file todos, then it wasn't scanned
                if (!exists) {
                    SecureFileVersion entry = fm.getSecureBackupFileVersion(fileId);
                    if (entry != null && !entry.getVersion().isDeleted()) {
                        try {
                            BackupFile backupFile = entry.getBackupFile().toBackupFile(cipher128);

                            // Don't mark deleted if it doesn't start with a currently selected root
                            Path path = backupFile.getPath();
                            boolean selected = rules.isWithinPathSet(path);
                            if (selected) {
                                boolean hasRoot = rsrc.getRootPaths().hasRoot(path);
                                if (hasRoot) {
                                    boolean excluded = rules.isExcluded(path);
                                    if (excluded) {
                                        // Remove file todo index...to follow normal conventions, we will remove the file from
                                        // the target's archive even if it was uploaded as a part of another manifest.
                                        target.getBackupQueue().addRemovedFileTodoIndex(getId(), backupFile);
                                        numRemoved++;
                                    } else {
                                        // Don't mark the files deleted in the case of
                                        //  1) the backup file is a resource file and...
                                        //  2) its parent is in the file todo set 
                                        if (backupFile.isResourceFile()) {
                                            FileId parentFileId = backupFile.getParentFileId();
                                            synchronized (ftsMonitor) {
                                                if (fileTodoSet.getFileTodoIndex(parentFileId) != null) {
                                                    continue;
                                                }
                                            }
                                        }

                                        // This won't be done if it was already marked deleted or if it doesn't exist
                                        if (target
                                                .getBackupQueue()
                                                .addDeletedFileTodoIndex(getId(), backupFile, entry.getVersion())) {
                                            numDeleted++;
                                        }
                                    }
                                }
                            } else {
                                // This file is outside the path set; look for legacy parent records and remove them.
                                if (!backupFile.getFileId().equals(FileId.getFileId(path.getSafePath()))) {
                                    // The FileId was not calculated on the path itself, and it is outside of our rules... 
                                    if (rsrc.getRootPaths().hasRoot(path)) {
                                        log.info(msgShort("Removing old legacy parent of path set file! "
                                                + backupFile));
                                        if (target.getBackupQueue().addDeletedFileTodoIndex(
																							  getId(), backupFile, entry.getVersion())) {
                                            numDeleted++;
                                        }
                                    }
                                }
                            }

                        } catch (CryptoException e) {
                            log.warn(msg("CryptoException looking for deleted files in FMF - entry=" + entry
                                    + ", target=" + target + ", " + e), e);
                        }
                    }
                }
            }

            log.debug(msg("Done looking for deleted files in FMF - numDeleted=" + numDeleted + ", numRemoved="
                    + numRemoved + ", time(ms)=" + st.stop() + ", target=" + target));

        } catch (ControlException e) {
            throw e;

        } catch (IOException e) {
            log.warn(msg("IOException looking for deleted files in FMF - target=" + target + ", " + e), e);

        } finally {
            // The manifest is always closed, even after a ControlException or an IOException.
            target.getManifestMgr().closeManifest(manifest);
        }
    }

    private void commitGlobalTodos() {
        try {
            synchronized (ftsMonitor) {
                fileTodoSet.commit();
            }
        } catch (BplusTreeCleared e) {
            DebugException d = new DebugException(
                    msg("BplusTreeCleared committing global file todos...rescan!" + e), e);
            log.warn(d.getMessage(), d);
            rsrc.rescanDueToError(this);

        } catch (IOException e) {
            String msg = msg("Exception committing global file todos! " + e);
            log.warn(msg, new DebugException(msg, e));
        }
    }

    private void addDeletedTreeToAll(FileId fileId) throws Exception {
        BackupClient[] targets = getTargets();
        if (targets.length > 0) {
            for (BackupClient target : targets) {
                target.getBackupQueue().addDeletedTree(getId(), fileId);
            }
        }
    }

    private void scanStarted() throws IOException {
        BackupClient[] targets = getTargets();
        for (BackupClient target : targets) {
            target.getBackupQueue().scanStarted(getId());
        }
    }

    private void scanStopped(boolean completed) {
        commitGlobalTodos();
        int numFiles = stats.getTotalFiles();
        long numBytes = stats.getTotalSize();

        BackupClient[] targets = getTargets();
        for (BackupClient target : targets) {
            target.getBackupQueue().scanDone(getId(), numFiles, numBytes);
        }

        rsrc.sendEvent(new ScanStoppedEvent(getId(), completed, stats));
        sendStatsChanged();
    }

    private void sendStatsChanged() {
        rsrc.sendEvent(new ScanStatsChangedEvent(getId(), stats));
    }

    private void fileCheckStarted() throws IOException {
        // This indicates that a file check is being done since it was notified.
        BackupClient[] targets = getTargets();
        for (BackupClient target : targets) {
            target.getBackupQueue().fileCheckStarted(getId());
            rsrc.sendEvent(new BackupStatsChangedEvent(target));
        }
    }

    /**
     * Wakeup the backup selector once the file check is done.
     */
    private void fileCheckDone() {
        try {
            BackupClient[] targets = getTargets();
            for (BackupClient target : targets) {
                target.getBackupQueue().fileCheckDone(getId());
            }
            sendStatsChanged();
        } finally {
            rsrc.wakeupBackupSelector(WakeupCode.FileCheckDone);
        }
    }

    //
    //
    // Volume helpers
    //
    //

    /**
     * When a volume is added that holds a missing path, restart scanning.
     * 
     * @param volume the Volume that was added.
     * @return whether or not a missing volume was added back.
     */
    boolean volumeAdded(Volume volume) {
        boolean missingAdded = false;
        File root = volume.getRootDir();
        if (this.missingPaths.size() > 0) {
            Path rootPath = new Path(FileUtility.getSafePath(root), true);
            // Iterating a synchronizedSet requires holding its lock by hand; add and clear lock on
            // their own.
            synchronized (missingPaths) {
                for (Path path : missingPaths) {
                    if (rootPath.contains(path)) {
                        log.info(msgShort("Root added for a missing path=" + path));
                        missingAdded = true;
                    }
                }
            }
        }
        // A returning volume clears the last scan and turns on deletes. The next scan then starts
        // fresh and can mark files that vanished while the volume was away.
        if (missingAdded) {
            boolean checkForDeleted = hasScanIntervalBeenReached();
            log.info(msgShort("Missing paths have been added, rescanning - checkForDeleted=" + checkForDeleted));
            clearLastScan();
            setCheckForDeletes(true);
        }
        return missingAdded;
    }

    /**
     * When a volume is removed, accumulate a missing paths list.
     * 
     * @param volume the Volume that was removed.
     */
    void volumeRemoved(Volume volume) {
        File root = volume.getRootDir();
        // Run through the backup paths and add this if it starts under one of the top level paths
        // to be notified when and if it comes back.
        if (stats.isScanning()) {
            Path rootPath = new Path(FileUtility.getSafePath(root), true);
            Collection<Path> paths = rules.getAllSelectedPaths();
            for (Path path : paths) {
                if (rootPath.contains(path)) {
                    log.info(msgShort("Root removed for a backup path=" + path));
                    this.missingPaths.add(path);
                }
            }
        }
    }

    //
    //
    // Target helpers
    //
    //

    public void setScanStatsInTarget(BackupClient target) {
        boolean scanning = stats.isScanning();
        int numFiles = stats.getTotalFiles();
        long numBytes = stats.getTotalSize();
        log.info(msgShort("Setting scan stats in target=" + target.getIdPair()
                + ", scanning=" + scanning + ", numFiles=" + numFiles + ", numBytes=" + numBytes + ", stats=" + stats));
        FileTodoStats ftsStats = target.getStats().getFileTodoStats(getId());
        ftsStats.setScanning(scanning);
        ftsStats.setNumFilesScanned(numFiles);
        ftsStats.setNumBytesScanned(numBytes);
    }

    /**
     * Removals run first. The guid set is taken after them, so a guid is compared only against
     * targets that are still valid. Guids with no known client are skipped.
     */
    void updateTargets(boolean setup) {
        // Delete removed targets...
        for (BackupClient target : getTargets()) {
            boolean valid = config.destinations.containsKey(target.getTargetId());
            if (!valid) {
                removeTarget(target);
            }
        }

        // ...then add new ones
        Set<Long> existingGuids = getTargetGuids();
        List<Long> assignedGuids = config.destinations.keySet();
        for (Long guid : assignedGuids) {
            boolean exists = existingGuids.contains(guid);
            if (!exists) {
                BackupClient target = rsrc.getBackupClient(guid);
                if (target != null) {
                    addTarget(target, setup);
                }
            }
        }
    }

    /**
     * Add a target to the registered map of targets, and if necessary, initialize a new copy of the global file todos.
     */
    private void addTarget(BackupClient target, boolean setup) {
        try {
            synchronized (targetsMonitor) {
                boolean added = add(target);
                if (added) {
                    if (setup) {
                        // If this is at start-up, the scan will probably fill it with updated todos.
                        target.addBackupFileTodoSet(getId(), null);
                    } else {
                        log.debug(msgShort("Adding a new target to backup set - target=" + target));
                        synchronized (ftsMonitor) {
                            target.addBackupFileTodoSet(getId(), fileTodoSet);
                        }
                    }
                }
            }
            setScanStatsInTarget(target);
        } catch (IOException e) {
            String msg = msg("Exception copying global file todo set...rescan " + e + ", target=" + target);
            log.warn(msg, new DebugException(msg, e));

            // Can't copy the global file todo set into it, so need to rescan this backup set
            rsrc.rescanDueToError(this);
        }
    }

    /**
     * Targets are matched by target id, not by object identity. A target already present is never
     * added twice.
     */
    private boolean add(BackupClient target) {
        assert target != null;
        synchronized (targetsMonitor) {
            for (BackupClient existing : this.targets) {
                if (existing.getTargetId() == target.getTargetId()) {
                    return false;
                }
            }
            // The array is replaced, never changed in place. Callers holding an array from
            // getTargets keep a stable snapshot while targets are added or removed.
            ArrayList<BackupClient> list = new ArrayList<BackupClient>(Arrays.asList(this.targets));
            list.add(target);
            this.targets = list.toArray(new BackupClient[list.size()]);
            return true;
        }
    }

    private void removeTarget(BackupClient target) {
        boolean removed = false;
        synchronized (targetsMonitor) {
            ArrayList<BackupClient> list = new ArrayList<BackupClient>(Arrays.asList(this.targets));
            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                BackupClient existing = (BackupClient) iterator.next();
                if (existing.getTargetId() == target.getTargetId()) {
                    iterator.remove();
                    removed = true;
                    break;
                }
            }
            if (removed) {
                this.targets = list.toArray(new BackupClient[list.size()]);
            }
        }
        if (removed) {
            target.deleteBackupFileTodoSet(getId());
        }
    }

    private BackupClient[] getTargets() {
        BackupClient[] targets;
        synchronized (targetsMonitor) {
            targets = this.targets;
        }
        return targets;
    }

    private Set<Long> getTargetGuids() {
        Set<Long> guids;
        synchronized (targetsMonitor) {
            guids = new HashSet<Long>(this.targets.length);
            for (BackupClient target : this.targets) {
                guids.add(target.getTargetId());
            }
        }
        return guids;
    }

    //
    //
    // Scan Interval helpers
    //
    //

    /**
     * Should a scan be run?
     * 
     * @param scanNow If the scan is being forced now, or not.
     * @return Whether or not a scan should be run.
     */
    boolean shouldScan(boolean scanNow) {
        boolean intervalReached = false;
        boolean shouldScan = false;
        if (scanNow) {
            log.info(msg("shouldScan: Scan now because 'scanNow' was issued."));
            shouldScan = true;
        } else if (isWithinRunWindow()) {
            shouldScan = scanRequired();
            if (!shouldScan) {
                intervalReached = hasScanIntervalBeenReached();
                shouldScan = intervalReached;
            }
        }

        // Deletes are turned on only when the scan was triggered by the interval. A scan from
        // scanNow or scanRequired leaves the flag as it was.
        if (shouldScan && !stats.shouldCheckForDeletes() && intervalReached) {
            stats.setCheckForDeletes(true);
            stats.save();
        }

        return shouldScan;
    }

    private boolean scanRequired() {
        long lastCompletedScanDate = stats.getLastCompletedScanDate();
        // 0 means no scan has ever completed; ScanTimeModifiedEvent relies on this to tell "never"
        // apart from "reset".
        if (lastCompletedScanDate == 0L) {
            log.info(msg("scanRequired: Scan now because there is no last completed scan date."));
            return true;
        }

        // If watching is on and there are paths, but the listener has none loaded, a scan is
        // needed to register them again.
        if (rsrc.getBackupPathsListener() != null && config.watchFiles.getValue() && !rules.isEmpty()) {
            if (!rsrc.getBackupPathsListener().hasBackupPaths()) {
                log.info(msg("scanRequired: PATHS LISTENER: Scan now because the paths listener does not have paths loaded."));
                return true;
            }
        }

        return false;
    }

    private boolean hasScanIntervalBeenReached() {
        try {
            long lastCompletedScanDate = stats.getLastCompletedScanDate();
            long now = System.currentTimeMillis();
            Date lastCompleted = new Date(lastCompletedScanDate);
            long scanInterval = config.scanInterval.getValue();

            // Minutely or hourly scan interval (less than one day)
            if (scanInterval < 86400000L) {
                if ((now - lastCompletedScanDate) > scanInterval) {
                    log.info(msg("hasIntervalBeenReached: MINUTELY/HOURLY: Scan now because scan interval has been reached - "
                            + "scanInterval=" + scanInterval + ", now=" + new Date(now) + ", lastCompleted="
                            + lastCompleted));
                    return true;
                }
                return false;
            }

            // Daily scan interval.
            String timeOfDay = config.scanTime.getValue();
            Date scanDate = Time.getTodayAtTimeOfDay(timeOfDay);

            // It must be after the scan date but within the two minute window to scan.
            long diff = now - scanDate.getTime();
            long window = 120000L;
            if (diff < 0 || diff > window) {
                return false;
            }

            // It must not have scanned too recently either.
            if ((now - lastCompletedScanDate) <= window) {
                return false;
            }

            // OK we are close to the time of day.  If the difference between this date and the last completed TOD
            // is greater than the scan interval, then we should scan.
            Date lastTOD = Time.getDateAtTimeOfDay(timeOfDay, lastCompleted);
            // Compares today's scan time with the scan time on the day of the last completed scan.
            // For example, with a two-day interval (172800000 ms) and a last scan on Monday,
            // Tuesday gives a difference of 86400000, which is less, so no scan. Wednesday gives
            // 172800000, which is not less, so it scans.
            if (scanDate.getTime() - lastTOD.getTime() < scanInterval) {
                return false;
            }

            // The scan interval has been reached.
            log.info(msg("hasIntervalBeenReached: DAILY: Scan now because scan interval has been reached - "
                    + "scanDate=" + scanDate + ", lastTOD=" + lastTOD + ", scanInterval=" + scanInterval + " ("
                    + Formatter.getElapsedTimeString(scanInterval) + ")" + ", now=" + new Date(now)
                    + ", lastCompleted=" + lastCompleted));
            return true;

        } catch (ParseException e) {
            String msg = msg("hasIntervalBeenReached: Exception getting scan interval " + e);
            log.warn(msg, new DebugException(msg, e));
            return false;
        }
    }

    //
    //
    // Config listeners
    //
    //

    private void addConfigListeners() {
        config.backupPaths.pathSet.addListener(
            configListener,
            BackupPathsConfig.Events.PathSetModifiedEvent.class);

        config.backupPaths.userExcludes.addListener(
            configListener,
            BackupPathsConfig.Events.UserExcludesModifiedEvent.class);

        systemExcludes.addListener(
            configListener,
            BackupConfig.Events.SystemExcludesModifiedEvent.class);
        
        manualFileWatchPatterns.addListener(
                configListener,
                BackupConfig.Events.ManualFileWatchPatternsModifiedEvent.class);

        // The scan interval and the scan time both raise ScanTimeModifiedEvent, so either change
        // goes through the same handler.
        config.scanInterval.addListener(
            configListener,
            BackupSetConfig.Events.ScanTimeModifiedEvent.class);

        config.scanTime.addListener(
            configListener,
            BackupSetConfig.Events.ScanTimeModifiedEvent.class);

        config.backupRunWindow.addListener(
            configListener,
            BackupSetConfig.Events.BackupRunWindowModifiedEvent.class);

        config.retentionPolicy.listenForRetentionPolicyChanges(configListener);

        config.retentionPolicy.backupFrequency.addListener(
            configListener,
            RetentionPolicyConfig.Events.BackupFrequencyModifiedEvent.class);

        config.watchFiles.addListener(
            configListener,
            BackupSetConfig.Events.WatchFilesModifiedEvent.class);

        config.destinations.addListener(
            configListener,
            BackupSetConfig.Events.DestinationsModifiedEvent.class);
    }

    private void removeConfigListeners() {
        config.backupPaths.pathSet.removeListener(configListener);
        config.backupPaths.userExcludes.removeListener(configListener);
        systemExcludes.removeListener(configListener);
        manualFileWatchPatterns.removeListener(configListener);
        config.scanInterval.removeListener(configListener);
        config.scanTime.removeListener(configListener);
        config.backupRunWindow.removeListener(configListener);
        config.retentionPolicy.stopListeningForRetentionPolicyChanges(configListener);
        config.retentionPolicy.backupFrequency.removeListener(configListener);
        config.watchFiles.removeListener(configListener);
        config.destinations.removeListener(configListener);
    }

    public final class ConfigListener {
        public void handleEvent(BackupPathsConfig.Events.PathSetModifiedEvent event) {
            config.backupPaths.setLastModifiedToNow();
            backupPathsChanged();
            rsrc.updateWatchPaths();
            rsrc.sendEvent(new BackupSetPathsChangedEvent(getId()));
        }

        public void handleEvent(BackupPathsConfig.Events.UserExcludesModifiedEvent event) {
            backupPathsChanged();
        }

        public void handleEvent(BackupConfig.Events.SystemExcludesModifiedEvent event) {
            backupPathsChanged();
        }
        
        public void handleEvent(BackupConfig.Events.ManualFileWatchPatternsModifiedEvent event) {
            backupPathsChanged();
        }

        public void handleEvent(BackupSetConfig.Events.BackupRunWindowModifiedEvent event) {
            rsrc.wakeupBackupSelector(WakeupCode.BackupRunWindowChanged);
            rsrc.wakeupBackupScanner();
        }

        /**
         * Also invoked for scan interval changes.
         */
        public void handleEvent(BackupSetConfig.Events.ScanTimeModifiedEvent event) {
            long lastCompletedScanDate = stats.getLastCompletedScanDate();
            if (lastCompletedScanDate > 0) {
                log.info(msg("ScanModifiedEvent: Resetting last completed scan date."));
                // Uses 1 rather than 0 because 0 means "never scanned" and makes scanRequired
                // force a scan at once. A value of 1 sits at the epoch, so the next interval or
                // time-of-day check under the new settings will pass. A value that is already 0 is
                // left alone.
                stats.setLastCompletedScanDate(1);
                stats.save();
            }
            rsrc.wakeupBackupScanner();
        }

        public void handleEvent(RetentionPolicyConfig.Events.RetentionPolicyModifiedEvent event) {
            config.backupPaths.setLastModifiedToNow();
            config.retentionPolicy.lastModified.setValue(System.currentTimeMillis());
            rsrc.sendEvent(new BackupSetRetentionPolicyChangedEvent(getId()));
        }

        /**
         * Both the schedule queue and every target's next backup time must follow the new
         * frequency.
         */
        public void handleEvent(RetentionPolicyConfig.Events.BackupFrequencyModifiedEvent event) {
            // update in the schedule queue
            rsrc.updateBackupFrequency(BackupSet.this, getScheduledDelay());
            // update next backup time in target
            BackupClient[] targets = getTargets();
            for (BackupClient target : targets) {
                target.setNextBackupTimestamp(getId(), "Backup frequency changed");
            }
        }

        public void handleEvent(BackupSetConfig.Events.WatchFilesModifiedEvent event) {
            rsrc.updateWatchPaths();
        }

        /**
         * Destination changes are applied through rsrc.updateBackupSets, which is outside this
         * class.
         */
        public void handleEvent(BackupSetConfig.Events.DestinationsModifiedEvent event) {
            config.backupPaths.setLastModifiedToNow();
            rsrc.updateBackupSets();
            rsrc.sendEvent(new BackupSetDestinationsChangedEvent(getId()));
        }
    }

    //
    //
    // Monitor classes
    //
    //
    private class FileTodoSetMonitor {
    }

    private class BackupClientsMonitor {
    }

    //
    //
    // Utility methods
    //
    //

    private String msgShort(String msg) {
        return "BSM:: SET-" + config.getId() + ": " + msg;
    }

    /**
     * Unlike msgShort, this appends the whole toString of the set.
     */
    private String msg(String msg) {
        return "BSM:: SET-" + config.getId() + ": " + msg + "; " + this;
    }

    /**
     * Ties are broken by id, so two sets compare equal only when their ids match.
     */
    public int compareTo(BackupSet other) {
        int compare = this.comparator.compare(this.config, other.config);
        if (compare == 0) {
            compare = getId().compareTo(other.getId());
        }
        return compare;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        builder.append("backupSetId=").append(getId());
        builder.append(", fileTodoSet=").append(fileTodoSet);
        builder.append(", rules=").append(rules);
        builder.append(", stats=").append(stats);
        builder.append(", #targets=").append(targets.length);
        builder.append("]");
        return builder.toString();
    }
}
