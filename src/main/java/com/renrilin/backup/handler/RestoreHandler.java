package com.renrilin.backup.handler;

import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.exception.QueueNotRunning;
import com.renrilin.backup.handler.rule.BackupRuleFactory;
import com.renrilin.backup.handler.rule.IBackupRule;
import com.renrilin.backup.handler.strategy.RestoreStrategy;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.message.restore.FileRestoreStartedMessage;
import com.renrilin.backup.message.restore.RestoreBackupDataMessage;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreMetadata;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.Control;
import com.renrilin.io.FileUtility;
import com.renrilin.io.path.Path;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.file.FileStat;
import com.renrilin.os.mac.appledouble.AppleDouble;
import com.renrilin.os.mac.metadata.ResourceForkFile;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.os.metadata.IMetadataHandler;
import com.renrilin.os.metadata.MetadataItem;
import com.renrilin.os.metadata.MetadataServices;
import com.renrilin.os.metadata.ResourceFile;
import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.os.win.io.NamedStreamFile;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Restores one file version.
 */
public final class RestoreHandler {
    private static final Logger log = LoggerFactory.getLogger(RestoreHandler.class.getName());

    private static final String TIME_FORMAT = "yyyy-MM-dd'T'HH-mm-ss";

    /** print progress of restore this often */
    private static final long PROGRESS_COUNT = 1000000L; // ~1MB

    private final RestoreEnv env;

    private final Control control;

    private final RestoreJob restoreJob;
    /** file version to be restored */
    private final SecureFileVersion secureFileVersion;

    /** restore tool to decompress and hash backup and source byte data */
    private RestoreTool restoreTool;

    private RestoreBlockChecksumHandler blockChecksumHandler;

    /** strategy for restoring a file, depends on backup rule */
    private RestoreStrategy restoreStrategy;

    private MetadataItem metadata;

    /** should we checksum the restored blocks after uncompressing/unencrypting them */
    private boolean checksumRestoreBlocks;

    private final Stopwatch stopwatch = new Stopwatch();

    /** total number of blocks to restore */
    private int numBlocksToRestore;

    /**
     * Counts only blocks written to the channel. It is compared with numBlocksToRestore to decide
     * when to finish.
     */
    private int numBlocksRestored;

    /** total number of bytes restored on this file */
    private long bytesRestored;

    /** every PROGRESS_COUNT bytes print number of bytes written */
    private long progressCount;

    /**
     * Set when this file was restored as a link to an earlier file. Data and metadata are then
     * skipped.
     */
    private boolean restoreHardlinked;

    @SuppressWarnings("deprecation")
    public RestoreHandler(RestoreEnv env, Control control, RestoreJob restoreJob, SecureFileVersion secureFileVersion)
            throws IOException {
        this.env = env;
        this.control = control;
        this.restoreJob = restoreJob;
        this.secureFileVersion = secureFileVersion;

        this.control.check();
    }

    public SecureFileVersion getSecureFileVersion() {
        return secureFileVersion;
    }

    /**
     * Closes the restore strategy, if any.
     */
    public void close() {
        if (restoreStrategy != null) {
            restoreStrategy.close();
        }
    }

