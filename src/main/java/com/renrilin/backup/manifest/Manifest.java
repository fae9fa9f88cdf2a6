package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupId;
import com.renrilin.backup.manifest.transaction.FileRemoved;
import com.renrilin.backup.manifest.transaction.FileTruncated;
import com.renrilin.backup.manifest.transaction.ManifestValidated;
import com.renrilin.backup.manifest.transaction.VersionAdded;
import com.renrilin.backup.manifest.transaction.VersionRemoved;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.BackupServerStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.ControlException;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.file.FileStat;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.ThrottlerManager;
import com.twmacinta.util.MD5;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A manifest is a wrapper for the block and file manifests. It
 * handles all of the operations between those two that are required to
 * store the contents of a backup file or fetch a particular backup file from the
 * manifest data. This is done using the above two data stores, but it provides
 * a unified interface to the two.
 */

public abstract class Manifest<S extends BackupStats,MM extends ManifestManager<S,?,?>> {
	private static final Logger log = LoggerFactory.getLogger(Manifest.class.getName());

	private final MM mgr;
	private final ManifestManager.DataFiles dataFiles;
	private final S stats;

	//---------------------------------------
	// Constructors
	//---------------------------------------

	Manifest(MM mgr) {
		this.mgr = mgr;
		this.dataFiles = mgr.getDataFiles();
		this.stats = mgr.getStats();
	}

	public boolean isOpen() {
		// This reports false when the manager supplied no data files.
		return this.dataFiles != null && this.dataFiles.isOpen();
	}

	//---------------------------------------
	// Clear Manifest
	//---------------------------------------

	/**
	 * Clears the manifest. This needs to be done when performing operations
	 * that need to shrink the manifest.
	 */
	void clearManifest() throws IOException {
		// first clear the transaction log, because if we fail to clear something
		// afterwards, that's okay as long as DBB does not receive a ManifestValidated message
		getTxLog().clear();
		// The file manifest is cleared before the block manifest. A failure between the two still
		// leaves the transaction log already emptied.
		getFileManifest().clear();
		getBlockManifest().clear();
	}

	//---------------------------------------
	// Helper Methods
	//---------------------------------------

	public TransactionLog getTxLog() {
		return dataFiles.getTransactionLog();
	}

	public FileManifest getFileManifest() {
		return dataFiles.getFileManifest();
	}

	public IBlockManifest getBlockManifest() {
		return dataFiles.getBlockManifest();
	}

	public ISourceBlockManifest getSourceBlockManifest() {
		// The block manifest must implement ISourceBlockManifest, otherwise this cast throws
		// ClassCastException.
		return (ISourceBlockManifest)dataFiles.getBlockManifest();
	}

	public IBlockArchive getBlockArchive() {
		// The block manifest must implement IBlockArchive, otherwise this cast throws
		// ClassCastException.
		return (IBlockArchive)dataFiles.getBlockManifest();
	}
	
	public BlockLookupCache getBlockLookupCache() {
		return dataFiles.getBlockLookupCache();
	}

	//---------------------------------------
	// Backup Operations
	//---------------------------------------

	public void saveSourceBlock(SourceBlock sourceBlock) throws IOException {
		getSourceBlockManifest().addBlockRecord(sourceBlock);
	}

	/**
	 * Stats must be BackupServerStats here, otherwise the cast fails. For example, a 4096-byte
	 * block adds 4096 to bytes sent and to the manifest size, and removes 4096 from the estimated
	 * free space.
	 */
	public synchronized int saveBackupData(BackupData backupData) throws IOException {
		// Write the data to the block archive
		this.getBlockArchive().addBlockRecord(backupData);

		int backupLength = backupData.getBackupLength();

		// update stats
		BackupServerStats bss = (BackupServerStats)stats;
		bss.incrementSessionActualBytesSent(backupLength);
		bss.adjustEstimatedFreeSpace(-backupLength);
		bss.adjustManifestSize(backupLength);
		return backupLength;
	}

	public synchronized BackupData getBackupData(long blockNumber) throws IOException {
		return this.getBlockArchive().getBackupData(blockNumber);
	}

