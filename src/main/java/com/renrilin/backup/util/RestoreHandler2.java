/*
 * Restores one backed-up file version to disk and then reapplies its times, attributes and
 * ownership. initRestoreFile must run first: it works out the output path, builds the RestoreTool
 * and the rule's RestoreStrategy, decodes the stored metadata, creates directories or special
 * files, and marks hardlinked copies as already done. Each later restoreBackupData call writes one
 * block into the strategy's file channel and counts it. When numBlocksRestored reaches
 * numBlocksToRestore, the restore finishes through finishRestore and applyMetadata.
 * executeLocalRestore runs this whole sequence from the local manifest, turns known failures into
 * failed results, and always closes the strategy.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.exception.QueueNotRunning;
import com.renrilin.backup.handler.RestoreTool;
import com.renrilin.backup.handler.rule.BackupRuleFactory;
import com.renrilin.backup.handler.rule.IBackupRule;
import com.renrilin.backup.handler.strategy.RestoreStrategy;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreMetadata;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.Control;
import com.renrilin.io.FileUtility;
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
import java.util.Date;
import java.util.List;

final class RestoreHandler2 {

	private static final Logger log = LoggerFactory.getLogger(RestoreHandler2.class.getName());

	/**
	 * Puts hyphens rather than colons in the time part, so the injected prefix stays usable in a
	 * file name.
	 */
	private static final String TIME_FORMAT = "yyyy-MM-dd'T'HH-mm-ss";
	/**
	 * Number of bytes between progress log lines; progressCount goes back to 0 after each line.
	 */
	private static final long PROGRESS_COUNT = 1000000;

	private final RestoreEnv2 env;
	private final Control control;

	private final RestoreJob restoreJob;
	private final SecureFileVersion secureFileVersion;

	/**
	 * These four are null until initRestoreFile sets them; restoreBackupData and finishRestore
	 * rely on them.
	 */
	private RestoreTool restoreTool;
	private RestoreBlockChecksumHandler blockChecksumHandler;
	private RestoreStrategy restoreStrategy;
	private MetadataItem metadata;

	/**
	 * Read from config on each initRestoreFile call; it turns on both the backup and the source
	 * block checksum checks.
	 */
	private boolean checksumRestoreBlocks;

	private final Stopwatch stopwatch = new Stopwatch();

	/**
	 * The restore counts as complete when these two are equal, so setting numBlocksToRestore to 0
	 * finishes it without any data.
	 */
	private int numBlocksToRestore, numBlocksRestored;
	/**
	 * bytesRestored is the running total; progressCount counts only the bytes since the last
	 * progress log.
	 */
	private long bytesRestored, progressCount;
	private boolean restoreHardlinked;

	public RestoreHandler2(RestoreEnv2 env, Control control, RestoreJob restoreJob,
			SecureFileVersion secureFileVersion) throws IOException {
		this.env = env;
		this.control = control;
		this.restoreJob = restoreJob;
		this.secureFileVersion = secureFileVersion;

		// Runs the same control check that the block loop runs before each block, before any
		// restore state is built.
		this.control.check();
	}

	public SecureFileVersion getSecureFileVersion() {
		return secureFileVersion;
	}

	public void close() {
		if (restoreStrategy != null) {
			restoreStrategy.close();
		}
	}

	/**
	 * Must be called before any restoreBackupData call; numBlocksToRestore is the count that the
	 * completion test compares against.
	 */
	public void initRestoreFile(FileVersion fileVersion, int numBlocksToRestore, RestoreMetadata restoreMetadata,
			IBackupRule rule) throws IOException {
		this.numBlocksToRestore = numBlocksToRestore;

		BackupConfig config = env.getConfig();
		this.checksumRestoreBlocks = config.checksumIncomingRestoreData.getValue().booleanValue();
		this.blockChecksumHandler = new RestoreBlockChecksumHandler(checksumRestoreBlocks, checksumRestoreBlocks);
		String id = env.getBackupId().toString() + ": fileId=" + secureFileVersion.getFileId();

		this.restoreTool = new RestoreTool(id, env.getBlockRestoreTool(), restoreJob.getBackupCiphers(), env
				.getBackupId());

		String restorePath = restoreJob.getRestorePath();
		String outputPath = null;
		// With no restore path the file goes back to its source path; otherwise the source path is
		// joined under the restore path with a "/".
		if (restorePath == null) {
			outputPath = fileVersion.getBackupFile().getSourcePath();
		} else {
			String relativePath = getRelativePath(fileVersion, restoreJob);
			outputPath = restorePath + "/" + relativePath;
		}
		// For an all-versions restore, each file version's path gets its timestamp prefix,
		// formatted with TIME_FORMAT and followed by a dot.
		if (restoreJob.isAllVersions() && fileVersion.isFile()) {
			outputPath = injectTimestamp(new File(outputPath), secureFileVersion.getTimestamp());
		}

		if (SystemProperties.isOs(Os.Windows)) {
			// For example, "D:/r" joined with "C:/data/a.txt" gives "D:/r/C:/data/a.txt"; every
			// colon after the first becomes '_', which gives "D:/r/C_/data/a.txt".
			int firstColonInd = outputPath.indexOf(':');
			if (firstColonInd > -1 && outputPath.indexOf(':', firstColonInd + 1) > -1) {
				outputPath = outputPath.substring(0, firstColonInd + 1)
						+ outputPath.substring(firstColonInd + 1).replace(':', '_');
			}
		}

		IMetadataHandler handler = MetadataServices.getInstance().getHandler();

		// Create the output file
		File outputFile = getRestoreOutputFile(fileVersion, outputPath, restoreJob);
		// The strategy must exist and be initialised before setRestoreMetadata, because
		// getMetadataItem reads its output file and file version, and setRestoreMetadata uses
		// restoreTool.
		this.restoreStrategy = rule.getRestoreStrategy(control, restoreTool, fileVersion, outputFile, restoreJob);
		this.restoreStrategy.init();
		setRestoreMetadata(restoreMetadata);

		// Make sure appropriate files are created
		if (fileVersion.isDirectory()) {
			outputFile.mkdir();
		} else if (fileVersion.isSpecialFile()) {
			// A FIFO or device node is created only when metadata was decoded; a missing handler
			// result or any other type falls back to an empty plain file.
			boolean created = false;
			byte fileType = fileVersion.getVersion().getFileType();
			if (metadata != null) {
				if (FileStat.isFIFO(fileType)) {
					created = handler.createFIFO(metadata);
				} else if (FileStat.isDevice(fileType)) {
					created = handler.createDevice(metadata);
				}
			}
			if (!created) {
				// default to creating a plain file
				outputFile.createNewFile();
			}
		}

		if (metadata != null && fileVersion.isFile()) {
			AMetadata aMetadata = metadata.getMetadata();
			// The env keeps one output file for each inode; if a file with the same inode was
			// already restored, this one is linked to it, and no data is written if the link
			// succeeds.
			if (aMetadata != null && aMetadata.getHardLinkCount() > 1 && aMetadata.getInode() > 0) {
				// optimize for hardlinks
				File existing = env.addRestoreHardlinkFile(aMetadata.getInode(), outputFile);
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
			// optimize for hardlinks
			ResourceFile resourceFile = (ResourceFile) outputFile;
			// A resource file is also treated as done when its data file was already restored as a
			// link.
			File actual = resourceFile.getActualFile();
			if (env.isRestoreLinked(actual)) {
				setRestoreHardlinked();
			}
		}
	}

	/**
	 * Returns the full backed-up source path unchanged; the caller joins it under the restore
	 * path.
	 */
	private final String getRelativePath(FileVersion fileVersion, RestoreJob restoreJob) throws IOException {
		return fileVersion.getBackupFile().getSourcePath();
	}

	public File getRestoreOutputFile() {
		return restoreStrategy != null ? restoreStrategy.getOutputFile() : null;
	}

	/**
	 * Restores this file version from the local manifest.
	 * 
	 * @return RestoreResult
	 * @throws Exception
	 */
	public RestoreResult executeLocalRestore() throws QueueNotRunning, Exception {
		if (finer()) {
			log.trace(msg("Local restoring: " + secureFileVersion));
		}

		long start = System.currentTimeMillis();
		RestoreResult result = null;
		try {
			// Decrypts the stored version with the job's ciphers; a CryptoException is caught
			// below and becomes a failed result.
			FileVersion fileVersion = secureFileVersion.toFileVersion(restoreJob.getBackupCiphers());

			BackupFile backupFile = fileVersion.getBackupFile();
			FileHistory fileHistory = env.getManifest().getFileManifest().getFileHistory(backupFile.getFileId());
			VersionData versionData = fileHistory.getVersionData(fileVersion.getTimestamp());
			if (versionData == null) {
				throw new Exception("Missing version data during restore! - " + this);
			}
			IBackupRule rule = BackupRuleFactory.getRuleById(versionData.getHandlerId());
			long[] blockList = fileHistory.getBlockList(fileVersion.getTimestamp());
			// The early return still runs the finally block; close() handles a strategy that was
			// never created.
			if (blockList == null) {
				log.warn(msg("BAD block list, skipping local restore for file!"));
				result = new RestoreResult(false, backupFile.getSourcePath()).setProblemUnknown();
				return result;
			}

			// The metadata block is read before initRestoreFile because init decodes it into the
			// MetadataItem.
			RestoreMetadata rm = getRestoreMetadata(fileHistory);

			// init restore file
			initRestoreFile(fileVersion, blockList.length, rm, rule);
			if (blockList.length > 0 && !isRestoreHardlinked()) {
				for (int i = 0; i < blockList.length; i++) {
					long blockNumber = blockList[i];
					// The control is checked before every block, so a stopped job ends between
					// blocks rather than in the middle of one.
					control.check();
					BackupData backupData = env.getManifest().getBackupData(blockNumber);
					if (backupData == null || backupData.isRemoved()) {
						throw new BlockNotFoundException(msg("Block NOT FOUND for blockNumber=" + blockNumber));
					}
					// restoreBackupData returns non-null only when the last block completes the
					// restore or a block fails, so either one ends the loop.
					result = restoreBackupData(backupData);
					if (result != null) {
						// finished!
						break;
					}
				}
			} else {
				// no blocks, finish restore
				if (finer()) {
					log.trace(env.getBackupId().toString() + ": No blocks.  Finish restore for " + backupFile.getSourcePath());
				}
				// An empty block list, or a file already restored as a link, finishes at once,
				// because 0 blocks to restore equals 0 restored.
				result = restoreBackupData(null);
			}
		} catch (BlockNotFoundException e) {
			log.warn(msg("BlockNotFoundException while local restoring. Skipping! e=" + e));
			result = new RestoreResult(false, secureFileVersion.getFileId().asHex()).setProblemUnknown();
		} catch (FileManifest.FileManifestEntryRemovedException e) {
			DebugException d = new DebugException("FileManifestEntryRemovedException while local restoring. Skipping! " + e,
					e);
			log.warn(d.getMessage(), d);
			result = new RestoreResult(false, secureFileVersion.getFileId().asHex()).setProblemUnknown();
		} catch (CryptoException e) {
			DebugException d = new DebugException("CryptoException while local restoring. Skipping! " + e, e);
			log.warn(d.getMessage(), d);
			result = new RestoreResult(false, secureFileVersion.getFileId().asHex()).setProblemUnknown();
		} finally {
			// Releases the strategy on every path, including the early return and any propagated
			// exception.
			close();
		}

		if (finer()) {
			log.trace(msg("Done executing local restore. " + secureFileVersion.getVersion().getSourceLength()
					+ " bytes, time(ms): " + (System.currentTimeMillis() - start) + ", result=" + result));
		}
		return result;
	}

	/**
	 * metadata is never null here, because setRestoreMetadata always assigns an item during
	 * initRestoreFile.
	 */
	private final RestoreResult finishRestore(RestoreStrategy strategy) {
		RestoreResult result = new RestoreResult(metadata.getOutputFile().getAbsolutePath());

		// A hardlinked file skips both the strategy's finish step and the metadata step and is
		// reported as a success.
		if (isRestoreHardlinked()) {
			// nothing left to do
			return result;
		}

		// finish restore
		strategy.finishRestore(result, metadata);

		// apply metadata
		applyMetadata(metadata);

		// For deferred metadata, the env returns a list of earlier items to apply now; they are
		// applied after this item.
		if (metadata.isDeferred()) {
			// apply deferred metadata
			List<MetadataItem> toApply = env.addDeferredRestoreMetadata(metadata);
			if (toApply != null && toApply.size() > 0) {
				for (MetadataItem prevItem : toApply) {
					applyMetadata(prevItem);
				}
			}
		}
		return result;
	}

	// builds the MetadataItem for the output file from the given restored metadata
	private MetadataItem getMetadataItem(long sourceLastModifed, AMetadata metadata) {
		File outputFile = restoreStrategy.getOutputFile();
		byte fileType = restoreStrategy.getFileVersion().getVersion().getFileType();

		long lastMod;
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
	 * Order: last-modified time first, then the platform handler's metadata, then ownership, and
	 * last the AppleDouble merge.
	 */
	public static void applyMetadata(RestoreJob restoreJob, MetadataItem item) {
		boolean deferred = false;
		boolean applied = true;

		byte fileType = item.getFileType();
		File lastModFile = null;
		long lastModified = item.getLastModified();
		// Symlinks get no time set; resource files set it on their data file only when the output
		// is a ResourceFile.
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

		// A time of 0 or less is skipped; a failure is logged for files but not for directories.
		if (lastModFile != null && lastModified > 0) {
			boolean modified = lastModFile.setLastModified(lastModified);
			if (!modified && !FileStat.isDirectory(fileType)) {
				log.warn("Failed to restore last mod for " + lastModFile + ", lastModified=" + new Date(lastModified));
			}
		}
		IMetadataHandler handler = MetadataServices.getInstance().getHandler();
		if (item.getMetadata() != null) { // No metadata to apply, nothing to do!
			try {
				// Outside the original location, a directory that is the restore path itself keeps
				// its own attributes.
				if (FileStat.isDirectory(fileType) && !restoreJob.isOriginalLocation()) {
					// Skip applying dir attributes to the restore path itself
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

		// Deferred items skip ownership and the AppleDouble merge here; they come back through
		// applyMetadata when the env later releases them.
		if (!deferred) {
			// Ownership is forced when the handler did not apply the metadata or when the job asks
			// for OS uids.
			if (!applied || restoreJob.isUseOsUids()) {
				changeOwnership(item.getOutputFile(), item.getFileType(), restoreJob.getOsUid(), restoreJob.getOsGid());
			}

			// put resource data back into the apple double resource fork file as its last step
			if (FileStat.isResourceFile(fileType) && !SystemProperties.isOs(Os.Macintosh)) {
				// Off a Mac, this file type's safe output file is merged into the AppleDouble file
				// that addResouceData returns; the safe file is deleted and the new file gets the
				// ownership.
				if (fileType == 3) {
					File outputFile = item.getOutputFile();
					File dataFile = ResourceForkFile.getActualFileFromSafeOutputFile(outputFile);
					if (dataFile != null) {
						try {
							File dotFile = AppleDouble.addResouceData(dataFile, outputFile);
							outputFile.delete();
							outputFile = dotFile;

							changeOwnership(outputFile, fileType, restoreJob.getOsUid(), restoreJob.getOsGid());
						} catch (Throwable e) {
							DebugException d = new DebugException("Exception appending resource data to the AppleDouble file for "
									+ outputFile + ", " + e, e);
							log.warn(d.getMessage(), d);
						}
					}
				}
			}
		}
	}

	/**
	 * For example, uid 501 and gid -1 become lchown(file, 501, 501).
	 */
	private static void changeOwnership(File outputFile, byte fileType, long osUid, long osGid) {

		// Never on Windows, nor for file type 3 on a Mac; a uid of -1 means no change, and a gid
		// of -1 falls back to the uid.
		if (!SystemProperties.isOs(Os.Windows) && (fileType != 3 || !SystemProperties.isOs(Os.Macintosh))
				&& osUid > -1) {
			if (osGid == -1) {
				osGid = osUid;
			}
			if (finer()) {
				log.trace("Changing owner/group to: " + osUid + "/" + osGid + " for " + outputFile);
			}
			PosixFileCommands.lchown(outputFile, osUid, osGid);
		}

	}

	/**
	 * A failure to decode is logged and leaves aMetadata null, but a MetadataItem is still built,
	 * so later steps always have the output file and times.
	 */
	private void setRestoreMetadata(RestoreMetadata restoreMetadata) {
		AMetadata aMetadata = null;
		if (restoreMetadata != null) {
			try {
				long blockNumber = restoreMetadata.getBlockNumber();
				byte type = restoreMetadata.getBlockType();
				MD5Value sourceStrongChecksum = restoreMetadata.getSourceStrongChecksum();
				ByteBuffer metadata = ByteBuffer.wrap(restoreMetadata.getData());
				// The -1 values fill fields that metadata decoding does not use; only the source
				// checksum is checked, not the backup checksum.
				BackupData bd = new BackupData(blockNumber, -1, -1, sourceStrongChecksum, (byte) -1, type, null, metadata);
				metadata = restoreTool.restoreBackupData(bd, new RestoreBlockChecksumHandler(false, true), false);
				if (metadata != null) {
					aMetadata = MetadataServices.getInstance().buildMetadata(metadata);
				}
			} catch (Exception e) {
				log.warn(msg("Exception building restore metadata! " + e));
			}
		}
		this.metadata = getMetadataItem(secureFileVersion.getVersion().getSourceLastModified(), aMetadata);
	}

	/**
	 * Restores a single block. If all blocks are restored, the restore is finished and the metadata applied.
	 */
	public RestoreResult restoreBackupData(BackupData backupData) {
		RestoreResult result = null;
		RestoreStrategy strategy = restoreStrategy;
		try {
			if (backupData != null && strategy != null && strategy.getFileChannel() != null) {
				ByteBuffer restoredData = restoreTool.restoreBackupData(backupData, blockChecksumHandler, true);
				FileChannel channel = strategy.getFileChannel();

				int len = 0;
				int bytesWritten;
				// A channel write can be partial, so it repeats until the buffer is drained or a
				// write returns 0.
				do {
					bytesWritten = channel.write(restoredData);
					len += bytesWritten;
				} while (restoredData.hasRemaining() && bytesWritten > 0);
				numBlocksRestored++;
				bytesRestored += len;
				progressCount += len;
			}

			// For example, with 3 blocks to restore, the third successful call makes the counts
			// equal and returns finishRestore's result.
			boolean done = (numBlocksToRestore == numBlocksRestored);
			if (done) {
				result = finishRestore(strategy);
				log.debug(env.getBackupId().getSourceGuid() + ": Restored " + strategy.getOutputFile() + ", " + bytesRestored
						+ " bytes, time(ms)=" + stopwatch.stop());
			} else if (progressCount >= PROGRESS_COUNT) {
				log.debug(env.getBackupId().getSourceGuid() + " .." + bytesRestored + " bytes restored, " + numBlocksRestored
						+ "/" + numBlocksToRestore + " blocks, " + strategy.getOutputFile());
				progressCount = 0;
			}
		} catch (Exception e) {
			// NO EXCEPTIONS ALLOWED!  All exceptions are considered file problems.
			log.info(msg("Exception restoring! backupData=" + backupData + ", " + e), e);
			// Any failure, including a failure in finishRestore, is returned as a failed result
			// for the output path instead of being thrown.
			result = new RestoreResult(false, strategy.getOutputFile().getAbsolutePath());
		}
		return result;
	}

	private final File getRestoreOutputFile(FileVersion fileVersion, String outputPath, RestoreJob job)
			throws IOException {
		File file = fileVersion.getFile(outputPath);
		// The parent path is ensured before mapping, which can change the file that is actually
		// written.
		FileUtility.ensurePath(file);
		if (file instanceof ResourceFile) {
			if (file instanceof NamedStreamFile) {
				if (!SystemProperties.isOs(Os.Windows)) { // only map named streams when restoring to other OSs
					file = ((NamedStreamFile) file).getSafeOutputFile();
					log.debug("Changed path for Windows named stream - new path: " + file);
				}
			} else if (file instanceof ResourceForkFile) {
				if (!SystemProperties.isOs(Os.Macintosh)) { // only map resource forks when restoring to other OSs
					file = ((ResourceForkFile) file).getSafeOutputFile();
					log.debug("Changed path for Mac resource file to - new path: " + file);
				}
			}
		}

		return file;
	}

	/**
	 * Flag to inform restore handler that this file's data is already restored (e.g. hard link).
	 */
	public void setRestoreHardlinked() {
		this.restoreHardlinked = true;
		this.numBlocksToRestore = 0;
	}

	/**
	 * Returns true if this file's data is already restored (e.g. hard link).
	 */
	public boolean isRestoreHardlinked() {
		return restoreHardlinked;
	}

	private RestoreMetadata getRestoreMetadata(FileHistory fileHistory) throws IOException {
		RestoreMetadata rm = null;
		VersionData versionData = fileHistory.getVersionData(secureFileVersion.getTimestamp());
		if (versionData != null) {
			long metadataBlockNum = versionData.getMetadataBlockNumber();
			// A metadata block number of -1 means no metadata; a missing or removed block is only
			// logged, and the restore goes on without metadata.
			if (metadataBlockNum != -1) {
				BackupData data = env.getManifest().getBackupData(metadataBlockNum);
				if (data == null || data.isRemoved()) {
					log.warn(msg("Block not found for metadata " + "- metadataBlockNum=" + metadataBlockNum));
				} else {
					rm = new RestoreMetadata(data.getBlockNumber(), data.getDataBuffer().array(), data
							.getSourceStrongChecksum(), data.getType());
				}
			}
		}
		return rm;
	}

	private final String injectTimestamp(File path, long timestamp) {
		// Passes the path and the formatted timestamp plus "." to FileUtility.prepend, which
		// builds the returned path.
		return FileUtility.prepend(path, Time.getTimeString(new Date(timestamp), TIME_FORMAT) + ".");
	}

	private static final boolean finer() {
		return log.isTraceEnabled();
	}

	private final String msg(String msg) {
		// Appends this handler's toString so each log line names the backup id, the file id and
		// the counters.
		return msg + "; " + this;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(LangUtils.getClassShortName(this.getClass())).append("@").append(this.hashCode()).append("[ ");
		sb.append(env.getBackupId()).append(": fileId=").append(secureFileVersion.getFileId());
		sb.append(", numBlocksToRestore=").append(numBlocksToRestore);
		// The label numBlocksTransferred shows numBlocksRestored.
		sb.append(", numBlocksTransferred=").append(numBlocksRestored);
		sb.append(", bytesRestored=").append(bytesRestored);
		sb.append(", progressCount=").append(progressCount);
		sb.append(", ").append(stopwatch);
		sb.append("]");
		return sb.toString();
	}

	/**
	 * An inner class, so its warnings use the handler's msg(); the constructor flags choose which
	 * of the two checksums are checked.
	 */
	private final class RestoreBlockChecksumHandler extends RestoreTool.RestoreBlockHandler {

		public RestoreBlockChecksumHandler(boolean validateBackupChecksum, boolean validateSourceChecksum) {
			super(validateBackupChecksum, validateSourceChecksum);
		}

		@Override
		public void backupBlockChecksumFailed(BackupData backupData, MD5Value checksum) {
			log.warn(msg("Restore: Restore block failed backup MD5 " + "checksum! backupData=" + backupData
					+ ", backupChecksum=" + checksum));
		}

		@Override
		public void sourceBlockChecksumFailed(BackupData backupData, MD5Value checksum) {
			log.warn(msg("Restore: Restore block failed source MD5 " + "checksum! backupData=" + backupData
					+ ", sourceChecksum=" + checksum));
		}
	}

	/**
	 * An IOException subclass that executeLocalRestore catches by name; other IOExceptions from
	 * init or writing are not caught there.
	 */
	public static class BlockNotFoundException extends IOException {

		private static final long serialVersionUID = -2158910402584894975L;

		public BlockNotFoundException(String s) {
			super(s);
		}
	}
}