    /**
     * Prepare to restore this file / directory
     * 
     * @param fileVersion
     * @param numBlocksToRestore
     * @param restoreMetadata
     * @param rule
     * @throws IOException
     */
    @SuppressWarnings("deprecation")
    public void initRestoreFile(FileVersion fileVersion, int numBlocksToRestore, RestoreMetadata restoreMetadata,
            IBackupRule rule) throws IOException {
        this.numBlocksToRestore = numBlocksToRestore;

        BackupConfig config = env.getBackupEntity().getBackupManager().getConfig();
        this.checksumRestoreBlocks = config.checksumIncomingRestoreData.getValue();

        // Backup-block and source checksums are both checked, or both skipped, by the same config
        // flag.
        this.blockChecksumHandler = new RestoreBlockChecksumHandler(checksumRestoreBlocks, checksumRestoreBlocks);
        String id = env.getBackupEntity().getIdPair() + ": fileId=" + secureFileVersion.getFileId();
        restoreTool = new RestoreTool(id, env.getBlockRestoreTool(), restoreJob.getBackupCiphers());

        String restorePath = restoreJob.getRestorePath();
        String outputPath = null;
        if (restorePath == null) {
            outputPath = fileVersion.getBackupFile().getSourcePath();
        } else {
            // if we are restoring to a specific folder then don't put the source machine drive letter into the
            // path
            String relativePath = getRelativePath(fileVersion, restoreJob);
            outputPath = restorePath + "/" + relativePath;
        }

        // if restoring all versions, rename the file inline to include the timestamp
        if (restoreJob.isAllVersions() && fileVersion.isFile()) {
            // TIME_FORMAT separates hours, minutes and seconds with '-', so the timestamp adds no
            // ':' to the name.
            outputPath = injectTimestamp(new File(outputPath), secureFileVersion.getTimestamp());
        }

        // restoring to Windows and not the same machine, need to fix invalid ":" in path...
        if (SystemProperties.isOs(Os.Windows)
                && env.getBackupEntity().getBackupManager().getSelf().getGuid() != restoreJob.getSourceId()) {
            // Only when restoring on Windows and the source id differs from this machine's guid.
            int firstColonInd = outputPath.indexOf(':');
            // Only acts when the path has two or more colons. The first colon, the drive letter's,
            // is kept and every later one becomes '_'. Example: C:/x:y/z:w becomes C:/x_y/z_w.
            if (firstColonInd > -1 && outputPath.indexOf(':', firstColonInd + 1) > -1) {
                outputPath = outputPath.substring(0, firstColonInd + 1)
                        + outputPath.substring(firstColonInd + 1).replace(':', '_');
            }
        }

        IMetadataHandler handler = MetadataServices.getInstance().getHandler();

        File outputFile = getRestoreOutputFile(fileVersion, outputPath, restoreJob);

        this.restoreStrategy = rule.getRestoreStrategy(this.control, this, fileVersion, outputFile, restoreJob);
        restoreStrategy.init();

        // Must follow restoreStrategy.init(), because getMetadataItem reads the strategy's output
        // file and file version. It also needs restoreTool, which is created above.
        setRestoreMetadata(restoreMetadata);

        // go ahead and create the directories now
        if (fileVersion.isDirectory()) {
            outputFile.mkdir();
        } // special files like pipes and everything else seems to create the output file from the start
        else if (fileVersion.isSpecialFile()) {
            boolean created = false;
            byte fileType = fileVersion.getVersion().getFileType();
            if (metadata != null) {
                if (FileStat.isFIFO(fileType)) {
                    created = handler.createFIFO(metadata);
                } else if (FileStat.isDevice(fileType)) {
                    created = handler.createDevice(metadata);
                }
            }
            // With no metadata, or when the handler can't create the FIFO or device, an empty
            // regular file takes its place.
            if (!created) {
                outputFile.createNewFile();
            }
        }

        // restore all hard links
        if (metadata != null && fileVersion.isFile()) {
            AMetadata aMetadata = metadata.getMetadata();
            // Only files with more than one link and a positive inode take part. The first path
            // restored for an inode is recorded, and later paths with that inode are linked to it.
            if (aMetadata != null && aMetadata.getHardLinkCount() > 1 && aMetadata.getInode() > 0) {
                // see if a hardlink file for this file has already been restored
                File existing = env.addRestoreHardlinkFile(aMetadata.getInode(), outputFile);
                // A non-null result is an earlier restored path with the same inode. The link is
                // made to it, and on success no block data is written for this file.
                if (existing != null) {
                    log.info("FOUND EXISTING HARDLINK FILE " + existing + " for " + outputFile);
                    boolean hardlinkCreated = handler.createHardlink(metadata, existing);
                    if (hardlinkCreated) {
                        env.addRestoreLinked(outputFile);
                        setRestoreHardlinked();
                    }
                }
            }
        } else if (fileVersion.isResourceFile() && outputFile instanceof ResourceFile) {
            ResourceFile resourceFile = (ResourceFile) outputFile;
            File actual = resourceFile.getActualFile();
            // if restore linked for the actual file, then we should skip restoring on the resource file
            if (env.isRestoreLinked(actual)) {
                setRestoreHardlinked();
            }
        }
    }