	public synchronized void saveBackupFile(SecureFileVersion fileVersion, VersionData versionData, byte keepBlockState) throws IOException {
		commitFileVersion(fileVersion, versionData);

		// blocks are only marked as in-use when a keep state is requested, so that blocks still
		// needed are not deallocated by garbage collection
		if (BlockRecord.isKeepState(keepBlockState)) {
			// Block numbers come from the version whose timestamp matches versionData, not always
			// from the newest version in the history.
			FileHistory fh = this.getFileManifest().getFileHistory(fileVersion.getFileId());
			long[] numbers = fh.getBlockList(versionData.getTimestamp());
			if (numbers != null) {
				// can occasionally be null for truncated backup files
				// and therefore those files will not be protected from block deallocation
				if (finer()) { log.trace(msg("Marking blocks as in-use. keepBlockState=" + keepBlockState + ", #blocks" + numbers.length + ", " + fileVersion)); }
				// Blocks are marked as keep in ascending block-number order. The sort reorders the
				// array returned by getBlockList.
				Arrays.sort(numbers);
				IBlockManifest bmf = getBlockManifest();
				for (long blockNumber : numbers) {
					bmf.markAsKeep(blockNumber,keepBlockState);
				}
			}
		}

		if (finer()) { log.trace(msg("Done *saving* a backup file. " + fileVersion)); }
	}

	public synchronized void deleteBackupFile(SecureFileVersion fileVersion) throws IOException {
		// This check runs only when assertions are enabled. Without it, a non-deleted version is
		// committed with null version data.
		assert fileVersion.getVersion().isDeleted();
		commitFileVersion(fileVersion, null);
		if (finer()) { log.trace(msg("Done *deleting* a backup file. " + fileVersion)); }
	}

	/**
	 * @param fileVersion
	 * @param versionData - null if fileVersion represents a deleted file
	 * @throws IOException
	 */
	private void commitFileVersion(SecureFileVersion fileVersion, VersionData versionData) throws IOException {
		// Update the backup manifest with the new backupfile
		boolean newFile = this.getFileManifest().saveSecureBackupFileVersionData(fileVersion, versionData);

		// Add transaction record, keep it for last in case
		// a failure happens in the save above
		// regardless of whether the file is deleted or not, this must be added to the transaction log
		// since it signifies that a version has been added to BMF
		TransactionLog txLog = this.getTxLog();
		txLog.commitTransaction(new VersionAdded(fileVersion.getVersion().getTimestamp(), fileVersion.getFileId()));

		// update stats
		stats.incrementSessionFilesCompleted(1);
		// newFile is true only the first time a fileId enters the file manifest. Later versions of
		// the same file bump the completed count but not the file count.
		if (newFile) {
			// track total files backed up, not total versions backed up
			stats.adjustNumFilesBackedUp(1);
		}
	}

	public synchronized void removeBackupFile(FileId fileId, long timestamp, boolean commitTxRecord) throws IOException {
		Stopwatch stopwatch = new Stopwatch();

		// remove the backup file in the manifest
		FileManifest fm = this.getFileManifest();
		// removeBackupFile and truncateBackupFile make the same manifest change; they differ only
		// in the record type and its timestamp.
		fm.removeSecureBackupFile(fileId);

		// Add transaction record, keep it for last in case
		// a failure happens in the save above
		if (commitTxRecord) {
			TransactionLog txLog = getTxLog();
			txLog.commitTransaction(new FileRemoved(timestamp,fileId));
		}

		// update stats
		stats.adjustNumFilesBackedUp(-1);

		if (finer()) { log.trace(msg("Done *removing* a backup file - time (ms)=" + stopwatch.stop() + ", fileId=" + fileId + ", commitTxRecord=" + commitTxRecord)); }
	}

	public synchronized void truncateBackupFile(FileId fileId, boolean commitTxRecord) throws IOException {
		Stopwatch stopwatch = new Stopwatch();

		// remove the backup file in the manifest
		FileManifest fm = this.getFileManifest();
		fm.removeSecureBackupFile(fileId);

		// Add transaction record, keep it for last in case
		// a failure happens in the save above
		if (commitTxRecord) {
			// A truncation is stamped with the current time, while removeBackupFile uses the
			// caller's timestamp.
			long timestamp = System.currentTimeMillis();
			TransactionLog txLog = this.getTxLog();
			txLog.commitTransaction(new FileTruncated(timestamp,fileId));
		}
		// update stats
		stats.adjustNumFilesBackedUp(-1);

		if (finer()) { log.trace(msg("Done *truncating* a backup file - time (ms)=" + stopwatch.stop() + ", fileId=" + fileId + ", commitTxRecord=" + commitTxRecord)); }
	}

	//---------------------------------------
	// Restore Operations
	//---------------------------------------
	public synchronized Version getVersion(FileId fileId, long timestamp) throws IOException {
		VersionHistory versionHistory = this.getFileManifest().getVersionHistory(fileId);
		if (versionHistory != null) {
			return versionHistory.getVersion(timestamp);
		}
		return null;
	}

