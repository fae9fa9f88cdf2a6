package com.renrilin.backup.manifest;

import com.renrilin.bplusj.BplusTreeIndexFile;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CompressionIOException;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFile;
import com.renrilin.io.FileLockException;
import com.renrilin.io.IDataFile;
import com.renrilin.io.IOIterator;
import com.renrilin.io.ProgressControl;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.file.FileStat;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.SizedMap;
import com.renrilin.utils.Stopwatch;
import com.twmacinta.util.MD5;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/**
 * FileManifest is a high performance, centralized 'store' for all centrally managed files on an machine.  It
 * is the central collection for backup file and version information.  It is highly optimized to do quick
 * (read and write) lookups by fileId, but it can also do quick lookups by parentFileId.  Does includes
 * indexes for duplicates detection.
 */
public class FileManifest extends DataFile {

    private static final Logger log = LoggerFactory.getLogger(FileManifest.class.getName());

    // parent, child fileId
    private static final int PARENT_CHILD_INDEX_KEY_LEN     = 16 * 2;

    /**
     * removeDuplicate writes this over the fileId of duplicate copies, and records carrying it are
     * never indexed.
     */
    private static final FileId REMOVED_FILE_ID             = new FileId(MD5Value.NULL);

    // field sizes...
    private static final int FILE_ID_SIZE                   = 16;
    private static final int PARENT_FILE_ID_SIZE            = 16;
    private static final int TYPE_SIZE                      = 1;
    private static final int VERSION_SIZE                   = 41;
    private static final int FH_DATA_POS_SIZE               = 8;
    private static final int FH_DATA_LEN_SIZE               = 4;
    private static final int PATH_LEN_SIZE                  = 2;
    /**
     * 16 + 16 + 1 + 41 + 8 + 4 + 2 = 88 bytes. Each entry is these 88 bytes followed by pathLen
     * path bytes, and the next entry starts right after.
     */
    public static final int FIXED_PORTION_SIZE              = FILE_ID_SIZE + PARENT_FILE_ID_SIZE + TYPE_SIZE +
                                                                    VERSION_SIZE + FH_DATA_POS_SIZE +
                                                                    FH_DATA_LEN_SIZE + PATH_LEN_SIZE;

    // field positions...
    private static final int FILE_ID_POS                    = 0;
    /**
     * Resulting offsets: parent id 16, type 32, version 33, history position 74, history length
     * 82, path length 86, path 88.
     */
    private static final int PARENT_FILE_ID_POS             = FILE_ID_POS + FILE_ID_SIZE;
    private static final int TYPE_POS                       = PARENT_FILE_ID_POS + PARENT_FILE_ID_SIZE;
    private static final int LATEST_VERSION_POS             = TYPE_POS + TYPE_SIZE;
    public static final int FH_DATA_POS_POS                 = LATEST_VERSION_POS + VERSION_SIZE;
    private static final int FH_DATA_LEN_POS                = FH_DATA_POS_POS + FH_DATA_POS_SIZE;
    public static final int PATH_LEN_POS                    = FH_DATA_LEN_POS + FH_DATA_LEN_SIZE;
    public static final int PATH_POS                        = PATH_LEN_POS + PATH_LEN_SIZE;

    private static final String CSV_EXT                     = ".csv";
    public static final String INDEX_EXT                    = "x";
    public static final String PARENT_CHILD_EXT             = "p";
    public static final String STATS_EXT                    = "s";
    private static final String TMP_COMPACT_EXT             = ".compacttmp";
    private static final String SAVE_COMPACT_EXT            = ".compactsave";

    /**
     * A history position of -1 marks an entry as removed and a pointer as having no history.
     */
    private static final int NO_FILE_HISTORY_POS            = -1;

    /**
     * This is the child half of the marker key each parent gets in the parent-child index. It is
     * also where getChildrenFileIds starts when no batch position is given.
     */
    private static final FileId FIRST_FILE_ID = new FileId(new byte[] {
        (byte)0x80, (byte)0x80, (byte)0x80, (byte)0x80,
        (byte)0x80, (byte)0x80, (byte)0x80, (byte)0x80,
        (byte)0x80, (byte)0x80, (byte)0x80, (byte)0x80,
        (byte)0x80, (byte)0x80, (byte)0x80, (byte)0x80
    });

    private final FMFStatsFile statsFile;
    private final DataFile historyDataFile;
    private final BplusTreeIndexFile fileIdIndex;
    private final BplusTreeIndexFile parentChildIndex;

    /**
     * When true, indexes must be rebuilt from the data before any lookup.
     */
    private boolean reindex;
    private long lastCommitTs;
    private IFileManifestHandler handler;
    /**
     * This MD5 state is shared and reset for each checksum, so it is only used under the manifest
     * lock.
     */
    private final MD5 entryMd5 = new MD5();
    private boolean indexesDisabled;

    // --- Fields for buffering writes from multiple threads

    private FMFEntryBuffer entryWriteBuf = new FMFEntryBuffer();
    /**
     * This scratch buffer holds one fixed portion at a time. It is shared, so it is only used
     * under the manifest lock.
     */
    private final ByteBuffer fixedBuf = ByteBuffer.allocate(FIXED_PORTION_SIZE);


    /**
     * <p>Creates a file manifest at the given path, storing file histories at the given history path.</p>
     */
    public FileManifest(String path, String historyPath) {

        super(path);

        // Companion files append "s", "x" and "p" to the path; "manifest" gives "manifests",
        // "manifestx" and "manifestp".
        statsFile = new FMFStatsFile(path + STATS_EXT);
        historyDataFile = new DataFile(historyPath);
        fileIdIndex = new BplusTreeIndexFile(path + INDEX_EXT, FILE_ID_SIZE);
        parentChildIndex = new BplusTreeIndexFile(path + PARENT_CHILD_EXT, PARENT_CHILD_INDEX_KEY_LEN);
    }

    /*------------------------------------------------------------------------------------------------
     *- PUBLIC METHODS ------------------------------------------------------------------------------
     *----------------------------------------------------------------------------------------------*/

    public void setModifiedHandler(IFileManifestHandler handler) {
        this.handler = handler;
    }

    @Override
    public final synchronized FileManifest open() throws FileNotFoundException, FileLockException, IOException {
        // The data file, stats and history open first. The index checks then use length(), and
        // initStats runs last because it may scan the data.
        if (!isOpen()) {
            super.open();
            statsFile.open();
            historyDataFile.open();
            openFileIdIndex();
            openParentChildIndex();
            initStats(false);
        }
        return this;
    }

    final synchronized void initStats(boolean clear) throws IOException {
        // Resetting to zero forces a recount when data remains, for example after truncating to a
        // nonzero size.
        if (clear) {
            statsFile.setStats(0, 0);
        }
        if (getDataSize() > 0) {
            FMFStats fmfStats = statsFile.getStats();
            // Stored counts of zero or less while data exists mean they were never written or were
            // reset, so a full scan recomputes them. An empty file keeps zeros.
            if (fmfStats.numSavedFiles <= 0 || fmfStats.numEntries <= 0) {
                calcStats();
            }
        }
    }

    /**
     * Opens the fileIdIndex file and does some sanity checks.
     *
     * @throws IOException
     */
    private final void openFileIdIndex() throws IOException {

        // open the index...
        try {
            fileIdIndex.open();
        } catch (Exception e) {
            log.warn("Exception while opening FMF.FileId index! Clearing indexes..." + this + ", " + e);
            clearIndexes();
        }

        // check the index...
        if (length() == 0 && fileIdIndex.firstKey() != null) {
            log.info("File is empty but the FMF.FileId index has a key! Clearing indexes..." + this);
            clearIndexes();
        } else if (length() > 0 && fileIdIndex.firstKey() == null) {
            log.trace("File has length but no FMF.FileId first key, re-build indexes! " + this);
            reindex = true;
        }
    }

    /**
     * Opens the parentChildIndex file and does some sanity checks.
     *
     * @throws IOException
     */
    private final void openParentChildIndex() throws IOException {

        // open the index...
        try {
            parentChildIndex.open();
            ByteArray firstKey = parentChildIndex.firstKey();
            // Every parent-child key is 32 bytes. A first key of any other length means the file
            // does not hold this index's keys.
            if (firstKey != null && firstKey.length() != PARENT_CHILD_INDEX_KEY_LEN) {
                throw new Exception("Corrupt parent/child map!");

            }
        } catch (Exception e) {
            log.warn("Exception while opening FMF.Parent-Child index! Clearing indexes..." + this + ", " + e);
            clearIndexes();
        }

        // check the index...
        if (length() == 0 && parentChildIndex.firstKey() != null) {
            log.info("File is empty but the FMF.Parent-Child index has a key! Clearing indexes..." + this);
            clearIndexes();
        } else if (length() > 0 && parentChildIndex.firstKey() == null) {
            log.trace("File has length but no FMF.Parent-Child first key, re-build indexes! " + this);
            reindex = true;
        }
    }

    /**
     * Closes the fileIdIndex file and any other open resources - typically this should not be called
     * explicitly, however at times it can be useful (for repairing the file index for example)
     */
    @Override
    protected final void cleanup() {
        super.cleanup();
        historyDataFile.close();
        fileIdIndex.close();
        parentChildIndex.close();
        statsFile.close();
    }

    /**
     * Truncates the file to the given size. It will also clear the index files and reset the stats.
     * <p/>
     * NOTE: POTENTIALLY UNSAFE OPERATION: THIS METHOD WILL DISCARD ALL DATA BEYOND THE GIVEN SIZE.
     *
     * @throws IOException
     */
    @Override
    public synchronized void truncate(long size) throws IOException {
        super.truncate(size);
        // Stats are reset to zero and recounted if any data remains.
        clearIndexes();
        initStats(true);
    }

    /**
     * This method clears the file and the history data file, then notifies the handler.
     *
     * NOTE: POTENTIALLY UNSAFE OPERATION: THIS METHOD WILL CLEAR THE BACKUP FILE MANIFEST.
     *
     * @throws IOException
     */
    @Override
    public final synchronized void clear() throws IOException {
        super.clear();
        historyDataFile.clear();
        if (handler != null) {
            handler.fileManifestCleared();
        }
    }

    private void corrupted() {
        if (handler != null) {
            handler.fileManifestCorrupted();
        }
    }

    /**
     * Delete this DataFile object. Will close file. Returns true if successfully deleted.
     *
     * @return
     */
    @Override
    public final boolean delete() {
        boolean f = super.delete();
        boolean h = historyDataFile.delete();
        boolean i = deleteIndexes();
        boolean s = statsFile.delete();
        return (f && h && i && s);
    }

    /**
     * Return the total length of both fileManifest and historyDataFile. (super)length only measures fileManifest.
     */
    @Override
    public long length(){
        return super.length() + historyDataFile.length();
    }

     /**
      * <p>This method commits the indexes to disk (see {@link com.renrilin.bplusj.BplusTreeIndexFile} </p>
      */
    public final void commit() {

        // Commit is skipped while indexes still need rebuilding. Failures below are logged rather
        // than thrown, so callers never see a commit error.
        if (reindex) {
            log.info("FMF reindexing, skip commit. " + this);
            return;
        }

        synchronized (this) {
            // commit fileIdIndex...
            try {
                fileIdIndex.commit();
            } catch (IOException e) {
                // Wrap in an unchecked exception and log it.
                FileManifestRuntimeException d = new FileManifestRuntimeException("Exception committing FileIdIndex "+e+", "+this,e);
                log.warn(d.getMessage(), d);
            }

            // commit parentChildIndex...
            try {
                parentChildIndex.commit();
            } catch (IOException e) {
                FileManifestRuntimeException d = new FileManifestRuntimeException("Exception committing ParentChildIndex "+e+", "+this,e);
                log.warn(d.getMessage(), d);
            }
        }
    }

    /**
     * Clear the indexes files and re-set their pointers to the beginning of the file.
     *
     * @throws IOException
     */
    public final synchronized void clearIndexes() throws IOException {
        // Setting reindex makes any later lookup rebuild both indexes from a full scan of the
        // data.
        reindex = true;
        fileIdIndex.clear();
        parentChildIndex.clear();
    }