    /** return relative restored file path */
    @SuppressWarnings("deprecation")
    private final String getRelativePath(FileVersion fileVersion, RestoreJob job) throws IOException {
        // if the restore job has duplicate top level paths then we have to restore the full source path
        boolean duplicates = job.hasDuplicateTopLevelPaths();
        if (duplicates) {
            return fileVersion.getBackupFile().getSourcePath();
        } else {
            // determine which top level path is the parent of this current file this is part of the restore job
            // (e.g. /root1 and /root2/subdir for file /root2/subdir/dir/file will set parent to /root2/subdir

            Collection<Path> paths = job.getAllTopLevelPaths();
            for (Path otherPath : paths) {
                Path thisPath = fileVersion.getPath();
                // A file that is itself a top-level path leaves the loop and falls through to
                // return only its own name.
                if (otherPath.equals(thisPath)) {
                    // this path is in the top level path list, just take the last element
                    break;
                }

                if (otherPath.contains(thisPath)) {
                    String otherComparePath = otherPath.getComparePath();
                    String otherName = getRelativeRestoreName(otherPath.getName())
                            + (otherPath.isDirectory() ? "/" : "");
                    // Swaps the first match of the top-level path's compare path for its last name
                    // element, plus "/" when it is a directory. What follows it in the source path
                    // stays as it was.
                    String result = fileVersion.getBackupFile().getSourcePath()
                            .replaceFirst(quote(otherComparePath), escape(otherName));
                    return result;
                }
            }
        }

        // Reached for a top-level path, or when no top-level path contains the file. A Windows
        // root such as C:\ becomes C.
        return getRelativeRestoreName(fileVersion.getPath().getName());
    }

    private static String quote(String str) {
        // Wraps the path in \Q...\E so replaceFirst matches it as plain text, not as a regex.
        return "\\Q" + str + "\\E";
    }

    /** Escapes \ and $ so replaceFirst will take the string literally. **/
    private static String escape(String str) {
        // Backslashes must be escaped before '$', or the backslash added for '$' would be doubled.
        // Example: a$b becomes a\$b.
        return str.replace("\\", "\\\\").replace("$", "\\$");
    }

    /**
     * @param name
     * @return a relative path name. In Windows will take the root and remove the : and \ for use in relative path
     *         rebuild. Example, C:\ becomes C
     */
    private static final String getRelativeRestoreName(String name) {
        return FileUtility.isWindowsRoot(name) ? FileUtility.nonAbsolute(name) : name;
    }

    /**
     * @return the output file
     */
    public File getRestoreOutputFile() {
        return restoreStrategy != null ? restoreStrategy.getOutputFile() : null;
    }

    /**
     * After restore set, return the source file checksum. It is set in the {@link RestoreTool}
     * 
     * @return the source file checksum
     */
    public final MD5Value getRestoreChecksum() {
        return restoreTool.getFileMd5();
    }