	public synchronized Version getLastVersion(FileId fileId) throws IOException {
		SecureFileVersion sfv = this.getFileManifest().getSecureBackupFileVersion(fileId);
		if (sfv != null) {
			return sfv.getVersion();
		}
		return null;
	}

	public synchronized Version getClosestVersion(FileId fileId, long timestamp) throws IOException {
		// A timestamp of 0 means the newest version.
		if (timestamp == 0) {
			return getLastVersion(fileId);
		}
		VersionHistory versionHistory = this.getFileManifest().getVersionHistory(fileId);
		if (versionHistory != null) {
			return versionHistory.getClosestVersion(timestamp);
		}
		return null;
	}

	public synchronized Collection<Version> getVersions(FileId fileId) throws IOException {
		VersionHistory versionHistory = this.getFileManifest().getVersionHistory(fileId);
		if (versionHistory != null) {
			return versionHistory.getAllVersions();
		}
		// Return an empty list rather than null, so callers can iterate without a null check.
		return new ArrayList<Version>(0);
	}

	public synchronized VersionSet getVersionSet(FileId fileId) throws IOException {
		Collection<Version> versions = getVersions(fileId);
		VersionSet versionSet = new VersionSet();
		if (versions != null) {
			versionSet.addAll(versions);
		}
		return versionSet;
	}

	public synchronized SecureFileVersion getFileVersion(FileId fileId, long timestamp) throws IOException {
		Version version = getVersion(fileId, timestamp);
		if (version != null) {
			return getFileVersion(fileId, version);
		}

		if (finer()) { log.trace("Version NOT found for fileId=" + fileId + ", timestamp=" + timestamp); }
		return null;
	}

	public synchronized SecureFileVersion getClosestFileVersion(FileId fileId, long timestamp) throws IOException {
		// A timestamp of 0 takes the current entry directly and skips the version-history lookup.
		if (timestamp == 0) {
			return getFileManifest().getSecureBackupFileVersion(fileId);
		}
		Version version = getClosestVersion(fileId, timestamp);
		if (version != null) {
			return getFileVersion(fileId, version);
		}

		if (finer()) { log.trace("*Closest* Version NOT found for fileId=" + fileId + ", timestamp=" + timestamp); }
		return null;
	}

	public synchronized SecureFileVersionSet getChildrenFileVersions(FileId fileId, long timestamp, boolean includeDeleted) throws IOException {
		// see corresponding method with params signature for javadocs
		return getChildrenFileVersions(fileId,timestamp,includeDeleted,null);
	}

	/**
	 * Returns immediate child file versions of fileId @ timestamp.
	 * @param fileId the fileId for the fileVersion you want the children of
	 * @param timestamp search timestamp
	 * @param includeDeleted true if deleted file versions should be included in the results
	 * @param batch see all children of fileId via an iterator
	 * @return immediate child file versions of fileId
	 */
	public synchronized SecureFileVersionSet getChildrenFileVersions(FileId fileId, long timestamp, boolean includeDeleted, FileVersionSetBatch batch) throws IOException {
		// fetch child file ids
		List<FileId> childFileIds = this.getFileManifest().getChildrenFileIds(fileId, batch);

		// adjust volumes
		if (childFileIds != null && childFileIds.size() > 0) {
			// This edits childFileIds in place, so the list returned by getChildrenFileIds must be
			// mutable.
			adjustMacVolumes(fileId,childFileIds);
		}

		// add closest versions for each child file id to set
		return getClosestFileVersion(childFileIds, timestamp, includeDeleted);
	}