    /**
     * Delete the underlying index files.
     *
     * @return
     */
    private final boolean deleteIndexes() {
        return fileIdIndex.delete() && parentChildIndex.delete();
    }

    /**
     * Disable indexes.
     *
     * @throws IOException
     */
    public final synchronized void disableIndexes() throws IOException {
        // While disabled, getPosition returns -1, so getEntry and contains see nothing, and every
        // save appends a new entry with no index updates. compact relies on this for its temporary
        // manifest.
        clearIndexes();
        indexesDisabled = true;
    }

    /**
     * Enable indexes.
     *
     * @throws IOException
     */
    public final synchronized void enableIndexes() throws IOException {
        clearIndexes();
        indexesDisabled = false;
    }

    /**
     * <p>Save the given {@link SecureFileVersion} and {@link com.renrilin.backup.manifest.FileHistory} to disk.
     * If a FileManifest entry already exists for the secureFileVersion, update FileHistory for associated fileId.
     * Otherwise, create the entry.</p>
     *
     * <p>NOTE: Additional measures are taken when saving a file version (see {@link #saveSecureBackupFileVersionData(SecureFileVersion, VersionData)}).
     * To store additional data with the version data, use saveSecureBackupFileVersionData instead.</p>
     *
     * @param svf
     * @param fileHistory
     * @throws IOException
     */
    public final synchronized void saveSecureBackupFileVersionAndFileHistory(SecureFileVersion svf, FileHistory fileHistory) throws IOException {

        // Check for an existing FMF entry...
        boolean newFile = false;
        FileManifestEntry entry = getEntryFromExisting(svf);

        // No existing FMF entry found.
        if (entry == null) {
            newFile = true;

            // Create a new entry...
            long position = getDataSize();
            // New entries are always appended at the current end of the data.
            entry = newFileManifestEntry(position, svf);
        }

        // Save!
        writeEntry(entry, newFile, fileHistory);
    }

    /**
     * <p>Save a removed FileManifest entry for the given {@link SecureBackupFile}.</p>
     *
     * @param sbf
     * @throws IOException
     */
    public final synchronized void saveRemovedEntry(SecureBackupFile sbf) throws IOException {

        // Create a secure file version
        long now = System.currentTimeMillis();
        Version version = new Version(now, 0L, 0L, null, sbf.getFileType());
        version.deleted(now);
        SecureFileVersion sfv = new SecureFileVersion(sbf, version);

        // Create entry
        long position = getDataSize();
        // This is appended as a new record whose pointer has no history, so it is a removed entry
        // from the start. It is not indexed, and no existing entry is looked up or changed. The
        // stats count one more entry but no more saved files.
        FileManifestEntry entry = newFileManifestEntry(position, sfv);

        // Write...
        writeEntry(entry, false, null);
        statsFile.adjustStats(0, 1);
    }

    /**
     * <p>Adds the given version data to the file history of the entry, creating the entry if needed.
     * A null versionData adds a deleted version. Returns true if a new entry was created.</p>
     */
    public final synchronized boolean saveSecureBackupFileVersionData(SecureFileVersion svf, VersionData versionData) throws IOException {

        // Get existing FMF entry
        boolean newFile;
        FileHistory fileHistory = null;
        FileManifestEntry entry = getEntryFromExisting(svf);
        if (entry != null) {
            newFile = false;
            // If the history cannot be read, getFileHistory removes the entry and throws
            // FileManifestEntryRemovedException.
            fileHistory = getFileHistory(entry.getFileHistoryPointer());
        } else {
            newFile = true;
            long position = getDataSize();
            entry = newFileManifestEntry(position, svf);
        }

        // Get file history...or create a new one.
        if (fileHistory == null) {
            fileHistory = new FileHistory(svf.getFileId());
        }

        // Add versionData to history
        if (versionData == null) {
            Version version = svf.getVersion();
            assert version.isDeleted();

            // The handler id falls back to 4 when the history has no version yet. Otherwise the
            // deletion reuses the last version's handler id.
            short handlerId = 4;
            VersionData last = fileHistory.getLastVersionData();
            if (last != null) {
                handlerId = last.getHandlerId();
            }
            versionData = fileHistory.addDeletedVersionData(version, handlerId);
        } else {
            fileHistory.addVersionData(versionData);
        }
        // The version just added to the history must equal the entry's version byte for byte.
        assert ByteArray.equals(svf.getVersion().toVersionBytes(), versionData.toVersionBytes());

        // Write FMF entry to disk
        writeEntry(entry, newFile, fileHistory);
        return newFile;
    }

    /**
     * <p>Get a SecureFileVersion entry for an existing entry using the fileId in the given
     * secureFileVersion.</p>
     */
    private final FileManifestEntry getEntryFromExisting(SecureFileVersion svf) throws IOException {

        FileManifestEntry existingEntry = null;
        try {

            // First check to see if a FMF entry exists
            SecureBackupFile backupFile = svf.getBackupFile();
            FileId fileId = backupFile.getFileId();
            existingEntry = getEntry(fileId);

            // An existing FMF entry is found! Use this entry.
            if (existingEntry != null) {
                FileId foundFileId = existingEntry.getFileId();
                // An index hit on a different fileId means the index is stale. Clearing it forces
                // a full rebuild on the next lookup.
                if (!fileId.equals(foundFileId)) {
                    clearIndexes();
                    throw new IOException("Unexpected fileId found when writing an existing backup file!" +
                                    "  Indexes cleared! - svf=" + svf +
                                    ", existingEntry=" + existingEntry +
                                    ", " + this);
                }

                // check pathLen before re-using...
                short existingPathLen = existingEntry.getPathLen();
                short newPathLen = (short) backupFile.getEncPathBytes().length;
                // An entry can be rewritten in place only at its old size; a different path length
                // would overrun the next entry or leave stray bytes. So the old entry is marked
                // removed, and the caller appends a new one whose position replaces the index key.
                if (existingPathLen != newPathLen) {
                    log.warn("New path bytes length is different than existing!  Removing FMF entry and adding a new one " + svf + ", " + this);
                    removeSecureBackupFile(fileId);
                    commit();
                    existingEntry = null;
                } else {

                    // Use the given secure file version instead of the one read from disk.
                    existingEntry.secureFileVersion = svf;
                }
            }

        } catch (CorruptFileManifestException e) {
            // For a corrupt entry, returning null makes the caller append a fresh entry. The new
            // position then replaces the old one under this fileId in the index.
            log.warn("Existing entry was corrupted, returning null. " + e + ", " + svf + ", " + this);
            return null;
        }

        return existingEntry;
    }

    /**
     * <p>Write the data to disk.</p>
     *
     * @param entry
     * @param newFile
     * @param fileHistory
     * @throws IOException
     */
    private final void writeEntry(FileManifestEntry entry, boolean newFile, FileHistory fileHistory) throws IOException {

        SecureFileVersion sfv = entry.secureFileVersion;
        SecureBackupFile backupFile = sfv.getBackupFile();
        Version version = sfv.getVersion();
        FileId fileId = backupFile.getFileId();

        // Check entry validity
        if (version.getTimestamp() < ValidFields.MIN_BACKUP_TIMESTAMP || version.getTimestamp() > ValidFields.MAX_TIMESTAMP) {
            throw new FileManifestRuntimeException("FMF-ERROR: writeEntry(): INVALID version's backup timestamp! " + entry + "," + this);
        }
        if (backupFile.getEncPathBytes().length > ValidFields.MAX_ENC_PATH_LEN) {
            throw new FileManifestRuntimeException("FMF-ERROR: writeEntry(): ENC PATHLEN TOO LONG! " + entry + "," + this);
        }

        // Write checksum
        ByteBuffer writeBuf = entryWriteBuf.getWriteBuf(entry);
        // The checksum is computed before the history is saved because the history stores it. It
        // leaves out the 12 pointer bytes because saveFileHistory may still move the history.
        entry.toChecksumByteBuffer(writeBuf);
        MD5Value entryChecksum = getEntryMd5(writeBuf);

        if (fileHistory != null) {

            // Check consistency
            Version fhLastVersion = fileHistory.getLastVersionData();
            // The history's last version must carry the entry's version timestamp; otherwise
            // nothing is written to either file.
            if (version == null || fhLastVersion == null || version.getTimestamp() != fhLastVersion.getTimestamp()) {
                throw new FileManifestRuntimeException("FMF-ERROR: Inconsistent last Versions! Skipping save...entry=" + entry + ", fhLastVersion=" + fhLastVersion);
            }

            // save checksum into history
            fileHistory.setFileManifestEntryChecksum(entryChecksum);

            // save file history...may move position
            saveFileHistory(fileId, fileHistory, entry);
        }

        // Write the actual entry
        entry.toEntryByteBuffer(writeBuf);
        // An existing entry is rewritten in place at its old position. This only works because
        // getEntryFromExisting guarantees the same path length, and so the same 88 + pathLen byte
        // size.
        super.write(writeBuf, entry.position);

        // Only newly appended entries touch the stats and the indexes. An in-place rewrite keeps
        // the position that is already indexed.
        if (newFile) {
            statsFile.adjustStats(1, 1);
            // While indexes are disabled nothing is indexed. Enabling them clears them, so the
            // first lookup afterwards rebuilds from the data.
            if (!indexesDisabled) {

                // Build indexes if necessary
                buildIndexes();
                boolean commit = shouldCommit();

                // new file...update indexes...
                fileIdIndex.set(backupFile.getFileId(), entry.position, commit);
                addParentChildIndex(backupFile.getFileId(), backupFile.getParentFileId(), commit);
            }
        }
    }

    /**
     * Calculate the checksum on the entry
     *
     * @param data
     * @return
     */
    private final MD5Value getEntryMd5(ByteBuffer data) {
        entryMd5.init();
        entryMd5.update(data.array(), data.position(), data.remaining());
        return new MD5Value(entryMd5.getValue());
    }

    /**
     * Construct a new file manifest entry
     *
     * @param entryPos
     * @param svf
     * @return
     */
    private FileManifestEntry newFileManifestEntry(long entryPos, SecureFileVersion svf) {
        return new FileManifestEntry(entryPos, svf, new FileHistoryPointer(svf.getFileId()));
    }

    /**
     * return true if we should commit, false otherwise.
     *
     * @return
     */
    private final boolean shouldCommit() {
        // commit at most every two seconds
        long now = System.currentTimeMillis();
        // This returns true at most once every 2000 ms across all index writes. The first call
        // returns true because lastCommitTs starts at 0.
        if ((now - lastCommitTs) > 2000L) {
            lastCommitTs = now;
            return true;
        }
        return false;
    }

    /**
     * Returns position of backup File Info. Returns -1 if entry does not exist.
     *
     * @param fileId
     * @return
     * @throws IOException
     */
    public final synchronized long getPosition(FileId fileId) throws IOException {
        // A pending rebuild runs here, on the first lookup. The result is -1 when indexes are
        // disabled or the fileId is absent.
        if (!indexesDisabled) {
            buildIndexes();
            return fileIdIndex.getPosition(fileId);
        }
        return -1;
    }

    /**
     * Removes the backup File Info from the file. Returns true if successfully removed.
     *
     * @param fileId
     * @returns true if removed, false otherwise.
     * @throws IOException
     */
    public final synchronized boolean removeSecureBackupFile(FileId fileId) throws IOException {

        boolean removed = false;

        long position = getPosition(fileId);
        if (position > -1) {

            ByteBuffer fixedBuf = getFixedByteBufferAtPosition(position);
            // This reads the first 16 bytes, the stored fileId, and advances the buffer past them.
            FileId foundFileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));