    /**
     * Restore the file from the local manifest.
     * 
     * @return the {@link RestoreResult}, or null if the restore did not finish
     */
    public RestoreResult executeLocalRestore() throws QueueNotRunning, Exception {
        if (finer()) {
            log.trace(msg("Local restoring: " + secureFileVersion));
        }

        long start = System.currentTimeMillis();

        RestoreResult result = null;

        try {
            // just getting the timestamp, which is all we need to look up the file version
            FileVersion fileVersion = secureFileVersion.toFileVersion(restoreJob.getBackupCiphers()
                    .getDefaultCipherPair128());

            BackupFile backupFile = fileVersion.getBackupFile();
            // need to regenerate the filehistory object
            FileHistory fileHistory = env.getManifest().getFileManifest().getFileHistory(backupFile.getFileId());
            // get the version data to get the backup rule for this fileversion, allowing us to grab by rule for restore
            VersionData versionData = fileHistory.getVersionData(fileVersion.getTimestamp());
            if (versionData == null) {
                throw new Exception("Missing version data during restore! - " + this);
            }
            IBackupRule rule = BackupRuleFactory.getRuleById(versionData.getHandlerId());

            long[] blockList = fileHistory.getBlockList(fileVersion.getTimestamp());
            // A missing block list returns before initRestoreFile, so nothing is created on disk.
            if (blockList == null) {
                log.warn(msg("BAD block list, skipping local restore for file!"));
                // should be equivalent to unknown problem
                result = new RestoreResult(false, backupFile.getSourcePath()).setProblemUnknown();
                return result;
            }

            RestoreMetadata rm = getRestoreMetadata(fileHistory);

            // Called only once the block list is known. Its length becomes numBlocksToRestore.
            initRestoreFile(fileVersion, blockList.length, rm, rule);

            // if there are blocks to write to the file.. send them
            if (blockList.length > 0 && !isRestoreHardlinked()) {
                for (int i = 0; i < blockList.length; i++) {
                    long blockNumber = blockList[i];
                    // Checked before each block, so a stopped job ends between blocks.
                    control.check();

                    BackupData backupData = env.getManifest().getBackupData(blockNumber);
                    if (backupData == null || backupData.isRemoved()) {
                        throw new BlockNotFoundException(msg("Block NOT FOUND for blockNumber=" + blockNumber));
                    }

                    // The result is non-null only when the file finished or a block failed. Either
                    // one ends the loop.
                    result = restoreBackupData(backupData);
                    // Tracked even for the block that finished the file.
                    env.getRestoreQueue().trackRestoreData(backupData);
                    if (result != null) {
                        break;
                    }
                }
            } // no data to write in this file, still need to finish the restore
            else {
                if (finer()) {
                    log.trace(env.getBackupEntity().getIdPair() + ": No blocks.  Finish restore for "
                            + backupFile.getSourcePath());
                }

                // With no blocks, or a file restored as a link, 0 == 0 makes this call finish the
                // file at once.
                result = restoreBackupData(null);
            }
        } catch (BlockNotFoundException e) {
            log.warn(msg("BlockNotFoundException while local restoring. Skipping! e=" + e));

            // These failure results carry the file id in hex, not a path.
            result = new RestoreResult(false, secureFileVersion.getFileId().asHex()).setProblemUnknown();
        } catch (FileManifest.FileManifestEntryRemovedException e) {
            Exception d = new DebugException("FileManifestEntryRemovedException while local restoring. Skipping! " + e,
                    e);
            log.warn(d.getMessage(), d);
            result = new RestoreResult(false, secureFileVersion.getFileId().asHex()).setProblemUnknown();
        } catch (CryptoException e) {
            Exception d = new DebugException("CryptoException while local restoring. Skipping! " + e, e);
            log.warn(d.getMessage(), d);
            result = new RestoreResult(false, secureFileVersion.getFileId().asHex()).setProblemUnknown();
        } finally {
            // just in case we didn't get to the end of the file write to close it
            this.close();
        }

        if (finer()) {
            log.trace(msg("Done executing local restore. " + secureFileVersion.getVersion().getSourceLength()
                    + " bytes, time(ms): " + (System.currentTimeMillis() - start) + ", result=" + result));
        }

        return result;
    }

    private final RestoreResult finishRestore(RestoreStrategy strategy) {
        // metadata is always set by initRestoreFile through setRestoreMetadata, so it is non-null
        // here.
        RestoreResult result = new RestoreResult(metadata.getOutputFile().getAbsolutePath());

        // don't apply metadata if the hardlink path was applied
        if (isRestoreHardlinked()) {
            return result;
        }

        strategy.finishRestore(result, metadata);

        // Metadata is applied only after the strategy has finished with the file.
        this.applyMetadata(metadata);

        // apply all metadata that was deferred
        if (metadata.isDeferred()) {
            // Any items in the returned list are earlier deferred metadata and are applied now.
            List<MetadataItem> toApply = env.addDeferredRestoreMetadata(metadata);
            if (toApply != null && toApply.size() > 0) {
                for (MetadataItem prevItem : toApply) {
                    applyMetadata(prevItem);
                }
            }
        }
        return result;
    }

    /**
     * Build the metadata item for the output file
     */
    private MetadataItem getMetadataItem(long sourceLastModifed, AMetadata metadata) {
        File outputFile = restoreStrategy.getOutputFile();
        byte fileType = restoreStrategy.getFileVersion().getVersion().getFileType();

        // if this is a resource file, then the last modified issue needs to be set on the resource fork "file" that is
        // actually going to be the source of the data
        long lastMod = 0;
        // For a resource file the time is read from the actual data file as it is now, not from
        // the source version.
        if (outputFile instanceof ResourceFile) {
            File actual = ((ResourceFile) outputFile).getActualFile();
            lastMod = actual.lastModified();
        } else {
            lastMod = sourceLastModifed;
        }

        boolean originalLocation = restoreJob.isOriginalLocation();

        return new MetadataItem(outputFile, fileType, lastMod, metadata, originalLocation);
    }