	/**
	 * Adjusts the parent child relationship for mac volumes. When listing the root, the children of the
	 * volumes folders under '/' are added to the result, and '/' itself is dropped if all of its children
	 * were volumes folders. When listing '/', the volumes folders are removed from the result.
	 *
	 * @param fileId guid
	 * @param childFileIds (may be modified by this method)
	 */
	private final void adjustMacVolumes(FileId fileId, List<FileId> childFileIds) throws IOException {
		// if the root was the "parent", then the children will be '/' or "root"
		if (FileId.ROOT_ID.equals(fileId)) {
			// Iterate over a copy because the loop adds to and removes from childFileIds; changing
			// the list being iterated would throw ConcurrentModificationException.
			List<FileId> copy = new ArrayList<FileId>(childFileIds);
			for (FileId rootLevelFileId : copy) {
				if (FileId.SLASH_ID.equals(rootLevelFileId) || FileId.SLASH_ID_LEGACY.equals(rootLevelFileId)) {
					List<FileId> slashesChildFileIds = this.getFileManifest().getChildrenFileIds(rootLevelFileId);
					if (slashesChildFileIds != null) {
						List<FileId> additional = new ArrayList<FileId>();
						int numVolumes = 0;
						for (FileId slashChildFileId : slashesChildFileIds) {
							if (FileId.VOLUMES_ID.equals(slashChildFileId) || FileId.VOLUMES_ID_LEGACY.equals(slashChildFileId)) {
								numVolumes++;
								List<FileId> volumeChildFileIds = this.getFileManifest().getChildrenFileIds(slashChildFileId);
								if (volumeChildFileIds != null) {
									additional.addAll(volumeChildFileIds);
								}
							}
						}
						if (additional.size() > 0) {
							childFileIds.addAll(additional);
							// '/' is dropped only when every one of its children was a volumes
							// folder. If '/' has both a volumes folder and another folder, it
							// stays listed so the other folder remains reachable. If the volumes
							// folders have no children, nothing is added and '/' is kept.
							if (slashesChildFileIds.size() == numVolumes) {
								// all of the slashes file's children were volumes'...
								// we'll remove rootLevelFileId, since it is guid for '/', and we just added the
								// children of the volumes folder to the destination set
								childFileIds.remove(rootLevelFileId);
							}
						}
					}
				}
			}
		} else if (FileId.SLASH_ID.equals(fileId) || FileId.SLASH_ID_LEGACY.equals(fileId)) {
			// Removal goes through the iterator so the list can shrink while it is being walked.
			Iterator<FileId> iterator = childFileIds.iterator();
			while (iterator.hasNext()) {
				FileId childFileId = iterator.next();
				if (FileId.VOLUMES_ID.equals(childFileId) || FileId.VOLUMES_ID_LEGACY.equals(childFileId)) {
					// the contents of the volumes folder are already listed at the root level
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Returns the closest file versions from the set of specified file ids.
	 * @param fileIds set of ids to search for
	 * @param timestamp search timestamp
	 * @param includeDeleted true if deleted file versions should be included in the results
	 */
	public synchronized SecureFileVersionSet getClosestFileVersion(Collection<FileId> fileIds, long timestamp, boolean includeDeleted) throws IOException {
		SecureFileVersionSet fileVersionSet = new SecureFileVersionSet();
		if (fileIds != null && fileIds.size() > 0) {
			for (FileId fileId : fileIds) {
				SecureFileVersion fileVersion = getClosestFileVersion(fileId, timestamp);
				// Add files to the result if requested, or if they are not deleted
				if (shouldInclude(fileVersion, includeDeleted)) {
					fileVersionSet.add(fileVersion);
				} else {
					if (finer()) { log.trace("Skipping deleted fileVersion=" + fileVersion); }
				}
			}
		}
		return fileVersionSet;
	}

	/**
	 * A null file version is never included.
	 */
	private boolean shouldInclude(IFileVersion fileVersion, boolean includeDeleted) {
		if (fileVersion != null) {
			boolean deleted = fileVersion.getVersion().isDeleted();
			return !deleted || includeDeleted;
		}
		return false;
	}

	public synchronized SecureFileVersionSet searchForFileVersions(String searchRegex, long timestamp, boolean includeDeleted, ICipherPair cipher) throws IOException, CryptoException {
		return searchForFileVersions(searchRegex,timestamp,includeDeleted,cipher,null);
	}

	/**
	 * Returns all file versions whose path matches searchRegex up to, and including, timestamp.
	 * @param searchRegex the search expression
	 * @param timestamp search timestamp
	 * @param includeDeleted true if deleted file versions should be included in the results
	 * @param batch optional batch passed on to the file manifest search
	 */
	public synchronized SecureFileVersionSet searchForFileVersions(String searchRegex, long timestamp, boolean includeDeleted, ICipherPair cipher, FileVersionSetBatch batch) throws IOException,CryptoException {
		SecureFileVersionSet fileVersionSet = new SecureFileVersionSet();
		// get all backup files whose path matches searchRegex
		// we must use source path for searching here because the decrypting backupPath will make the search not work
		Collection<SecureFileVersion> fileVersions = getFileManifest().getFileVersionsBySourcePath(searchRegex,true,cipher,batch);

		// gather file versions at timestamp for each fileId
		if (timestamp == 0) {
			// do not need to get closest file version, if time stamp is 0
			for (SecureFileVersion fileVersion : fileVersions) {
				if (shouldInclude(fileVersion, includeDeleted)) {
					fileVersionSet.add(fileVersion);
				}
			}
		} else {
			for (SecureFileVersion fileVersion : fileVersions) {
				// For a non-zero timestamp, each match is looked up again by fileId, so the result
				// holds that file's closest version rather than the version the search matched.
				SecureFileVersion secureFileVersion = this.getClosestFileVersion(fileVersion.getFileId(), timestamp);
				if (shouldInclude(secureFileVersion, includeDeleted)) {
					fileVersionSet.add(secureFileVersion);
				}
			}
		}

		return fileVersionSet;
	}

	/**
	 * Recursively returns file contents of fileId up to, and including, timestamp.
	 */
	public synchronized FileContents getFileContents(FileId fileId, long timestamp, boolean includeDeleted, FileContents.ProgressCallback callback) throws IOException {
		// initialize
		boolean go = true;
		FileContents contents = new FileContents(fileId,callback);

		SecureFileVersion fileVersion = this.getClosestFileVersion(fileId, timestamp);
		// Add files to the result if requested, or if they are not deleted
		if (shouldInclude(fileVersion, includeDeleted)) {
			go = addFileContents(contents, fileVersion, timestamp, includeDeleted);
		} else {
			if (finer()) { log.trace("getFileContents(): Skipping deleted fileVersion=" + fileVersion); }
		}

		// The contents are marked done only when the walk finished without being stopped or
		// interrupted. An excluded top-level file also counts as done, with empty contents.
		if (go) {
			contents.setDone(true);
		}

		return contents;
	}

	private boolean addFileContents(FileContents contents, SecureFileVersion fileVersion, long timestamp, boolean includeDeleted) throws IOException {
		// add folder
		boolean go = true;
		FileId fileId = fileVersion.getFileId();
		if (!fileVersion.getVersion().isDeleted()) {
			go = contents.addToContents(fileVersion);
		} else {
			VersionHistory vh = this.getFileManifest().getVersionHistory(fileId);
			// A deleted folder is still listed, using its most recent non-deleted version, so its
			// children can be reached. If it never had a non-deleted version, it is not added, but
			// its children are still walked.
			Version lastNonDeletedVersion = vh != null ? vh.getClosestNonDeletedVersion(fileVersion.getTimestamp()) : null;
			if (lastNonDeletedVersion != null) {
				go = contents.addToContents(new SecureFileVersion(fileVersion.getBackupFile(), lastNonDeletedVersion));
			}
		}
		// add children
		if (go && !Thread.currentThread().isInterrupted()) {
			SecureFileVersionSet children = this.getChildrenFileVersions(fileId, timestamp, includeDeleted);
			if (children.size() > 0) {
				for (Object element : children.getFileVersions()) {
					fileVersion = (SecureFileVersion) element;

					// Add files to the result if requested, or if they are not deleted
					if (shouldInclude(fileVersion, includeDeleted)) {
						go = addFileContents(contents, fileVersion, timestamp, includeDeleted);
						// Returning false unwinds every level of the recursion, so one stop
						// request or interrupt ends the whole walk.
						if (!go || Thread.currentThread().isInterrupted()) {
							if (finer()) { log.trace("addFileContents(): interrupted"); }
							return false;
						}
					} else {
						if (finer()) { log.trace("addFileContents(): Skipping deleted fileVersion=" + fileVersion); }
					}
				}
			}
		} else {
			if (finer()) { log.trace("addFileContents(): interrupted"); }
			return false;
		}
		return true;
	}

	private SecureFileVersion getFileVersion(FileId fileId, Version version) throws IOException {
		SecureFileVersion fileVersion = null;
		SecureFileVersion entry = this.getFileManifest().getSecureBackupFileVersion(fileId);
		if (entry != null) {
			// The result pairs the file's current backup file record with the requested version.
			// It is null, with a warning, when the fileId has no entry.
			fileVersion = new SecureFileVersion(entry.getBackupFile(), version);
		} else {
			log.warn(msg("BackupFile not found for version - fileId=" + fileId + " " + version));
		}
		return fileVersion;
	}

	/**
	 * This removes the version without writing a transaction record. The backup file is still
	 * returned if the entry vanished during removal. The result is null only when fileId has no
	 * entry.
	 */
	synchronized SecureBackupFile rollbackVersion(FileId fileId, long timestamp) throws IOException {
		FileManifest fm = this.getFileManifest();
		FileManifest.FileManifestEntry entry = fm.getEntry(fileId);
		if (entry != null) {
			// grab version
			SecureFileVersion svf = entry.getSecureFileVersion();
			// remove version without committing a tx record
			try {
				FileHistory fileHistory = fm.getFileHistory(entry.getFileHistoryPointer());
				removeVersion(svf.getBackupFile(), timestamp, fileHistory, false);
			} catch (FileManifest.FileManifestEntryRemovedException e) {
				// this can happen for BAD manifest files that we try to repair when two or more files
				// have the same file id, yet point to different file histories.
				log.warn("Bad FMF entry was removed while rolling back a version, ignoring - fileId=" + fileId);
			}
			return svf.getBackupFile();
		}
		return null;
	}

	public synchronized void removeVersion(SecureBackupFile backupFile, long timestamp, FileHistory fileHistory, boolean commitTxRecord) throws IOException {
		// If the timestamp is missing, nothing is saved and no record is written; only a warning
		// is logged.
		Version version = fileHistory.getVersionData(timestamp);
		if (version != null) {
			// remove version data, and save file history
			fileHistory.removeVersionData(timestamp);

			// Update the backup manifest with the new backupfile
			saveModifiedBackupFile(backupFile, fileHistory);

			// Add transaction record, keep it for last in case
			// a failure happens in the save above
			if (commitTxRecord) {
				TransactionLog txLog = this.getTxLog();
				txLog.commitTransaction(new VersionRemoved(timestamp,backupFile.getFileId()));
			}

			if (finer()) { log.trace(msg("Done removing a version - backupFile=" + backupFile + ", timestamp=" + timestamp + ", " + fileHistory)); }
		} else {
			log.warn(msg("Failed to find Version during removeVersion! timestamp=" + timestamp + ", backupFile=" + backupFile + ", commitTxRecord=" + commitTxRecord + ", fileHistory=" + fileHistory));
		}
	}

	public synchronized void removeVersions(SecureBackupFile backupFile, FileHistory fileHistory, Collection<VersionData> versionsToRemove, boolean reverseOrder, boolean commitTxRecords) throws IOException {
		// With reverseOrder, versions are removed one at a time in the collection's order.
		// Otherwise a single bulk removal is used. Transaction records are always written in the
		// collection's order.
		if (reverseOrder) {
			// remove version data, and save file history
			for (VersionData versionData : versionsToRemove) {
				fileHistory.removeVersionData(versionData.getTimestamp());
			}
		} else {
			fileHistory.removeVersionDatas(versionsToRemove);
		}

		// Update the backup manifest with the new backupfile
		saveModifiedBackupFile(backupFile, fileHistory);

		// Add transaction records, keep it for last in case
		// a failure happens in the save above
		// regardless of whether the file is deleted or not, this must be added to the transaction log
		// since it signifies that a version has been removed from BMF
		if (commitTxRecords) {
			TransactionLog txLog = this.getTxLog();
			FileId fileId = backupFile.getFileId();
			for (VersionData versionData : versionsToRemove) {
				txLog.commitTransaction(new VersionRemoved(versionData.getTimestamp(),fileId));
			}
		}

		if (finer()) { log.trace(msg("Done removing versions - backupFile=" + backupFile + ", #versions removed=" + versionsToRemove.size() + ", commitTxRecords=" + commitTxRecords + ", " + fileHistory)); }
	}

	private void saveModifiedBackupFile(SecureBackupFile backupFile, FileHistory fileHistory) throws IOException {
		// When no versions remain, the file is removed from the manifest and the file count drops
		// by one. Otherwise the newest remaining version becomes the entry's version. commit() is
		// called only on the save path.
		Version lastVersion = fileHistory.getLastVersionData();
		if (lastVersion != null) {
			// put the updated file in the manifest file
			SecureFileVersion svf = new SecureFileVersion(backupFile, fileHistory.getLastVersionData());
			getFileManifest().saveSecureBackupFileVersionAndFileHistory(svf,fileHistory);
			getFileManifest().commit();
		} else {
			// if the backup file doesn't have any version data remaining in the file history, then, by definition,
			// it does not have a version, so remove it from the manifest file, so that we will not
			// try to restore versionless backup files
			log.debug(msg("Last version was removed so removing backup file for " + backupFile));
			getFileManifest().removeSecureBackupFile(backupFile.getFileId());
			stats.adjustNumFilesBackedUp(-1);
		}
	}

	//---------------------------------------
	// Cleanup / Repairs Operations
	//---------------------------------------

	/**
	 * Clear transaction log, and record transaction deletes the transaction log,
	 * recreates a new one, and puts one record in it to indicate that the manifest
	 * has been validated up to this record
	 *
	 * @param timestamp
	 */
	public synchronized void manifestValidated(long timestamp) throws IOException {
		TransactionLog txLog = this.getTxLog();
		// If the commit below fails after the clear, the log is left empty without a
		// ManifestValidated record.
		txLog.clear();
		txLog.commitTransaction(new ManifestValidated(timestamp));
		if (finer()) { log.trace(msg("Manifest Validated!")); }
	}

	public synchronized void addMissingParents(List<MissingParentItem> missingParents) throws IOException {
		FileManifest fmf = this.getFileManifest();
		for (MissingParentItem item : missingParents) {
			SecureFileVersion svf = item.getSecureFileVersion();
			// Parents already in the file manifest are skipped, so repeated items in the list do
			// not overwrite existing entries.
			if (!fmf.contains(svf.getFileId())) {
				log.info(msg("Saving missing parent - " + svf));

				boolean newFile = fmf.saveSecureBackupFileVersionData(svf, item.getVersionData());
				if (newFile) {
					// make sure this is not > 1, otherwise estimated free space is wrong!
					stats.adjustNumFilesBackedUp(1);
				}
			}
		}
	}

	public synchronized void buildMissingParentItems(List<MissingParentItem> missingParents, BackupFile child, ICipherPair blowfish128) throws IOException,CryptoException {
		try {
			// Each call builds the stub for one level and then recurses toward the root. Items are
			// therefore appended nearest parent first. The chain stops when a result is null or
			// the stub has no parent path.
			MissingParentResult result = buildMissingParent(this.mgr.getBackupId(), child, blowfish128);
			// result can be null when the BF should be filtered...
			if (result == null) {
				return;
			}
			missingParents.add(result.getItem());
			if (result.getParentPath() != null) {
				buildMissingParentItems(missingParents,result.getBackupFile(),blowfish128);
			}
		} catch (RuntimeException e) {
			// e.g. a path enclosed in single quotes can break fileId creation and therefore the BF creation
			DebugException d = new DebugException("RuntimeException building missing parent for child=" + child  + ", missingParents=" + missingParents + ", " + e, e);
			log.warn(d.getMessage(), d);
		}
	}



	public static MissingParentResult buildMissingParent(BackupId backupId, BackupFile child, ICipherPair blowfish128) throws ControlException, CryptoException {
		if (FileStat.isResourceFile(child.getFileType())) {
			log.trace("buildMissingParent(): " + backupId + " Ignoring resource file. " + child.getFileId());
			// we ignore resource files because they can have bogus file ids for parent file ids
			// that break the logic below.
			return null;
		}

		if (child.getParentFileId().equals(FileId.ROOT_ID)) {
			log.trace("buildMissingParent(): " + backupId + " Ignoring file because missing parent is ROOT. " + child.getFileId());
			// we ignore files who's missing parent is ROOT, because those are top level folders that are
			// backed up, and therefore, since they have no parent, we can't put in stub parent records for them.
			return null;
		}

		// set safe parent path
		boolean legacy = false;
		// The stub's path is the parent directory of the child's source path.
		String path = Path.getSafePath(Path.getParentPath(child.getSourcePath()));

		// set fileId
		FileId fileId = FileId.getFileId(path);
		// The stub must carry the id the child already points to. Try the current scheme first,
		// then the legacy scheme, and finally fall back to the child's recorded parent id so the
		// child still attaches.
		if (!fileId.equals(child.getParentFileId())) {
			// the fileId for the parent might be a legacy fileId, which we need to support,
			// so if our actual does not equal the expected, try the legacy fileId
			FileId tmpFileId = FileId.getFileIdLegacy(path);
			if (tmpFileId.equals(child.getParentFileId())) {
				log.debug("buildMissingParent(): " + backupId + " legacy fileId matches child's parentFileId! Using tmpFileId=" + tmpFileId + " instead of fileId=" + fileId);
				legacy = true;
				fileId = tmpFileId;
			} else {
				log.warn("buildMissingParent(): " + backupId + " fileId DOES NOT MATCH child's parentFileId! actual=" + fileId + ", child=" + child + ", USING child's parent file id!");
				fileId = child.getParentFileId();
			}
		}

		String parentPath = null;
		String tmp = Path.getParentPath(path);
		if (tmp != null) {
			parentPath = Path.getSafePath(tmp);
		}
		FileId parentFileId;
		// A top-level path gets ROOT_ID as its parent. A null parentPath also ends the recursion
		// in buildMissingParentItems.
		if (parentPath == null) {
			parentFileId = FileId.ROOT_ID;
		} else {
			// The legacy choice carries over to the grandparent id, so the next level up uses the
			// same id scheme as this stub.
			if (legacy) {
				parentFileId = FileId.getFileIdLegacy(parentPath);
			} else {
				parentFileId = FileId.getFileId(parentPath);
			}
		}
		byte fileType = (byte)1;
		BackupFile bf = new BackupFile(fileId,parentFileId,fileType,path);

		// we use the source path for the STUB checksum, since there is no data to get backed up
		// and the checksum value is of no use
		// make sure to NEVER USE THE SOURCE PATH FROM THE METADATA RECORD BELOW, SINCE IT IS NEVER SAVED!
		// REMEMBER FILE IDs MUST BE UNIQUE, and represent a file maximally including history...
		// do not use the source checksum here, because two source paths that are different could have the same checksum
		// this would lead to a possible collision when trying to restore!
		MD5 md5 = new MD5();
		// The checksum is derived from the path alone. This gives each distinct stub path its own
		// value.
		md5.update(path);
		MD5Value srcChecksum = new MD5Value(md5.getValue());

		// build the file history for the stub parent
		FileHistory fh = new FileHistory(fileId);
		// The same current time is used for both timestamps of the stub's version.
		long now = System.currentTimeMillis();
		// don't use a flag so that we know it is a folder, and not to restore
		// build the version data
		Version version = new Version(now,now,0L,srcChecksum,fileType);
		// The stub version lists no blocks, so there is no data to restore for it.
		VersionData versionData = fh.newVersionData(version,(short)4,-1L,null,new long[0]);
		fh.addVersionData(versionData);
		// build the secure backup file from the metadata
		FileVersion fv = new FileVersion(bf,version);
		SecureFileVersion svf = new SecureFileVersion(fv,blowfish128);

		return new MissingParentResult(new MissingParentItem(svf,versionData),bf,parentPath,parentFileId);
	}

	public static final class MissingParentResult {
		private final MissingParentItem item;
		private final BackupFile backupFile;
		private final String parentPath;
		private final FileId parentFileId;

		public MissingParentResult(MissingParentItem item, BackupFile backupFile, String parentPath, FileId parentFileId) {
			this.item = item;
			this.backupFile = backupFile;
			this.parentPath = parentPath;
			this.parentFileId = parentFileId;
		}

		public MissingParentItem getItem() {
			return item;
		}

		public BackupFile getBackupFile() {
			return backupFile;
		}

		public String getParentPath() {
			return parentPath;
		}

		public FileId getParentFileId() {
			return parentFileId;
		}
	}

	public final static class MissingParentItem implements Serializable {
		private final static long serialVersionUID =  790354594337128425L;

		private final SecureFileVersion secureFileVersion;
		private final VersionData versionData;

		public MissingParentItem(SecureFileVersion secureFileVersion, VersionData versionData) {
			this.secureFileVersion = secureFileVersion;
			this.versionData = versionData;
		}

		public SecureFileVersion getSecureFileVersion() {
			return secureFileVersion;
		}

		public VersionData getVersionData() {
			return versionData;
		}
	}

	//---------------------------------------
	// Log Helpers
	//---------------------------------------

	private String msg(String msg) {
		// Every message gets this manifest's toString appended so log lines identify the manager.
		return msg + "; " + this;
	}

	private static boolean finer() {
		return log.isTraceEnabled();
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Manifest[").append(this.mgr);
		b.append("]");
		return b.toString();
	}

	//---------------------------------------
	// Diagnostic Methods
	//---------------------------------------

	public void dump(long timestamp, boolean details, ICipherPair cipher128) throws IOException {
		log.info("START dump. details=" + details + ", " + this);
		this.getTxLog().dumpTL(timestamp);
		this.getFileManifest().dumpFMF(timestamp,details,cipher128);
		this.getBlockManifest().dumpBMF(timestamp);
		log.info("DONE dump. details=" + details + ", " + this);
	}

	public void diagnoseBlockManifest(boolean verifyChecksums, boolean dumpToCSV, ThrottlerManager.ThrottlerInstance ti) throws IOException {
		// guid of the target when this is a backup target, otherwise of the source
		long guid = mgr.isBackupTarget() ? mgr.getTargetId() : mgr.getSourceId();
		BlockManifestDiagnostics diagnostics = new BlockManifestDiagnostics(guid, this.getBlockManifest());
		diagnostics.setDumpToCSV(dumpToCSV);

		// verifyChecksums can only be applied by the source, not on the target, since the
		// checksums of the source must not be compared to the checksums of the decrypted
		// data on the archive
		if (!mgr.isBackupTarget()) {
			diagnostics.setVerifyChecksums(verifyChecksums);
		}

		if (ti != null) {
			diagnostics.setThrottlerInstance(ti);
		}
		diagnostics.diagnose();
	}
}