            // Remove the fileId requested
            if (fileId.equals(foundFileId)) {
                // The record stays in the file as a removed entry until compaction, and its index
                // key still points at it. getEntry filters it out through isRemoved.
                remove(fixedBuf, position);
                removed = true;
                statsFile.adjustStats(-1, 0);

            } else {
                FileManifestRuntimeException e = new FileManifestRuntimeException(
                                "Unexpected fileId found when removing a backup file!" +
                                " - fileId=" + fileId +
                                ", position=" + position +
                                ", foundFileId=" + foundFileId +
                                ", " + this);
                log.warn("Exception removing backupFile! " + e,e);
            }
        }

        return removed;
    }

    /**
     * Remove method used to remove an extra copy that exists in the FMF.
     *
     * @param fixedBuf
     * @param position
     * @throws IOException
     */
    private void removeDuplicate(ByteBuffer fixedBuf, long position) throws IOException {
        // The fileId is overwritten as well, so buildIndexes, which skips REMOVED_FILE_ID, never
        // indexes this copy again.
        fixedBuf.position(FILE_ID_POS);
        fixedBuf.put(REMOVED_FILE_ID.array());
        remove(fixedBuf, position);
    }

    /**
     * Remove method used for files that are removed and for files that are extra copies.
     *
     * @param fixedBuf
     * @param position
     * @throws IOException
     */
    private void remove(ByteBuffer fixedBuf, long position) throws IOException {

        // Blank out the history data pointer
        // Call position and putLong so we're explicit about what this is doing.
        fixedBuf.position(FH_DATA_POS_POS);
        // A history position of -1 is what FixedPortion.isRemoved and
        // FileHistoryPointer.hasHistory treat as removed, or as having no history.
        fixedBuf.putLong(NO_FILE_HISTORY_POS);

        // Blank out the history data length...in case this isn't a remove, but a cleanup
        fixedBuf.position(FH_DATA_LEN_POS);
        fixedBuf.putInt(0);

        // The field writes and the caller's earlier reads have moved the buffer position.
        // Rewinding writes all 88 bytes back, with only the two pointer fields changed. The path
        // bytes are left alone, so the entry keeps its size and the entry walk stays aligned.
        fixedBuf.rewind();
        super.write(fixedBuf, position);
    }

    /**
     * Returns true if an entry exists in the manifest.
     * @param fileId
     * @return
     * @throws IOException
     */
    public final synchronized boolean contains(FileId fileId) throws IOException {
        FileManifestEntry entry = getEntry(fileId);
        return entry != null;
    }

    /**
     * Returns a {@link SecureFileVersion} for the given fileId, or null
     * if there is none.
     *
     * @param fileId
     * @return
     * @throws IOException
     */
    public final synchronized SecureFileVersion getSecureBackupFileVersion(FileId fileId) throws IOException {

        long position = getPosition(fileId);
        if (position > -1) {
            FileManifestEntry entry = getEntryAtPosition(position);
            if (entry.isRemoved()) {
                return null;
            }

            SecureFileVersion sfv = entry.secureFileVersion;
            if (!sfv.getFileId().equals(fileId)) {
                // Clearing makes the next lookup rebuild the index, which should fix the mismatch.
                clearIndexes();
                FileManifestRuntimeException d = new FileManifestRuntimeException("File Ids DO NOT MATCH, clearing indexes! requested="+fileId+", found= "+sfv+", " + this);
                log.warn(d.getMessage(), d);
                return null;
            }
            return sfv;
        } else {
            return null;
        }
    }

    public final synchronized List<SecureFileVersion> getChildren(FileId fileId) throws IOException {
        return getChildren(fileId, null);
    }

    /**
     * Returns all children for a given fileId, up to the batch size (if non-null)
     *
     * @param fileId
     * @param batch
     * @return
     * @throws IOException
     */
    public final synchronized List<SecureFileVersion> getChildren(FileId fileId, FileVersionSetBatch batch) throws IOException {

        Collection<FileId> childIds = getChildrenFileIds(fileId, batch);
        if (childIds != null && childIds.size() > 0) {
            List<SecureFileVersion> children = new ArrayList<SecureFileVersion>(childIds.size());
            for (FileId childId : childIds) {
                SecureFileVersion child = getSecureBackupFileVersion(childId);
                // Children whose entries were removed stay in the parent-child index.
                // getSecureBackupFileVersion returns null for them, so they are dropped here.
                if (child != null) {
                    children.add(child);
                }
            }
            return children;
        } else {
            return null;
        }
    }

    /**
     * Returns all children for a given parent fileId.
     *
     * @param parentFileId
     * @return
     * @throws IOException
     */
    public final synchronized List<FileId> getChildrenFileIds(FileId parentFileId) throws IOException {
        return getChildrenFileIds(parentFileId, null);
    }

    /**
     * Returns a collection of child file versions for the given parent fileid
     *
     * @param parentFileId
     * @param batch can be null, if not, the last fileId of the batch is used as the starting point
     * @return
     * @throws IOException
     */
    public final synchronized List<FileId> getChildrenFileIds(FileId parentFileId, FileVersionSetBatch batch)
                    throws IOException {
        buildIndexes();
        boolean backForSeconds = batch != null && batch.getLastFileId() != null;
        FileId firstChild = backForSeconds ? batch.getLastFileId() : FIRST_FILE_ID;

        // Check to see if there are ANY children using the parentFirst index
        ByteArray key = new ByteArray(parentFileId, firstChild);
        if (parentChildIndex.containsKey(key)) {
            List<FileId> children = new ArrayList<FileId>();
            if (backForSeconds) {
                parentChildIndex.nextKey(key);
            }
            while ((key = parentChildIndex.nextKey(key)) != null) {
                // Keys sharing the 16-byte parent prefix are contiguous in index order, so the
                // first key with another prefix ends the scan.
                if (key.startsWith(parentFileId)) {
                    // Bytes 16 to 31 of the key are the child id.
                    FileId childFileId = new FileId(key.subArray(16, 16));
                    children.add(childFileId);

                    // If the number of children reaches the batch size, we're done returning these...
                    // though there may be more children to return after this batch is over.
                    if (batch != null && children.size() >= batch.getBatchSize()) {
                        return children;
                    }
                } else {
                    break;
                }
            }

            // Done is set only when the children ran out, never when the batch filled up.
            if (batch != null) {
                batch.setDone(true);
            }

            return children;
        }

        // Null, not an empty list, means the start key was not in the index.
        return null;
    }

    /**
     * Gets the secure path to be compared to the files in the local filesystem.
     *
     * @throws MissingParentException thrown if a parent is missing for the given SecureBackupFile.
     * @throws IOException
     */
    public final synchronized String getSecureComparePath(SecureBackupFile backupFile, SizedMap<FileId, String> cache,
                    List<FileId> fileIds) throws MissingParentException, InvalidFileIdException, IOException {
        buildIndexes();
        if (fileIds != null) {
            fileIds.clear();
        }

        // Example: take file C, whose parent is B, whose parent is A, whose parent is ROOT_ID. The
        // result is "A/B/C", or "A/B/C/" for a directory. fileIds receives B, A and ROOT_ID in
        // that order, and the root id never appears in the path.
        FileId fileId = backupFile.getFileId();
        FileId parentFileId = backupFile.getParentFileId();

        String parentPath = getSecureComparePath(fileId, parentFileId, backupFile.getFileType(), cache, fileIds);
        String comparePath = parentPath + fileId;

        if (backupFile.isDirectory()) {
            comparePath = comparePath + "/";
        }
        return comparePath;
    }

    /**
     * <p>Private, recursive method that builds the comparePath from the file's ancestors.</p>
     *
     * @throws IOException
     * @throws InvalidFileIdException
     * @throws MissingParentException
     */
    private String getSecureComparePath(FileId fileId, FileId parentFileId, byte fileType, SizedMap<FileId, String> cache, List<FileId> fileIds)
                    throws MissingParentException, InvalidFileIdException, IOException {

        if (fileIds != null) {
            fileIds.add(parentFileId);
        }

        // Get comparePath from parent
        String comparePath = "";
        if (!FileId.ROOT_ID.equals(parentFileId)) {

            // Check cache
            String parentPath = (cache != null) ? cache.get(parentFileId) : null;

            // Parent path is not in cache, recurse.
            if (parentPath == null) {

                // get the parent's (grandparent) fileId
                FileId parentOfParentFileId = getParentFileId(parentFileId);
                // Any ancestor without a live indexed entry makes the whole path unbuildable.
                if (parentOfParentFileId == null) {
                    throw new MissingParentException(parentFileId, fileId, "Missing parent entry for fileId=" + fileId + ", parentFileId=" + parentFileId + ", fileType=" + fileType);
                }
                // An entry that is its own parent would make the recursion endless.
                if (parentFileId.equals(parentOfParentFileId)) {
                    throw new InvalidFileIdException("Parent of parent matches parent! fileId=" + fileId + ", parentFileId=" + parentFileId
                        + ", fileType=" + fileType + ", parentOfParentFileId=" + parentOfParentFileId);
                }

                // Parent type depends on the child's type; only type 1 parent paths are cached
                byte parentType = (fileType == 3 || fileType == 2) ? (byte) 0 : (byte) 1;
                parentPath = getSecureComparePath(parentFileId, parentOfParentFileId, parentType, cache, fileIds);
                // The cache maps a parent id to the prefix in front of it; in the example above, B
                // maps to "A/". A cache hit ends the recursion, so ancestors above that parent are
                // not added to fileIds.
                if (cache != null && parentType == 1) {
                    cache.put(parentFileId, parentPath);
                }
            }

            comparePath = parentPath + parentFileId + "/";
        }
        return comparePath;
    }

    /**
     * Given a fileId, get the parent fileId. Returns null if the entry does not exist.
     *
     * @param fileId
     * @return
     * @throws IOException
     */
    private final FileId getParentFileId(FileId fileId) throws IOException {
        FileId parentFileId = null;
        long position = getPosition(fileId);
        if (position > -1) {
            ByteBuffer fixedBuf = getFixedByteBufferAtPosition(position);
            FileId tmpFileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
            if (tmpFileId.equals(fileId)) {
                // This second 16-byte read yields the parent id at offset 16, so it must come
                // after the fileId read.
                parentFileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
            } else {
                // fileId doesn't match even though we got a hit on the index
                log.warn("getParentFileId(): FileId does not match! fileId=" + fileId + ", tmpFileId=" + tmpFileId);
            }
        }
        return parentFileId;
    }

    /**
     * Returns a FMF entry for a given fileId. Returns null if missing or removed.
     *
     * @param fileId
     * @return
     * @throws IOException
     */
    public final synchronized FileManifestEntry getEntry(FileId fileId) throws IOException {
        long position = getPosition(fileId);
        if (position > -1) {
            FileManifestEntry entry = getEntryAtPosition(position);
            return (entry.isRemoved()) ? null : entry;
        } else {
            return null;
        }
    }

    /**
     * Returns a {@link FileManifestEntry} for the given backup fileId at the given position. The entry may have
     * 'isRemoved' set to true.
     *
     * @param position
     * @return
     * @throws IOException
     */
    private final FileManifestEntry getEntryAtPosition(long position) throws IOException {
        FixedPortion fixedPortion = getFixedPortionOfBackupFileAtPosition(position);
        return getEntryAtPosition(fixedPortion);
    }

    /**
     * Returns a {@link FileManifestEntry} for the given backup fileId at the given position. The entry may have
     * 'isRemoved' set to true.
     *
     * @param fixedPortion
     * @return
     * @throws IOException
     */
    private final FileManifestEntry getEntryAtPosition(FixedPortion fixedPortion) throws IOException {

        long position = fixedPortion.entryPosition;
        short pathLen = fixedPortion.encPathLen;

        // read path
        byte[] encPathBytes = new byte[pathLen];
        // Path bytes follow the fixed portion at position + 88.
        if (pathLen > 0) {
            super.get(encPathBytes, position + PATH_POS);
        }

        // Build appropriate pojos
        SecureBackupFile bf = new SecureBackupFile(fixedPortion.fileId, fixedPortion.parentFileId, fixedPortion.fileType, encPathBytes);
        SecureFileVersion fv = new SecureFileVersion(bf, fixedPortion.version);
        FileHistoryPointer pointer = new FileHistoryPointer(fixedPortion.fileId, fixedPortion.fhPosition, fixedPortion.fhLength);

        return new FileManifestEntry(position, fv, pointer);
    }

    /**
     * Returns the fixed portion of the backup file at the given position.
     *
     * @param position
     * @return
     * @throws CorruptFileManifestException
     * @throws IOException
     */
    private final FixedPortion getFixedPortionOfBackupFileAtPosition(long position) throws CorruptFileManifestException, IOException {
        ByteBuffer buffer = getFixedByteBufferAtPosition(position);
        FixedPortion fixedPortion = new FixedPortion(position, buffer);
        try {
            // NOTE: pass false for repair mode here..meaning, validate that the fixed portion we found is 100% valid!
            validateFixedPortion(fixedPortion, false);
        } catch (CorruptFileManifestException e) {
            // The handler is told about the corruption before the exception reaches the caller.
            corrupted();
            throw e;
        }
        return fixedPortion;
    }

    /**
     * returns the buffer of 'fixed' data (the stuff that comes before the path
     *
     * @param position
     * @return
     * @throws IOException
     */
    private final ByteBuffer getFixedByteBufferAtPosition(long position) throws IOException {
        // This is a shared scratch buffer, and the returned buffer is overwritten by the next
        // call. Callers must read what they need from it first; every caller holds the manifest
        // lock.
        fixedBuf.clear();
        super.get(fixedBuf, position);
        fixedBuf.flip();

        int remaining = fixedBuf.remaining();
        // Fewer than 88 bytes at this position means a partial trailing record. The file is cut
        // back to this position so later walks end cleanly, and the read still fails.
        if (remaining != FIXED_PORTION_SIZE) {

            // Corrupt FMF file!  TRUNCATE!
            clearIndexes();
            String thisBefore = "" + this;
            truncate(position);

            throw new IOException("INCOMPLETE BACKUP FILE RECORD...Indexes cleared. Truncated to position="
                + position + ", fixedBuf=" + fixedBuf + ", thisBefore=" + thisBefore + ", this after truncate: "
                + this);
        }

        return fixedBuf;
    }

    /**
     * Validate a fixed portion of an entry in the FMF.
     * <p>In repair mode, no message is built or logged for a corrupt entry.
     * <p>If the given cipher is non-null, then the record will be deserialized into an entry and the encrypted
     * path will be decrypted. If this succeeds, then the entry version is considered valid.
     */
    private void validateEntry(FixedPortion fixedPortion, boolean repairMode, ICipherPair cipher) throws CorruptFileManifestException, IOException {
        validateFixedPortion(fixedPortion, repairMode);
        if (cipher != null) {
            FileManifestEntry entry = getEntryAtPosition(fixedPortion);
            try {
                entry.getSecureFileVersion().toFileVersion(cipher);
            } catch (CryptoException e) {
                String msg = msgR("CryptoException decrypting entry! " + entry + ", " + e);
                log.warn(msg);
                throw new CorruptFileManifestException(msg, fixedPortion);
            }
        }
    }

    /**
     * Validate a fixed portion of an entry in the FMF. In repair mode, no message is built or logged
     * for a corrupt entry.
     *
     * @param fixedPortion
     * @param repairMode
     * @throws CorruptFileManifestException
     */
    private void validateFixedPortion(FixedPortion fixedPortion, boolean repairMode) throws CorruptFileManifestException {

        boolean validType = FileStat.isValidType(fixedPortion.fileType);
        boolean validBackupTs = isValid(fixedPortion.version.getTimestamp(), ValidFields.MIN_BACKUP_TIMESTAMP, ValidFields.MAX_TIMESTAMP);

        byte versionFileType = fixedPortion.version.getFileType();
        boolean validVersionType = FileStat.isValidType(versionFileType);
        boolean typesMatch = (fixedPortion.fileType == versionFileType);
        boolean validEncPathLength = isValid(fixedPortion.encPathLen, 0, ValidFields.MAX_ENC_PATH_LEN);
        boolean validBasics = validType && validBackupTs && validVersionType && validEncPathLength && typesMatch;

        boolean removed = fixedPortion.isRemoved();
        if (removed) {
            // For removed versions only check the basics
            if (!validBasics) {
                String msg = null;
                // In repair mode msg stays null, so probing many offsets builds and logs nothing.
                if (!repairMode) {
                    StringBuilder m = new StringBuilder();
                    m.append(", validType = ").append(validType);
                    m.append(", validBackupTs = ").append(validBackupTs);
                    m.append(", validVersionType = ").append(validVersionType);
                    m.append(", validEncPathLength = ").append(validEncPathLength);
                    m.append(", typesMatch = ").append(typesMatch);
                    msg = "CORRUPT FMF ENTRY (REMOVED) " + fixedPortion + m.toString() + ", " + this;
                    log.warn(msg);
                }
                throw new CorruptFileManifestException(msg, fixedPortion);
            }
        } else {

            // Not removed...continue checking
            boolean validSourceLength = isValid(fixedPortion.version.getSourceLength(), 0L, ValidFields.MAX_SOURCE_LEN);
            // For a live entry the position is in practice 0 or more, since -1 or less counts as
            // removed.
            boolean validFHPos = isValid(fixedPortion.fhPosition, -1L, ValidFields.MAX_FH_POS);
            boolean validFHLength = isValid(fixedPortion.fhLength, 0, ValidFields.MAX_FH_LEN);
            if (!validBasics || !validSourceLength || !validFHPos || !validFHLength) {
                String msg = null;
                if (!repairMode) {
                    StringBuilder m = new StringBuilder();
                    m.append(", validType = ").append(validType);
                    m.append(", validBackupTs = ").append(validBackupTs);
                    m.append(", validSourceLength = ").append(validSourceLength);
                    m.append(", validVersionType = ").append(validVersionType);
                    m.append(", validFHPos = ").append(validFHPos);
                    m.append(", validFHLength = ").append(validFHLength);
                    m.append(", validEncPathLength = ").append(validEncPathLength);
                    m.append(", typesMatch = ").append(typesMatch);
                    msg = "CORRUPT FMF ENTRY " + fixedPortion + m.toString() + ", " + this;
                    log.warn(msg);
                }
                throw new CorruptFileManifestException(msg, fixedPortion);
            }
        }
    }

    /** Return true if val is between min and max and valid */
    private static boolean isValid(long val, long min, long max) {
        return (val >= min && val <= max);
    }

    /** Return true if val is between min and max and valid */
    private static boolean isValid(int val, int min, int max) {
        return (val >= min && val <= max);
    }

    /**
     * Save the given fileHistory for the given fileId. FileHistoryPointer will be set
     * on the FMF entry.
     *
     * @param fileId
     * @param fileHistory
     * @param entry
     * @throws IOException
     */
    private final void saveFileHistory(FileId fileId, FileHistory fileHistory, FileManifestEntry entry) throws IOException {

        DataFile hdf = historyDataFile;
        ByteBuffer fhBytes = fileHistory.toBytes();
        int length = fhBytes.remaining();
        FileHistoryPointer prevFhPointer = entry.fileHistoryPointer;

        // Determine where to save the file history: reuse the previous slot if it is large enough,
        // otherwise append.
        long position;
        // The previous slot is reused only when it is at least as long as the new history.
        // Example: a 500-byte slot takes a 450-byte history in place, and the pointer length
        // becomes 450. A 600-byte history is appended at the end of the history file instead, and
        // the old slot is left unreferenced until compaction.
        if (prevFhPointer == null || prevFhPointer.fhPosition <= -1 || prevFhPointer.fhLength < length) {
            position = hdf.getDataSize();
        } else {
            position = prevFhPointer.fhPosition;
        }

        // Write fileHistory bytes to specified location
        hdf.write(fhBytes, position);

        // Save the pointer
        entry.fileHistoryPointer = new FileHistoryPointer(fileId, position, length);
    }

    /**
     * Returns the fileHistory for a given fileId. If there is no fileHistory,
     * an empty fileHistory will be returned.
     *
     * @param fileId
     * @return
     * @throws FileManifestEntryRemovedException
     * @throws IOException
     */
    public final synchronized FileHistory getFileHistory(FileId fileId) throws FileManifestEntryRemovedException, IOException {
        FileHistoryPointer pointer = getFileHistoryPointer(fileId);
        // A missing or removed entry yields an empty history, never null.
        if (pointer == null || !pointer.hasHistory()) {
            // Return an empty file history
            return new FileHistory(fileId);
        }
        return getFileHistory(pointer);
    }

    /**
     * Returns the fileHistory given a pointer to the history data.
     *
     * @param pointer
     * @return
     * @throws FileManifestEntryRemovedException - thrown on any non-IO exceptions so that corrupted entries heal themselves
     * @throws IOException
     */
    public final synchronized FileHistory getFileHistory(FileHistoryPointer pointer) throws FileManifestEntryRemovedException, IOException {

        try {
            long fhPosition = pointer.getFhPosition();
            int fhLen = pointer.getFhLength();
            // Any failure other than an IOException, including this invalid pointer or a
            // decompression error, removes the entry and notifies the handler. It then surfaces as
            // FileManifestEntryRemovedException, so a bad entry is dropped once instead of failing
            // every read.
            if (!pointer.hasHistory() || fhLen < 1 || fhLen > ValidFields.MAX_FH_LEN) {
                throw new Exception("INVALID File history pointer=" + pointer);
            }

            byte[] fhBytes = historyDataFile.getBytes(fhLen, fhPosition);

            try {
                return new FileHistory(fhBytes);
            } catch (CompressionIOException e) {
                // bad FMF entry
                throw new Exception(e);
            }
        } catch (IOException e) {
            // IO errors propagate without touching the entry. FileManifestEntryRemovedException is
            // itself an IOException.
            throw e;
        } catch (Throwable e) {
            log.warn("Exception getting file history! Remove entry. pointer=" + pointer + ", e=" + e + ", " + this);

            FileId fileId = pointer.getFileId();
            try {
                // Remove the entry
                removeSecureBackupFile(fileId);
            } finally {
                // Always notify the handler that we removed an entry
                if (handler != null) {
                    handler.fileManifestEntryRemoved(fileId);
                }
            }
            throw new FileManifestEntryRemovedException("Exception getting file history...FMF entry removed - fileId=" + fileId + ", " + e + ", " + this, e);
        }
    }

    /**
     * Returns the {@link VersionHistory} for a given fileId. If there is no fileHistory, null is returned.
     *
     * @param fileId
     * @return
     * @throws FileManifestEntryRemovedException
     * @throws IOException
     */
    public final synchronized VersionHistory getVersionHistory(FileId fileId) throws FileManifestEntryRemovedException, IOException {

        try {
            FileHistoryPointer pointer = getFileHistoryPointer(fileId);
            // This returns null where getFileHistory would return an empty history.
            if (pointer == null || !pointer.hasHistory()) {
                return null;
            }

            int fhLen = pointer.getFhLength();
            if (fhLen < 1 || fhLen > ValidFields.MAX_FH_LEN) {
                throw new Exception("INVALID File history pointer=" + pointer);
            }

            byte[] fhBytes = historyDataFile.getBytes(pointer.getFhLength(), pointer.getFhPosition());
            try {
                return new VersionHistory(fhBytes);
            } catch (CompressionIOException e) {
                // Bad FMF entry
                throw new Exception(e);
            }
        } catch (IOException e) {
            throw e;
        } catch (Throwable e) {
            // This uses the same self-healing as getFileHistory. The entry is removed, and the
            // handler is told even if the removal throws.
            try {
                // Remove the entry...so that it repairs itself
                removeSecureBackupFile(fileId);
            } finally {
                // Always notify the handler that we removed an entry
                if (handler != null) {
                    handler.fileManifestEntryRemoved(fileId);
                }
            }
            throw new FileManifestEntryRemovedException("Exception getting version history...FMF entry removed - fileId=" + fileId + ", " + e + ", " + this, e);
        }
    }

    /**
     * Returns an iterator of fileIds from the indexes, not the entries themselves.
     *
     * @return
     * @throws IOException
     */
    public final synchronized IOIterator<FileId> fileIdIterator() throws IOException {
        buildIndexes();
        return new FileIdIterator(fileIdIndex.keyIterator());
    }

    /**
     * Returns an iterator of valid {@link FileManifestEntry} objects.
     *
     * @return
     * @throws IOException
     */
    public final IOIterator<FileManifestEntry> fileManifestEntryIterator() throws IOException {
        return fileManifestEntryIterator(false);
    }

    /**
     * Returns an iterator of {@link FileManifestEntry} objects. The boolean parameter determines
     * if we include removed entries.
     *
     * @param includeRemoved
     * @return
     * @throws IOException
     */
    public final IOIterator<FileManifestEntry> fileManifestEntryIterator(boolean includeRemoved) throws IOException {
        return new FileManifestEntryIterator(includeRemoved);
    }

    /**
     * Returns a collection of file versions that could be expensive, do not use this unless absolutely necessary.
     *
     * @param regex
     * @param fileNameOnly
     * @param cipher
     * @param batch
     * @return
     * @throws IOException
     * @throws CryptoException
     */
    public final synchronized Collection<SecureFileVersion> getFileVersionsBySourcePath(
        String regex,
        boolean fileNameOnly,
        ICipherPair cipher,
        FileVersionSetBatch batch )
                    throws IOException,
                    CryptoException {
        buildIndexes();
        List<SecureFileVersion> results = new ArrayList<SecureFileVersion>();
        Pattern pattern = Pattern.compile(regex);
        // The batch limits how many results come back; when it has a last fileId, the scan resumes
        // after that entry, otherwise it starts from the first entry. Each live entry scanned is decrypted.
        FileId skipUntil = (batch != null) ? batch.getLastFileId() : null;
        IOIterator<FileManifestEntry> iterator = fileManifestEntryIterator();
        while (iterator.hasNext()) {
            FileManifestEntry entry = iterator.next();
            if (skipUntil != null) {
                if (skipUntil.equals(entry.getFileId())) {
                    skipUntil = null;
                }
                continue;
            }
            FileVersion fileVersion = entry.secureFileVersion.toFileVersion(cipher);
            if (fileVersion.isResourceFile()) {
                continue;
            }
            String input = (fileNameOnly) ? fileVersion.getPath().getName() : fileVersion.getBackupFile().getSourcePath();
            // matches() requires the whole name or path to match the regex.
            if (pattern.matcher(input).matches()) {
                results.add(entry.secureFileVersion);

                // If the number of results reaches the batch size, we're done returning these...
                // though there may be more entries to return after this batch is over.
                if (batch != null && results.size() >= batch.getBatchSize()) {
                    return results;
                }
            }
        }

        if (batch != null) {
            batch.setDone(true);
        }

        return results;
    }

    /**
     * This is a metrics method.
     *
     * @return
     */
    public final synchronized int getNumEntries() {
        // This is the cached count from the stats file, and it includes removed entries; no scan
        // is done.
        return statsFile.getStats().numEntries;
    }

    /**
     * This is a metrics method.
     *
     * @return
     */
    public final synchronized int getNumSavedFiles() {
        return statsFile.getStats().numSavedFiles;
    }

    /**
     * This is a metrics method.
     *
     * @return
     * @throws IOException
     */
    public final synchronized int calcNumSavedFiles() throws IOException {
        FMFStats stats = calcStats();
        return stats.numSavedFiles;
    }

    /**
     * This is a metrics method.
     *
     * @return
     * @throws IOException
     */
    public final synchronized int calcNumEntries() throws IOException {
        FMFStats stats = calcStats();
        return stats.numEntries;
    }

    /**
     * Iterate through the FM file and get the number of backup files that are present.
     *
     * @return
     * @throws IOException
     */
    private final synchronized FMFStats calcStats() throws IOException {

        FMFStats stats = new FMFStats();
        try {

            // Do an 'iteration' because it's way more efficient than a bunch of binary lookups
            log.debug("Calculating FMF stats..." + this);
            Stopwatch st = new Stopwatch();

            long dataSize = getDataSize();
            // Entries are walked by 88 + pathLen. For example, an entry at 0 with a 40-byte path
            // puts the next one at 128.
            for (long entryPos = 0; entryPos < dataSize;) {

                FixedPortion fixed = getFixedPortionOfBackupFileAtPosition(entryPos);
                short pathLen = fixed.encPathLen;

                // increment position for the next entry
                entryPos += FileManifest.FIXED_PORTION_SIZE + pathLen;

                // increment stuff
                stats.numEntries++;
                if (!fixed.isRemoved()) {
                    stats.numSavedFiles++;
                }
            }

            log.debug("Done calculating FMF stats...storing. stats=" + stats + ", time(ms)=" + st.stop());
            statsFile.setStats(stats.numSavedFiles, stats.numEntries);

        } catch (CorruptFileManifestException e) {
            log.warn("CorruptFileManifestException while calculating stats.  Setting to " + stats);
            // The counts stop at the corrupt entry. A stored zero would make initStats rescan on
            // every open, so each count is stored as at least 1.
            if (stats.numSavedFiles == 0) {
                stats.numSavedFiles = 1;
            }
            if (stats.numEntries == 0) {
                stats.numEntries = 1;
            }
            statsFile.setStats(stats.numSavedFiles, stats.numEntries);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            clearIndexes();
            corrupted();
            throw new FileManifestRuntimeException("FMF-ERROR: Unexpected Exception getting num backup files. FMF INDEXES CLEARED! "
                + this + ", " + e, e);
        }
        return stats;
    }

    /**
     * Returns a FileHistoryPointer using a byte by byte lookup of the entry.
     *
     * @param fileId
     * @return
     * @throws IOException
     */
    private final FileHistoryPointer getFileHistoryPointer(FileId fileId) throws IOException {

        long position = getPosition(fileId);
        if (position > -1) {

            // Only the 12 pointer bytes at offset 74 are read: an 8-byte position and then a
            // 4-byte length.
            int dataLength = 8 + 4;
            ByteBuffer buf = ByteBuffer.allocate(dataLength);
            get(buf, position + FH_DATA_POS_POS);
            buf.flip();

            return new FileHistoryPointer(fileId, buf.getLong(), buf.getInt());
        } else {
            return null;
        }

    }

    /**
     * Returns a nice compact message for the FMF compact process.
     *
     * @param s
     * @return
     */
    private String msgC(String s) {
        return "COMPACT:FMF: " + s + "; " + this;
    }

    /**
     * Compact creates a copy of the FMF/HDF containing only the entries that are not removed, then swaps it
     * in for the original files.
     * @throws java.io.IOException
     */
    public final synchronized void compact(CompactFileManifestRule rule, ProgressControl control) throws ControlException, IOException {

        // Do we really want to compact?
        boolean shouldCompact = rule.shouldCompact(this);
        if (!shouldCompact) {
            log.trace(msgC("Should compact is false, skipping. " + rule));
            return;
        }

        log.info(msgC("START rule=" + rule));
        boolean success = false;
        Stopwatch st = new Stopwatch();

        File saveFMFFile = new File(getPath() + SAVE_COMPACT_EXT);
        File saveHDFFile = new File(historyDataFile.getPath() + SAVE_COMPACT_EXT);

        // Delete old save files.
        saveFMFFile.delete();
        saveHDFFile.delete();

        String tempFMFPath = getPath() + TMP_COMPACT_EXT;
        String tempHDFPath = historyDataFile.getPath() + TMP_COMPACT_EXT;
        File tmpFMFFile = new File(tempFMFPath);
        File tmpHDFFile = new File(tempHDFPath);
        tmpFMFFile.delete();
        tmpHDFFile.delete();

        // Copy entries into new FMF
        FileManifest tmp = new FileManifest(tempFMFPath, tempHDFPath);
        try {
            tmp.open();
            // With indexes off, every copied entry is appended as new, with no lookups or index
            // writes.
            tmp.disableIndexes();

            // save in a temporary file
            int total = getNumEntries();
            int count = 0;
            // Removed entries are walked so that progress counts match getNumEntries, which
            // includes them; they are not copied.
            IOIterator<FileManifestEntry> iter = fileManifestEntryIterator(true);
            while (iter.hasNext()) {

                FileManifestEntry entry = iter.next();
                control.check();
                control.increment();

                if (!entry.isRemoved()) {
                    try {
                        // Copy the entry together with its file history
                        FileHistory fileHistory = getFileHistory(entry.getFileHistoryPointer());
                        // The copy gets a fresh pointer without history, so each history is
                        // appended in turn to the new history file. Unreferenced history slots are
                        // left behind.
                        tmp.saveSecureBackupFileVersionAndFileHistory(entry.getSecureFileVersion(), fileHistory);
                    } catch (FileManifestRuntimeException e) {
                        // Something happened where the entry needs to be fixed.  just skip it.
                        log.warn(msgC("FileManifestRuntimeException, skipping - entry=" + entry + ", " + e));
                    } catch (FileManifestEntryRemovedException e) {
                        // the file history could not be read, so the bad entry was removed
                        log.warn(msgC("Bad FMF entry was removed while pruning, ignoring - entry=" + entry));
                    }
                } else {
                    if (entry.getSecureFileVersion().isDirectory() && log.isTraceEnabled()) {
                        log.trace("Removed directory skipped. " + entry);
                    }
                }

                // Progress is logged once every 10000 entries.
                if ((++count % 10000) == 0 && count > 0) {
                    log.info(msgC("... " + count + "/" + total));
                }
            }
            tmp.close();

            try {
                // clear the indexes and close
                clearIndexes();
                close();

                File origFMFFile = getPath();
                File origHDFFile = historyDataFile.getPath();

                // Once we rename the original files this part should be damned atomic.
                if (origFMFFile.renameTo(saveFMFFile) && origHDFFile.renameTo(saveHDFFile)) {

                    boolean revertFMF = false;

                    // saved orig files successfully, now rename the tmp...
                    boolean renamedFMF = tmpFMFFile.renameTo(origFMFFile);
                    if (renamedFMF) {

                        // FMF renamed, now rename the hdf
                        boolean renamedHDF = tmpHDFFile.renameTo(origHDFFile);
                        if (renamedHDF) {

                            // delete the saves
                            saveFMFFile.delete();
                            saveHDFFile.delete();
                            success = true;
                        } else {

                            log.warn(msgC("FAILED to rename HDF while pruning, reverting"));
                            revertFMF = true;
                            origHDFFile.delete();
                            if (!saveHDFFile.renameTo(origHDFFile)) {
                                log.warn(msgC("**** FAILED **** to rename HDF saved back to original!!!"));
                            }
                        }
                    } else {

                        // fmf didn't rename
                        log.warn(msgC("FAILED to rename FMF while pruning, reverting"));
                        revertFMF = true;
                    }

                    // The new manifest file is discarded and the saved original renamed back, so
                    // the manifest and its history file stay a matching pair.
                    if (revertFMF) {
                        origFMFFile.delete();
                        if (!saveFMFFile.renameTo(origFMFFile)) {
                            log.warn(msgC("**** FAILED **** to rename FMF saved back to original!!!"));
                        }
                    }
                } else {
                    log.warn(msgC("**** FAILED **** to rename orig FMF files to saved!!!"));
                }
            } finally {

                // re-open the FMF either way
                DataFile.open(this);
                log.info(msgC("Rebuilding new indexes..."));
                buildIndexes(control);
            }
        } catch (ControlException e) {
            // the compact was interrupted by the control
            log.info(msgC("FMF compact INTERRUPTED"));
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Throwable e) {
            throw new FileManifestRuntimeException(msgC("FMF-ERROR: Exception while compacting FMF! " + e), e);
        } finally {

            // These might be around if the compact failed midway through.
            tmp.delete();
        }

        log.info(msgC("DONE - success=" + success + ", time(ms)=" + st.stop()));

    }

    public final synchronized void buildAllTest() throws IOException {

        // Walks every entry with strict validation and builds its objects without keeping them; a
        // corrupt entry throws.
        long dataSize = getDataSize();
        for (long entryPos = 0; entryPos < dataSize;) {

            FixedPortion f = getFixedPortionOfBackupFileAtPosition(entryPos);
            byte[] encPathBytes = new byte[f.encPathLen];
            super.get(encPathBytes, entryPos + PATH_POS);

            SecureBackupFile bfEntry = new SecureBackupFile(f.fileId, f.parentFileId, f.fileType, encPathBytes);
            new SecureFileVersion(bfEntry, f.version);

            entryPos += FileManifest.FIXED_PORTION_SIZE + f.encPathLen;
        }

    }

    /**
     * Dumps the fileManifest to disk for debugging purposes.
     *
     * @param timestamp
     * @param details
     * @param cipher128
     * @throws IOException
     */
    public final synchronized void dumpFMF(long timestamp, boolean details, ICipherPair cipher128) throws IOException {

        // write FMF file as csv, and if asked, details of histories
        try (FileOutputStream out = new FileOutputStream(getPath() + "." + timestamp + CSV_EXT);
                OutputStream detailsOut = details ? new BufferedOutputStream(
                        new FileOutputStream(historyDataFile.getPath() + "." + timestamp + ".txt")) : null) {

            dumpFMF(null, out, detailsOut, cipher128);

            out.flush();
            if (detailsOut != null) {
                detailsOut.flush();
            }
        }
    }

    /**
     * Dumps the fileManifest for debugging purposes.
     * @param log
     * @param out
     * @param detailsOut
     * @throws IOException
     */
    public final synchronized void dumpFMF(Logger log, OutputStream out, OutputStream detailsOut, ICipherPair cipher128) throws IOException {

        buildIndexes();
        dumpHeader(log, out);

        IOIterator<FileManifestEntry> iter = fileManifestEntryIterator(true);
        while (iter.hasNext()) {

            FileManifestEntry entry = iter.next();
            dump(log, out, (entry != null) ? entry.toFMFRecordString(cipher128) : "null");

            if (detailsOut != null && !entry.isRemoved()) {

                FileHistory fileHistory = getFileHistory(entry.getFileHistoryPointer());
                if (fileHistory != null) {
                    fileHistory.dump(detailsOut);
                } else {
                    log.warn("Missing file history for backupFile=" + entry);
                }
            }
        }
    }

    private final void dumpHeader(Logger log, OutputStream out) throws IOException {
        dump(log, out, "fileId,parentFileId,type,pathLen,versionTimestamp,sourceLastModified,sourceLength,sourceChecksum,fileType,fhPosition,fhLen");
    }

    private final void dump(Logger log, OutputStream out, String line) throws IOException {
        if (log != null) {
            log.info(line);
        }

        if (out != null) {
            // Bytes are encoded with the platform default charset.
            out.write((line + "\n").getBytes());
        }
    }

    /**
     * Repair the FMF file by scanning the entire file for valid entries. The new entries are used to construct
     * a set of indexes. This operation can take a long time.
     *
     * @return true if corrupted entries were found
     * @throws IOException
     */
    public final synchronized boolean repair(Control control) throws IOException {
        return repair(control, null);
    }

    /**
     * Repair the FMF file by scanning the entire file for valid entries. The new entries are used to construct
     * a set of indexes. This operation can take a long time.
     *
     * @return true if corrupted entries were found
     * @throws IOException
     */
    public final synchronized boolean repair(Control control, ICipherPair cipher) throws IOException {

        super.checkOpen();

        Stopwatch st = new Stopwatch();
        long dataSize = getDataSize();
        DecimalFormat per = new DecimalFormat("0.0%");
        log.info(msgR("Start repairing FMF...dataSize=" + dataSize));

        // clear the indexes first
        clearIndexes();

        int count = 0;
        int corruptedCount = 0;
        try {
            for (long entryPos = 0; entryPos < dataSize;) {

                if (control != null) {
                    control.check();
                }

                count++;

                FixedPortion fixed = new FixedPortion(entryPos, getFixedByteBufferAtPosition(entryPos));
                try {

                    // When a cipher is given, the path is also decrypted. This rejects bytes that
                    // happen to pass the range checks.
                    validateEntry(fixed, false, cipher);

                    short pathLen = fixed.encPathLen;

                    // Entry is valid, continue on...

                    // Print some info about where we are
                    if (count % 100000 == 0 && count > 0) {
                        log.info(msgR("... repairing FMF count=" + count + ", corruptedCount="
                            + corruptedCount + ", pos: " + entryPos + "/" + dataSize + " ("
                            + per.format(MathUtils.getRatio(entryPos, dataSize)) + ")"));
                    }

                    // increment position for the next entry
                    entryPos += FileManifest.FIXED_PORTION_SIZE + pathLen;
                } catch (CorruptFileManifestException e) {

                    // The current entry is corrupted, so remove it.
                    log.warn(msgR("... repairing; corrupted entry - corruptedCount=" + corruptedCount
                        + ", fixed=" + fixed + ", " + e));
                    // The handler hears about corruption once per repair, on the first corrupt
                    // entry.
                    if (++corruptedCount == 1) {
                        corrupted();
                    }

                    // Corrupted fixed portion found above, continue scanning to see if this was
                    // an anomaly of a few bytes or a significant amount.
                    boolean offTrack = true;
                    // The corrupt entry's path length field cannot be trusted, so the next entry
                    // has to be found by searching from just past its fixed portion.
                    entryPos += FileManifest.FIXED_PORTION_SIZE;
                    long offTrackCount = 0;
                    // The scan moves forward one byte at a time, looking for the next offset that
                    // parses and validates as an entry. A candidate needs a full 88-byte fixed
                    // portion that ends before dataSize.
                    while (offTrack && (entryPos + FileManifest.FIXED_PORTION_SIZE) < dataSize) {

                        try {

                            // Get the fixed at this entryPos
                            FixedPortion tmpFixed = new FixedPortion(entryPos, getFixedByteBufferAtPosition(entryPos));

                            // nice! we found the next fixed portion...use it, and mark
                            // everything we skipped over as removed.
                            validateEntry(tmpFixed, true, cipher);

                            // Got a valid fixed portion, so make it appear that the entire middle got removed
                            long variableLen = entryPos - (fixed.entryPosition + FileManifest.FIXED_PORTION_SIZE);
                            int numEntriesInGap = 0;
                            // One removed entry can cover the whole gap only if the gap fits in
                            // the two-byte path length field, which holds at most 32767.
                            if (variableLen <= ValidFields.MAX_ENC_PATH_LEN) {

                                // Mark it removed
                                removeCorrupted(fixed.entryPosition, (short) variableLen);
                                numEntriesInGap = 1;
                            } else {

                                // the variable portion was larger than 1 path...need to mark more.
                                long tmpPosition = fixed.entryPosition;
                                long gap = variableLen;
                                while (gap > 0) {

                                    // The first slice starts at the corrupt entry's own position,
                                    // and its 88-byte fixed portion lies before the measured gap,
                                    // so only later slices take FIXED_PORTION_SIZE out of the gap.
                                    // Worked example with variableLen 40000: slice one takes 32767
                                    // path bytes and leaves 7233; slice two subtracts 88 and takes
                                    // 7145. That gives 88 + 32767 + 88 + 7145 = 40088, which is
                                    // exactly the corrupt entry's 88 fixed bytes plus the gap.
                                    if (gap != variableLen) {
                                        gap -= FileManifest.FIXED_PORTION_SIZE;
                                    }

                                    // Set length for this entry
                                    short pathLen;
                                    if (gap <= ValidFields.MAX_ENC_PATH_LEN) {
                                        pathLen = (short) gap;
                                    } else {
                                        pathLen = ValidFields.MAX_ENC_PATH_LEN;

                                        // If the next gap is going to be smaller than the fixed section size, we don't want that
                                        // (because that is assumed to be actual entries).  Instead, we want the remainder to be larger
                                        // than the fixed section size, so we have to adjust this path len...
                                        long rem = gap - pathLen;
                                        // Example: with a gap of 32800, a 32767-byte slice would
                                        // leave 33 bytes, which is too short for the next slice's
                                        // 88-byte fixed portion. So pathLen drops by 55 to 32712,
                                        // and the last slice becomes a bare 88-byte fixed portion
                                        // with pathLen 0.
                                        if (rem < FileManifest.FIXED_PORTION_SIZE) {
                                            pathLen -= (FileManifest.FIXED_PORTION_SIZE - rem);
                                        }
                                    }

                                    // Decrement what we've consumed
                                    gap -= pathLen;

                                    // Remove it from disk
                                    removeCorrupted(tmpPosition, pathLen);
                                    numEntriesInGap++;

                                    // increment position for the next entry
                                    tmpPosition += FileManifest.FIXED_PORTION_SIZE + pathLen;
                                }

                            }

                            log.warn(msgR("... repairing; on track - variableLen=" + variableLen
                                + ", numEntriesInGap=" + numEntriesInGap + ", tmpFixed=" + tmpFixed));
                            offTrack = false;
                        } catch (CorruptFileManifestException c) {
                            entryPos++;
                            offTrackCount++;
                            // A progress warning is logged once every 1048576 bytes probed.
                            if (offTrackCount % 1048576 == 0 && offTrackCount > 0) {
                                log.warn(msgR("... repairing; off track - offTrackCount=" + offTrackCount
                                                + ", entryPos=" + entryPos));
                            }
                        }
                    }

                    // Whoah...still off track? Truncate
                    if (offTrack) {
                        log.warn(msgR("Still off track, truncating at bad entry - " + fixed));
                        truncate(fixed.entryPosition);
                        break;
                    }
                }
            }

            // Rebuild the indexes
            buildIndexes(control);

            log.info(msgR("Done repairing FMF! time(ms)=" + st.stop() + ", count=" + count + ", corruptedCount="
                + corruptedCount));
            return (corruptedCount > 0);

        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new FileManifestRuntimeException("FMF-ERROR: Unexpected Exception reparing FMF Indexes! "+this+", "+e, e);
        }
    }

    /**
     * <p>This method marks a region of the fileManifest as having corrupted data.
     * We know this because we found meaningful, non-corrupt data right after this corrupted region start+length.
     * The data from the start pos to start+pathLen will be marked as removed.</p>
     *
     * <p>NOTE: this method is only for the repair method, because it should do its best to rebuild the fileManifest
     * even in the midst of badly bad scenarios</p>
     *
     * @param pathLen
     * @throws IOException
     */
    private void removeCorrupted(long position, short pathLen) throws IOException {

        // We make up a fixed portion...so this entry can be marked as removed.
        ByteBuffer fixedBuf = ByteBuffer.allocate(FIXED_PORTION_SIZE);
        // Only the type, the version timestamp, the last version byte and the path length are
        // filled in; every other byte stays zero. Later scans check removed entries only against
        // the basic checks in validateFixedPortion.
        byte fileType = 1;
        fixedBuf.position(TYPE_POS);
        fixedBuf.put(fileType);

        // Put the current time as the version timestamp
        fixedBuf.position(LATEST_VERSION_POS);
        fixedBuf.putLong(System.currentTimeMillis());

        // Set the last byte of the version portion.
        fixedBuf.position(FH_DATA_POS_POS - 1);
        fixedBuf.put((byte) 1);

        // Set data length for this portion...
        fixedBuf.position(PATH_LEN_POS);
        // The path length decides where the entry walk steps next, at position + 88 + pathLen, so
        // this fake entry spans exactly the bytes it covers.
        fixedBuf.putShort(pathLen);

        // Write to disk as a removed entry
        remove(fixedBuf, position);
    }

    private String msgR(String s) {
        return "REPAIR:FMF: " + s + "; " + this;
    }

    /**
     * Build the index file(s). If indexes already exist, it is recommended that the index
     * file(s) be cleared ({@link #clearIndexes()}) first.
     *
     * @throws IOException
     */
    private void buildIndexes() throws IOException {
        buildIndexes(null);
    }

    /**
     * Build the index file(s). If indexes already exist, it is recommended that the index
     * file(s) be cleared ({@link #clearIndexes()}) first.
     *
     * @throws IOException
     */
    private final synchronized void buildIndexes(Control control) throws IOException {

        // A rebuild runs only when reindex has been set, by clearIndexes or by open finding data
        // without index keys.
        if (!reindex || indexesDisabled) {
            return;
        }

        super.checkOpen();

        Stopwatch st = new Stopwatch();
        long dataSize = getDataSize();
        FMFStats stats = new FMFStats();

        DecimalFormat per = new DecimalFormat("0.0%");
        log.info("Start building FMF Indexes..." + "dataSize=" + dataSize + ", " + this);

        // Clear the indexes first.
        clearIndexes();

        // Read through the entire file and build the indexes
        try {
            for (long entryPos = 0; entryPos < dataSize;) {

                if (control != null) {
                    control.check();
                }

                stats.numEntries++;

                // Validation here is strict, so a corrupt entry aborts the build. repair is the
                // path that skips corrupt regions.
                FixedPortion fixed = getFixedPortionOfBackupFileAtPosition(entryPos);
                FileId fileId = fixed.fileId;
                FileId parentFileId = fixed.parentFileId;
                short pathLen = fixed.encPathLen;

                // Make sure there's no duplicates in the FMF
                if (!fixed.isRemoved()) {

                    // Check for duplicates...ie. the fileId must not already exist....which we can do
                    // by using get() on the existing index and comparing the fileId.
                    long existingPosition = fileIdIndex.getPosition(fileId);
                    if (existingPosition > -1) {

                        // The later copy of a fileId wins. The earlier one at existingPosition is
                        // rewritten as a removed duplicate, and the index key below moves to this
                        // position.
                        ByteBuffer existingBuf = getFixedByteBufferAtPosition(existingPosition);
                        FileId existingFileId = new FileId(MD5Value.getMD5Bytes(existingBuf));
                        if (fileId.equals(existingFileId)) {
                            log.info("building FMF indexes: DUPLICATE found for fileId=" + fileId
                                + ". Removing existing entry at existingPosition=" + existingPosition);
                            removeDuplicate(existingBuf, existingPosition);

                        } else {
                            FileManifestRuntimeException d = new FileManifestRuntimeException(
                                            "FMF-ERROR: DUPLICATE DETECTED but file ids DO NOT MATCH!! - fileId=" + fileId
                                            + ", existingFileId=" + existingFileId + ", existingPosition=" + existingPosition + ", " + this);
                            log.warn(d.getMessage(), d);
                        }

                    } else {
                        // Don't increment stats if this is a duplicate
                        stats.numSavedFiles++;
                    }
                }

                // Add to the indexes unless the fileId is marked as removed
                if (!isRemoved(fileId)) {

                    // Entries removed through their history pointer are still indexed, so getEntry
                    // finds them and reports null. Only records carrying REMOVED_FILE_ID are left
                    // out.
                    boolean commit = shouldCommit();  // to commit or not to commit...
                    fileIdIndex.set(fileId, entryPos, commit);

                    // --- update parentChildIndex ---
                    addParentChildIndex(fileId, parentFileId, commit);
                }

                // Print some info about where we are
                if (stats.numEntries % 100000 == 0 && stats.numEntries > 0) {
                    log.info("... building FMF indexes " + stats + ", pos: " + entryPos + "/" + dataSize + " ("
                        + per.format(MathUtils.getRatio(entryPos, dataSize)) + ")" + "; " + getPath());
                }

                // increment position for the next entry
                entryPos += FileManifest.FIXED_PORTION_SIZE + pathLen;
            }

            commit();

            reindex = false;
            statsFile.setStats(stats.numSavedFiles, stats.numEntries);

            log.info("Done building FMF Indexes! time(ms)=" + st.stop() + ", " + stats + ", " + this);

        } catch (IOException e) {
            // Clearing keeps reindex set, so the next lookup retries the build. A corrupt entry
            // also lands here, because CorruptFileManifestException is an IOException.
            clearIndexes();
            throw e;
        } catch (Exception e) {
            corrupted();
            throw new FileManifestRuntimeException("FMF-ERROR: Unexpected Exception building FMF Indexes!  FMF CORRUPTED! " + this + ", " + e, e);
        }
    }

    /**
     * Add an entry into the parent-child index.
     *
     * @param fileId
     * @param parentFileId
     * @param commit
     * @throws IOException
     */
    private final void addParentChildIndex(FileId fileId, FileId parentFileId, boolean commit) throws IOException {

        // We need to make sure an entry exists for the parent itself
        ByteArray parentFirst = new ByteArray(parentFileId, FIRST_FILE_ID);
        // The per-parent marker key is added once. Index values are unused and always 0.
        if (!parentChildIndex.containsKey(parentFirst)) {
            parentChildIndex.set(parentFirst, 0L, commit);
        }

        // Add this child
        parentChildIndex.set(new ByteArray(parentFileId, fileId), 0L, commit);
    }

    @Deprecated
    private static boolean isRemoved(FileId fileId) {
        return REMOVED_FILE_ID.equals(fileId);
    }

    @Override
    public final String toString() {
        StringBuilder b = new StringBuilder();
        b.append("FileManifest[");
        b.append(super.toString());
        b.append(", historyDataFile=").append(historyDataFile);
        b.append(", stats=").append(statsFile.getStats());
        b.append("]");
        return b.toString();
    }

    /*-[Interface: IFileManifestHandler]-------------------------------------------------------------*/

    /**
     * Interface implemented by other classes so that they can respond to various
     * changes in the FMF lifecycle.
     */
    public interface IFileManifestHandler {

        public void fileManifestCleared();

        public void fileManifestEntryRemoved(FileId fileId);

        public void fileManifestCorrupted();
    }

    /*-[Interface: ValidFields]----------------------------------------------------------------------*/

    public interface ValidFields {
        public static final long MIN_BACKUP_TIMESTAMP = 315554400000L; // 1980-1-1
        public static final long MAX_TIMESTAMP = 7258140000000L; // 2200-1-1
        /**
         * 2^50 bytes.
         */
        public static final long MAX_SOURCE_LEN = 1024L * 1024L * 1024L * 1024L * 1024L;  // 1 petabyte
        /**
         * 10 * 2^40 bytes.
         */
        public static final long MAX_FH_POS = 10L * 1024L * 1024L * 1024L * 1024L;  // 10 terabytes
        public static final int MAX_FH_LEN = Integer.MAX_VALUE;  // 2gb
        /**
         * This is the largest value the two-byte path length field holds, and writeEntry rejects
         * longer paths.
         */
        public static final short MAX_ENC_PATH_LEN = Short.MAX_VALUE;
    }

    /*-[Inner Class: CompactFileManifestRule]--------------------------------------------------------*/

    /** Interface to decide whether or not the FMF should be compacted */
    public interface CompactFileManifestRule {
        public boolean shouldCompact( FileManifest fm ) throws IOException;
    }

    /*-[Inner Class: FileManifestEntryIterator]-------------------------------------------*/

    /**
     * Iterate over all the {@link FileManifestEntry} objects.  Note that
     * the returned ones do not contain any 'decrypted' data and must
     * be decrypted first.
     */
    public final class FileManifestEntryIterator implements IOIterator<FileManifestEntry> {

        private boolean includeRemoved;
        private long position;
        private FileManifestEntry entry;

        public FileManifestEntryIterator(boolean includeRemoved) {
            this.includeRemoved = includeRemoved;
        }

        /**
         * Each call skips removed entries if they are excluded and caches the next entry. next()
         * returns that cached entry, so calling it again without hasNext() returns the same entry.
         * The lock is held per step, not for the whole walk.
         */
        public final boolean hasNext() throws IOException {
            synchronized (FileManifest.this) {
                entry = null;
                try {
                    while (entry == null && position < getDataSize()) {
                        entry = getEntryAtPosition(position);
                        // Next position = position + 88 + path length.
                        position = entry.getNextEntryPosition();
                        if (!includeRemoved) {

                            // If removed entries should be skipped, set entry back to null and try again
                            if (entry.isRemoved()) {
                                entry = null;
                            }
                        }
                    }
                } catch (IOException e) {
                    // set it to null so we don't make false hope
                    entry = null;
                    throw e;
                }
                return (entry != null);
            }
        }

        public final FileManifestEntry next() {
            synchronized (FileManifest.this) {
                return entry;
            }
        }

        public final void remove() {
            throw new UnsupportedOperationException("FileManifestEntryIterator.remove() is NOT supported! " + FileManifest.this);
        }
    }

    /*-[Inner Class: FileIdIterator]-----------------------------------------------------------------*/

    public final class FileIdIterator implements IOIterator<FileId> {

        private final IOIterator<ByteArray> keyIter;

        public FileIdIterator(IOIterator<ByteArray> keyIter) {
            this.keyIter = keyIter;
        }

        public final boolean hasNext() throws IOException {
            synchronized (FileManifest.this) {
                return keyIter.hasNext();
            }
        }

        public final FileId next() throws IOException {
            synchronized (FileManifest.this) {
                ByteArray key = keyIter.next();
                // Keys of the fileId index are the 16-byte fileIds.
                return new FileId(key.array());
            }
        }

        public final void remove() throws IOException {
            throw new UnsupportedOperationException("FileIdIterator.remove() is NOT supported! " + FileManifest.this);
        }
    }

    /*-[Inner Class: FixedPortion]-------------------------------------------------------------------*/

    /**
     * entry fields
     * fileId:FileId:16bytes,
     * parentFileId:FileId:16bytes,
     * fileType:byte:1byte,
     * version: Version: 41bytes
     * historyPos:long:8bytes
     * historyLen:int:4bytes
     * pathLen:short:2bytes
     * path:byte[]:vary
     */
    private static final class FixedPortion implements Serializable {

        private static final long serialVersionUID = 7894020576779233653L;

        //--- Fixed Portion ---------------------------------------------------------------------
        private final long entryPosition;
        private final FileId fileId;
        private final FileId parentFileId;
        private final byte fileType;
        private final Version version;

        private final long fhPosition;
        private final int fhLength;
        private final short encPathLen;
        //--- End Fixed Portion -----------------------------------------------------------------

        public FixedPortion(long entryPosition, ByteBuffer fixedBuf) {
            this.entryPosition = entryPosition;
            // Fields are read in on-disk order: the ids at 0 and 16, the type at 32, the version
            // at 33 to 73, the history position at 74, the history length at 82 and the path
            // length at 86.
            fileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
            parentFileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
            fileType = fixedBuf.get();
            version = new Version(fixedBuf);
            fhPosition = fixedBuf.getLong();
            fhLength = fixedBuf.getInt();
            encPathLen = fixedBuf.getShort();
        }

        public boolean isRemoved() {
            // An entry counts as removed when its history position is -1 or less.
            return (fhPosition <= NO_FILE_HISTORY_POS);
        }

        @Override
        public String toString() {
            StringBuilder buffer = new StringBuilder();
            buffer.append("FixedPortion[");
            buffer.append("entryPosition = ").append(entryPosition);
            buffer.append(", fileId = ").append(fileId);
            buffer.append(", parentFileId = ").append(parentFileId);
            buffer.append(", fileType = ").append(fileType);
            buffer.append(", version = ").append(version);
            buffer.append(", fhPosition = ").append(fhPosition);
            buffer.append(", fhLength = ").append(fhLength);
            buffer.append(", encPathLen = ").append(encPathLen);
            buffer.append("]");
            return buffer.toString();
        }
    }

    /*-[Inner Class: FileHistoryPointer]-------------------------------------------------------------*/

    public static final class FileHistoryPointer {

        private final FileId fileId;
        /**
         * The default of -1 means no history.
         */
        private long fhPosition = NO_FILE_HISTORY_POS;
        private final int fhLength;

        /**
         * Construct a new fileHistoryPointer for a given, individual fileId. Position
         * indicates no history data is present and size of zero will be set.
         *
         * @param fileId
         */
        public FileHistoryPointer(FileId fileId) {
            // Entries built with this constructor count as removed until saveFileHistory gives
            // them a real pointer.
            this.fileId = fileId;
            this.fhLength = 0;
        }

        /**
         * Construct a fileHistoryPointer with full information.
         *
         * @param fileId
         * @param fhPosition
         * @param fhLength
         */
        public FileHistoryPointer(FileId fileId, long fhPosition, int fhLength) {
            this.fileId = fileId;
            this.fhPosition = fhPosition;
            this.fhLength = fhLength;
        }

        public final FileId getFileId() {
            return fileId;
        }

        public final boolean hasHistory() {
            return (fhPosition > NO_FILE_HISTORY_POS);
        }

        public final long getFhPosition() {
            return fhPosition;
        }

        public final int getFhLength() {
            return fhLength;
        }

        @Override
        public final String toString() {
            StringBuilder b = new StringBuilder();
            b.append("FHP[");
            b.append("fileId = ").append(fileId);
            b.append(", fhPosition = ").append(fhPosition);
            b.append(", fhLength = ").append(fhLength);
            b.append("]");
            return b.toString();
        }
    }

    /*-[Inner Class: CorruptFileManifestException]---------------------------------------------------*/

    /** Exception that represents a corrupted entry */
    public static final class CorruptFileManifestException extends IOException {

        private static final long serialVersionUID = -3036429895662922452L;

        private final FixedPortion fixedPortion;

        public CorruptFileManifestException(String message, FixedPortion fixedPortion) {
            super(message);
            this.fixedPortion = fixedPortion;
        }

        public FixedPortion getFixedPortion() {
            return fixedPortion;
        }
    }

    /*-[Inner Class: InvalidFileIdException]---------------------------------------------------------*/

    /**
     * <p>This exception is thrown when the parent of the parent fileId is the same as the parent fileId.</p>
     */
    public static final class InvalidFileIdException extends Exception {

        private static final long serialVersionUID = -250183444946397985L;

        public InvalidFileIdException(String message) {
            super(message);
        }
    }

    /*-[Inner Class: MissingParentException]---------------------------------------------------------*/

    /**
     * <p>This exception is thrown when, while getting the parent path for a given SecureBackupFile,
     * a parent is missing.</p>
     */
    public static final class MissingParentException extends Exception {

        private static final long serialVersionUID = -3215254016263504042L;

        private final FileId fileId;
        private final FileId childFileId;

        public MissingParentException(FileId fileId, FileId childFileId, String message) {
            super(message);
            this.fileId = fileId;
            this.childFileId = childFileId;
        }

        public FileId getFileId() {
            return fileId;
        }

        public FileId getChildFileId() {
            return childFileId;
        }
    }

    /*-[Inner Class: FileManifestEntryRemovedException]----------------------------------------------*/

    /**
     * <p>Thrown if a {@link FileManifestEntry} was removed when attempting to get a file
     * history.</p>
     */
    public static final class FileManifestEntryRemovedException extends IOException {

        private static final long serialVersionUID = 8443155858820269618L;

        public FileManifestEntryRemovedException(String s, Throwable cause) {
            super(s);
            super.initCause(cause);
        }
    }

    /*-[Inner Class: FileManifestRuntimeException]---------------------------------------------------*/

    public static class FileManifestRuntimeException extends DebugRuntimeException {

        private static final long serialVersionUID = 2406006492954603264L;

        public FileManifestRuntimeException(String message, Throwable cause) {
            super(message, cause);
        }

        public FileManifestRuntimeException(String message) {
            super(message);
        }
    }

    /*-[Inner Class: FileManifestEntry]-------------------------------------------------------------*/

    public static final class FileManifestEntry {
        private final long position;
        private SecureFileVersion secureFileVersion;
        private FileHistoryPointer fileHistoryPointer;

        public FileManifestEntry(long position, SecureFileVersion secureFileVersion, FileHistoryPointer fileHistoryPointer) {
            this.position = position;
            this.secureFileVersion = secureFileVersion;
            this.fileHistoryPointer = fileHistoryPointer;
        }

        public final FileId getFileId() {
            return secureFileVersion.getFileId();
        }

        public final boolean isRemoved() {
            // An entry is removed exactly when its pointer has no history.
            return !fileHistoryPointer.hasHistory();
        }

        public final long getPosition() {
            return position;
        }

        public final long getNextEntryPosition() {
            // For example, position 1000 with a 40-byte path gives 1128.
            return position + FileManifest.FIXED_PORTION_SIZE + getPathLen();
        }

        public final SecureFileVersion getSecureFileVersion() {
            return secureFileVersion;
        }

        public final short getPathLen() {
            return (short) secureFileVersion.getBackupFile().getEncPathBytes().length;
        }

        public final FileHistoryPointer getFileHistoryPointer() {
            return fileHistoryPointer;
        }

        public void toChecksumByteBuffer(ByteBuffer buf) {
            toByteBuffer(buf, false);
        }

        public void toEntryByteBuffer(ByteBuffer buf) {
            toByteBuffer(buf, true);
        }

        private void toByteBuffer(ByteBuffer buf, boolean entry) {
            SecureBackupFile backupFile = secureFileVersion.getBackupFile();
            Version version = secureFileVersion.getVersion();
            FileId fileId = backupFile.getFileId();
            FileId parentFileId = backupFile.getParentFileId();
            byte[] encPathBytes = backupFile.getEncPathBytes();

            buf.clear();
            buf.put(fileId.array());
            buf.put(parentFileId.array());
            buf.put(backupFile.getFileType());
            version.toVersionBytes(buf);
            // The checksum form omits the 12 pointer bytes: 76 bytes plus the path, against 88
            // plus the path on disk.
            if (entry) {
                // A live entry must not be its own parent; getSecureComparePath rejects such
                // entries.
                assert (isRemoved() || !fileId.equals(parentFileId));
                buf.putLong(fileHistoryPointer.getFhPosition());
                buf.putInt(fileHistoryPointer.getFhLength());
            }
            buf.putShort((short) encPathBytes.length);
            buf.put(encPathBytes);
            buf.flip();
        }

        @Override
        public final String toString() {
            StringBuilder b = new StringBuilder();
            b.append("FileManifestRecord[");
            b.append("position = ").append(position);

            if (isRemoved()) {
                b.append(", REMOVED");
            }

            b.append(", secureFileVersion = ").append(secureFileVersion);
            b.append(", fileHistoryPointer = ").append(fileHistoryPointer);
            b.append("]");
            return b.toString();
        }

        public final String toFMFRecordString(ICipherPair cipher128) {
            StringBuilder buffer = new StringBuilder();
            IFileVersion fileVersion = secureFileVersion;

            if (cipher128 != null) {
                try {
                    fileVersion = secureFileVersion.toFileVersion(cipher128);
                } catch (CryptoException e) {
                    DebugException d = new DebugException("Exception decrypting secure file version! " + secureFileVersion + ", " + e, e);
                    log.warn(d.getMessage(), d);
                }
            }

            buffer.append(fileVersion.toFMFRecordString());
            buffer.append(",").append(fileHistoryPointer.fhPosition);
            buffer.append(",").append(fileHistoryPointer.fhLength);

            return buffer.toString();
        }
    }

    /*-[Inner Class: FMFEntryBuffer]-----------------------------------------------------------------*/

    public static final class FMFEntryBuffer {
        /**
         * The initial capacity is 88 + 2048 = 2136 bytes. For longer paths it grows to exactly 88
         * + path length and never shrinks.
         */
        private ByteBuffer writeBuf = ByteBuffer.allocate(FIXED_PORTION_SIZE + 2048);

        public ByteBuffer getWriteBuf(FileManifestEntry entry) {
            byte[] encPathBytes = entry.getSecureFileVersion().getBackupFile().getEncPathBytes();
            int lenNeeded = FIXED_PORTION_SIZE + encPathBytes.length;
            if (lenNeeded > writeBuf.capacity()) {
                writeBuf = ByteBuffer.allocate(lenNeeded);
            }
            return writeBuf;
        }
    }

    /*-[Inner Class: FMFStatsFile]-------------------------------------------------------------------*/

    private final class FMFStatsFile extends DataFile {

        private final FMFStats stats = new FMFStats();
        /**
         * The stats file holds 8 bytes at offset 0: numSavedFiles and then numEntries, as ints.
         */
        private final ByteBuffer statsBuffer = ByteBuffer.allocate(8);

        public FMFStatsFile(String path) {
            super(path);
        }

        @Override
        public synchronized IDataFile open() throws FileNotFoundException, FileLockException, IOException {
            IDataFile dataFile = super.open();
            loadStats();
            return dataFile;
        }

        @Override
        public synchronized void clear() throws IOException {
            super.clear();
            stats.clear();
        }

        @Override
        public boolean delete() {
            stats.clear();
            return super.delete();
        }

        public FMFStats getStats() {
            return stats;
        }

        private final void setStats(int numSaved, int numEntries) throws IOException {
            stats.numSavedFiles = numSaved;
            stats.numEntries = numEntries;
            saveStats();
        }

        /**
         * Adjustments are written through to the file at once.
         */
        private final void adjustStats(int numSavedAdj, int numEntriesAdj) throws IOException {
            stats.numSavedFiles += numSavedAdj;
            stats.numEntries += numEntriesAdj;
            saveStats();
        }

        private final void loadStats() throws IOException {

            // Read in
            statsBuffer.clear();
            super.get(statsBuffer, 0L);
            statsBuffer.flip();
            // A shorter file, such as a new empty one, leaves the counts as they were.
            if (statsBuffer.remaining() >= 4) {
                stats.numSavedFiles = statsBuffer.getInt();
            }
            if (statsBuffer.remaining() >= 4) {
                stats.numEntries = statsBuffer.getInt();
            }
        }

        private final void saveStats() throws IOException {
            statsBuffer.clear();
            statsBuffer.putInt(stats.numSavedFiles);
            statsBuffer.putInt(stats.numEntries);
            statsBuffer.flip();
            super.write(statsBuffer, 0L);
        }
    }

    /*-[Inner Class: FMFStats]-----------------------------------------------------------------------*/

    public final class FMFStats {
        /**
         * numEntries counts every record, including removed ones; numSavedFiles counts only live
         * entries.
         */
        public int numSavedFiles;
        public int numEntries;

        public void clear() {
            numSavedFiles = 0;
            numEntries = 0;
        }

        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("FMFStats[");
            buffer.append("numSavedFiles = ").append(numSavedFiles);
            buffer.append(", numEntries = ").append(numEntries);
            buffer.append("]");
            return buffer.toString();
        }
    }

    /*-[Inner Class: CompactFileManifestNowRule]-----------------------------------------------------*/

    /** Rule that always says yes. */
    public static class CompactFileManifestNowRule implements CompactFileManifestRule {
        /**
         * Return true if the fileManifest should be compacted.
         *
         * @param fm
         * @return
         * @throws IOException
         */
        public boolean shouldCompact(FileManifest fm) throws IOException {
            return true;
        }

        @Override
        public String toString() {
            return LangUtils.getClassShortName(getClass());
        }

    }

    /*-[Inner Class: CompactFileManifestScrapPercentRule]--------------------------------------------*/

    public static class CompactFileManifestScrapPercentRule implements CompactFileManifestRule {

        private double percentScrapAllowed;

        public CompactFileManifestScrapPercentRule(double percentScrapAllowed) {
            this.percentScrapAllowed = percentScrapAllowed;
        }

        /**
         * Return true if the fileManifest should be compacted.
         * TODO: Implement scrap percentage logic.
         *
         * @param fm
         * @return
         * @throws IOException
         */
        public boolean shouldCompact(FileManifest fm) throws IOException {

            return true;
        }

        @Override
        public String toString() {
            StringBuilder buffer = new StringBuilder();
            buffer.append(LangUtils.getClassShortName(getClass())).append("[ ");
            buffer.append(", percentScrapAllowed = ").append(percentScrapAllowed);
            buffer.append("]");
            return buffer.toString();
        }

    }
}