    private void applyMetadata(MetadataItem item) {
        applyMetadata(restoreJob, item);
    }

    /**
     * Apply standard metadata and if interpreting original metadata, do so now.
     * 
     * @param restoreJob
     * @param item
     */
    public static void applyMetadata(RestoreJob restoreJob, MetadataItem item) {
        boolean deferred = false;
        boolean applied = true;
        byte fileType = item.getFileType();

        // set the last modified date
        {
            File lastModFile = null;
            long lastModified = item.getLastModified();

            // Symlinks get no last-modified time here, since File.setLastModified acts on the
            // link's target. For resource files it is set on the actual data file.
            if (FileStat.isSymlink(fileType) || FileStat.isResourceFile(fileType)) {
                if (FileStat.isResourceFile(fileType)) {
                    File out = item.getOutputFile();
                    if (out instanceof ResourceFile) {
                        lastModFile = ((ResourceFile) out).getActualFile();
                    }
                }
            } else {
                lastModFile = item.getOutputFile();
            }

            // A last-modified of 0 or less is left unset.
            if (lastModFile != null && lastModified > 0) {
                boolean modified = lastModFile.setLastModified(lastModified);
                // Failures on directories are not logged.
                if (!modified && !FileStat.isDirectory(fileType)) {
                    log.warn("Failed to restore last mod for " + lastModFile + ", lastModified="
                            + new java.util.Date(lastModified));
                }
            }
        }

        IMetadataHandler handler = MetadataServices.getInstance().getHandler();

        if (item.getMetadata() != null) {
            try {
                // When restoring elsewhere, the restore folder itself is one of the directories.
                // Its metadata is left as it is.
                if (FileStat.isDirectory(fileType) && !restoreJob.isOriginalLocation()) {
                    // skip applying metadata to the restore job path..
                    File outputFile = item.getOutputFile();
                    String restorePath = restoreJob.getRestorePath();
                    int compare = FileUtility.compareSafePaths(outputFile.getPath(), restorePath);
                    if (compare == 0) {
                        log.debug("Skip applying metadata for restore path file " + restorePath);
                    } else {
                        handler.applyMetadata(item);
                        deferred = item.isDeferred();
                        applied = item.isApplied();
                    }
                } else {
                    handler.applyMetadata(item);
                    deferred = item.isDeferred();
                    applied = item.isApplied();
                }
            } catch (Exception e) {
                String msg = "Failed to apply metadata. " + item + ", " + restoreJob + ", " + e;
                log.warn(msg, new DebugException(msg, e));
            }
        }

        // apply owner now
        // if metadata is deferred as well then don't set because some folders may not be restored yet
        if (!deferred) {
            // Ownership is set when the handler did not apply the metadata, or when the job asks
            // for OS ids.
            if (!applied || restoreJob.isUseOsUids()) {
                changeOwnership(item.getOutputFile(), item.getFileType(), restoreJob.getOsUid(), restoreJob.getOsGid());
            }

            // not on a Mac: add the resource data of the Mac file to its AppleDouble file
            if (FileStat.isResourceFile(fileType) && !SystemProperties.isOs(Os.Macintosh) && fileType == 3) {
                File outputFile = item.getOutputFile();
                File dataFile = ResourceForkFile.getActualFileFromSafeOutputFile(outputFile);
                if (dataFile != null) {
                    try {
                        // add the resource fork data to the dot file
                        File dotFile = AppleDouble.addResouceData(dataFile, outputFile);
                        // Once its data is in the AppleDouble dot file, the separate output file
                        // is removed, and ownership is set on the dot file instead.
                        outputFile.delete();
                        outputFile = dotFile;
                        changeOwnership(outputFile, fileType, restoreJob.getOsUid(), restoreJob.getOsGid());
                    } catch (Throwable e) {
                        DebugException d = new DebugException(
                                "Exception appending resource data to the AppleDouble file for " + outputFile + ", " + e,
                                e);
                        log.warn(d.getMessage(), d);
                    }
                }
            }
        }
    }

    private static void changeOwnership(File outputFile, byte fileType, long osUid, long osGid) {
        // set the owner now: never on Windows, nor for file type 3 on a Mac
        if (!SystemProperties.isOs(Os.Windows)) {
            if (fileType != 3 || !SystemProperties.isOs(Os.Macintosh)) {
                if (osUid > -1) {
                    // A gid of -1 falls back to the uid, and a uid of -1 leaves ownership
                    // unchanged. lchown changes a symlink itself, not its target.
                    if (osGid == -1) {
                        osGid = osUid;
                    }
                    if (finer()) {
                        log.trace("Changing owner/group to: " + osUid + "/" + osGid + " for " + outputFile);
                    }
                    PosixFileCommands.lchown(outputFile, (int) osUid, (int) osGid);
                }
            }
        }
    }

    /**
     * Restore by sending the file's blocks to the remote end.
     * 
     * @return the {@link RestoreResult} for the file
     */
    public RestoreResult executeRemoteRestore() throws QueueNotRunning, Exception {
        if (finer()) {
            log.trace(msg("Remote restoring: " + secureFileVersion));
        }

        long start = System.currentTimeMillis();

        RestoreResult result = new RestoreResult(secureFileVersion.getFileId().asHex());

        try {
            // need to regenerate the filehistory object
            FileHistory fileHistory = env.getManifest().getFileManifest().getFileHistory(secureFileVersion.getFileId());

            // get the version data to get the backup rule for this fileversion, allowing us to grab by rule for restore
            VersionData versionData = fileHistory.getVersionData(secureFileVersion.getTimestamp());
            if (versionData == null) {
                throw new Exception("Missing version data during restore! - " + this);
            }

            long[] blockList = fileHistory.getBlockList(secureFileVersion.getTimestamp());
            if (blockList == null) {
                log.warn(msg("BAD block list, skipping remote restore for file!"));
                result.setProblemUnknown();
                return result;
            }

            RestoreMetadata rm = getRestoreMetadata(fileHistory);

            // send started message
            env.getBackupEntity().sendMessage(
                    new FileRestoreStartedMessage(secureFileVersion, versionData.getHandlerId(), blockList.length, rm));

            // if there are blocks to write to the file.. send them
            if (!secureFileVersion.isDirectory() && blockList.length > 0) {
                for (int i = 0; i < blockList.length; i++) {
                    long blockNumber = blockList[i];
                    control.check();

                    if (isRestoreHardlinked()) {
                        log.info(msg("Restore hardlinked indicated, stop sending data."));
                        break;
                    }

                    BackupData backupData = env.getManifest().getBackupData(blockNumber);
                    if (backupData == null || backupData.isRemoved()) {
                        throw new BlockNotFoundException(msg("Block NOT FOUND for blockNumber=" + blockNumber));
                    }

                    env.getBackupEntity().sendMessage(new RestoreBackupDataMessage(backupData));
                    env.getRestoreQueue().trackRestoreData(backupData);
                }
            }
        } catch (BlockNotFoundException e) {
            log.warn(msg("BlockNotFoundException while remote restoring. Skipping! " + e));

            // result starts with the file id, and only its problem is set on these failures.
            result.setProblemUnknown();
        } catch (FileManifest.FileManifestEntryRemovedException e) {
            Exception d = new DebugException("FileManifestEntryRemovedException while remote restoring. Skipping! " + e,
                    e);
            log.warn(d.getMessage(), d);
            result.setProblemUnknown();
        } finally {
            this.close();
        }

        if (finer()) {
            log.trace(msg("Done executing remote restore. " + secureFileVersion.getVersion().getSourceLength()
                    + " bytes, time(ms): " + (System.currentTimeMillis() - start) + ", result=" + result));
        }

        return result;
    }

    @SuppressWarnings("deprecation")
    private void setRestoreMetadata(RestoreMetadata restoreMetadata) {
        AMetadata aMetadata = null;
        if (restoreMetadata != null) {
            try {
                long blockNumber = restoreMetadata.getBlockNumber();
                byte type = restoreMetadata.getBlockType();
                MD5Value sourceStrongChecksum = restoreMetadata.getSourceStrongChecksum();
                ByteBuffer metadata = ByteBuffer.wrap(restoreMetadata.getData());

                // Only the number, source checksum, type and data come from the metadata block.
                // The other fields are -1 or null.
                BackupData bd = new BackupData(blockNumber, -1, -1, sourceStrongChecksum, (byte) -1, type,
                        null, metadata);

                // do not check the backup block checksum
                metadata = restoreTool.restoreBackupData(bd, new RestoreBlockChecksumHandler(false, true), false);

                if (metadata != null) {
                    aMetadata = MetadataServices.getInstance().buildMetadata(metadata);
                }
            } catch (Exception e) {
                // On failure aMetadata stays null, so the hardlink, FIFO and device steps are
                // skipped for this file.
                log.warn(msg("Exception building restore metadata! " + e));
            }
        }

        // Always set, even without restore metadata. finishRestore and the hardlink checks read
        // it.
        this.metadata = getMetadataItem(secureFileVersion.getVersion().getSourceLastModified(), aMetadata);
    }

    /**
     * Write the data block to the output file and finish the restore once all blocks are written.
     * 
     * @param backupData
     *            the block to write, or null to only check whether the restore is done
     */
    public RestoreResult restoreBackupData(BackupData backupData) {
        RestoreResult result = null;

        RestoreStrategy strategy = this.restoreStrategy;
        try {

            if (backupData != null) {
                // A block is written and counted only when the strategy has a channel. Only
                // counted blocks move numBlocksRestored toward numBlocksToRestore.
                if (strategy != null && strategy.getFileChannel() != null) {
                    // need to uncompress and decrypt the data, and do so before knowing where its going to be put
                    ByteBuffer restoredData = restoreTool.restoreBackupData(backupData, this.blockChecksumHandler, true);

                    FileChannel channel = strategy.getFileChannel();

                    // write the block of data to the channel
                    int bytesWritten;
                    int len = 0;
                    // A channel write may take only part of the buffer. This repeats until the
                    // buffer is empty or a write returns 0, and len sums what was actually
                    // written.
                    do {
                        bytesWritten = channel.write(restoredData);
                        len += bytesWritten;
                    } while (restoredData.hasRemaining() && bytesWritten > 0);

                    // update some counters
                    this.numBlocksRestored++;
                    this.bytesRestored += len;
                    this.progressCount += len;
                }
            }

            // done is also true when numBlocksToRestore is 0, for an empty file or one marked
            // hardlinked, so a call with null backupData still runs finishRestore.
            boolean done = this.numBlocksToRestore == this.numBlocksRestored;
            if (done) {
                result = finishRestore(strategy);

                log.debug(env.getBackupEntity().getRemoteId() + ": Restored " + strategy.getOutputFile() + ", "
                        + this.bytesRestored + " bytes, time(ms)=" + stopwatch.stop());
            } else if (this.progressCount >= PROGRESS_COUNT) {
                log.debug(env.getBackupEntity().getRemoteId() + " .." + this.bytesRestored + " bytes restored, "
                        + this.numBlocksRestored + "/" + numBlocksToRestore + " blocks, " + strategy.getOutputFile());

                this.progressCount = 0;
            }
        } catch (Exception e) {
            log.info(msg("Exception restoring! backupData=" + backupData + ", " + e), e);
            // Any exception while writing or finishing gives a failed result for the output path,
            // instead of propagating.
            result = new RestoreResult(false, strategy.getOutputFile().getAbsolutePath());
        }

        return result;
    }

    /**
     * Determine the output file, placing it under the nearest existing parent below the restore path.
     * 
     * @param fileVersion
     * @param outputPath
     * @param job
     * @return the file for output
     * @throws IOException
     */
    @SuppressWarnings("deprecation")
    private final File getRestoreOutputFile(FileVersion fileVersion, String outputPath, RestoreJob job)
            throws IOException {
        String restorePath = job.getRestorePath();
        // if the restore job has duplicate top level paths then we have to restore the full path
        boolean duplicates = job.hasDuplicateTopLevelPaths();
        File file = fileVersion.getFile(outputPath);

        if (restorePath != null && !duplicates) {
            File restoreFile = new File(restorePath);
            File parentFile = file.getParentFile();

            // Walks up past missing parents until one exists or the restore folder is reached, and
            // keeps only the file's name at each step. Example: restore folder /r and target
            // /r/a/b/f with /r/a missing gives /r/a/f, then /r/f, and stops at /r.
            while (parentFile != null && !parentFile.equals(restoreFile) && !parentFile.exists()) {
                parentFile = parentFile.getParentFile();
                if (parentFile != null) {
                    file = fileVersion.getFile(parentFile.getAbsolutePath() + "/" + file.getName());
                }
            }
        }

        FileUtility.ensurePath(file);

        if (file instanceof ResourceFile) {
            // Windows named stream, restored to a safe file when not on Windows
            if (file instanceof NamedStreamFile) {
                if (!SystemProperties.isOs(Os.Windows)) {
                    file = ((NamedStreamFile) file).getSafeOutputFile();
                    log.debug("Changed path for Windows named stream - new path: " + file);
                }
            } // Mac resource fork, restored to a safe file when not on a Mac
            else if (file instanceof ResourceForkFile) {
                if (!SystemProperties.isOs(Os.Macintosh)) {
                    file = ((ResourceForkFile) file).getSafeOutputFile();
                    log.debug("Changed path for Mac resource file to - new path: " + file);
                }
            }
        }

        return file;
    }

    /**
     * Zeroing numBlocksToRestore makes the next restoreBackupData call finish at once, with no
     * data written. initRestoreFile calls this before any block, while numBlocksRestored is still
     * 0.
     */
    public void setRestoreHardlinked() {
        this.restoreHardlinked = true;
        this.numBlocksToRestore = 0;
    }

    public boolean isRestoreHardlinked() {
        return this.restoreHardlinked;
    }

    @SuppressWarnings("deprecation")
    private RestoreMetadata getRestoreMetadata(FileHistory fileHistory) throws IOException {
        RestoreMetadata rm = null;
        VersionData versionData = fileHistory.getVersionData(secureFileVersion.getTimestamp());
        if (versionData != null) {
            long metadataBlockNum = versionData.getMetadataBlockNumber();
            // -1 means the version has no metadata block, and null is returned.
            if (metadataBlockNum != -1L) {
                BackupData data = env.getManifest().getBackupData(metadataBlockNum);
                if (data != null && !data.isRemoved()) {
                    rm = new RestoreMetadata(data.getBlockNumber(), data.getDataBuffer().array(),
                            data.getSourceStrongChecksum(), data.getType());
                } else {
                    log.warn(msg("Block not found for metadata - metadataBlockNum=" + metadataBlockNum));
                }
            }
        }

        return rm;
    }

    private final String injectTimestamp(File path, long timestamp) {
        return FileUtility.prepend(path, Time.getTimeString(new Date(timestamp), TIME_FORMAT) + ".");
    }

    private static final boolean finer() {
        return log.isTraceEnabled();
    }

    private final String msg(String msg) {
        // Appends toString, so every log line names the entity, file id and counters.
        return msg + "; " + this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(LangUtils.getClassShortName(this.getClass())).append("@").append(this.hashCode()).append("[ ");
        sb.append(env.getBackupEntity().getIdPair());
        sb.append(": fileId=").append(secureFileVersion.getFileId());
        sb.append(", numBlocksToRestore=").append(numBlocksToRestore);
        sb.append(", numBlocksTransferred=").append(numBlocksRestored);
        sb.append(", bytesRestored=").append(bytesRestored);
        sb.append(", progressCount=").append(progressCount);
        sb.append(", ").append(stopwatch);
        sb.append(", ").append(env.getBackupEntity());
        sb.append("]");
        return sb.toString();
    }

    /**
     * These callbacks only log a failed checksum.
     */
    private final class RestoreBlockChecksumHandler extends RestoreTool.RestoreBlockHandler {

        public RestoreBlockChecksumHandler(boolean validateBackupChecksum, boolean validateSourceChecksum) {
            super(validateBackupChecksum, validateSourceChecksum);
        }

        @Override
        public void backupBlockChecksumFailed(BackupData backupData, MD5Value checksum) {
            log.warn(msg("Restore: Restore block failed backup MD5 checksum! backupData=" + backupData
                    + ", backupChecksum=" + checksum));
        }

        @Override
        public void sourceBlockChecksumFailed(BackupData backupData, MD5Value checksum) {
            log.warn(msg("Restore: Restore block failed source MD5 checksum! backupData=" + backupData
                    + ", sourceChecksum=" + checksum));
        }
    }

    /**
     * An IOException subtype, which both execute methods catch to turn a missing block into a
     * failed result for this file.
     */
    public static class BlockNotFoundException extends IOException {
        private static final long serialVersionUID = -2158910402584894975L;

        public BlockNotFoundException(String s) {
            super(s);
        }
    }
}
