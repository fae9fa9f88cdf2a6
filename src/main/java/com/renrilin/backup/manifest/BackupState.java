/*
 * Keeps a fixed set of backup counters, limits and timestamps in memory and persists them as one
 * binary record in a single file. The constructor loads that file, or writes the init() defaults
 * when it is missing, empty or unreadable. The plain setters change memory only; clear() and
 * reset() change fields and then call save(), which checks the version range, serializes the
 * persisted fields into a reused buffer in a fixed order and overwrites the file. Loading reads
 * the same order and stops at the first field the file is too short for, so records from older,
 * shorter layouts leave later fields at their defaults.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.IOUtil;
import com.renrilin.io.WriteLogger;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * Holds various numeric properties that describe backup state. It does not hold
 * file state.
 */
@Deprecated
public class BackupState {
    private static final Logger log                     = LoggerFactory.getLogger(BackupState.class.getName());
    /**
     * Newest record layout: init() stamps it, isMigrationNeeded() compares against it, and with
     * MINIMUM_MANIFEST_VERSION it bounds the range validateManifestVersion() accepts.
     */
    private static final int    MANIFEST_VERSION        = 6;
    private static final int    MINIMUM_MANIFEST_VERSION= 4;
    /**
     * -1 marks that no reduction capacity is set; through DEFAULT_CAPACITY the same -1 also
     * becomes init()'s default for allotted capacity and two timestamps.
     */
    private static final long   NO_REDUCTION_CAPACITY   = -1L;
    private static final int    DEFAULT_NUM_VERSIONS    = 5;
    private static final long   DEFAULT_CAPACITY        = NO_REDUCTION_CAPACITY;
    private static final long   DEFAULT_KEEP_DELETED_DURATION        = -1;

    /**
     * One buffer is reused by every save(); its capacity is fixed in the constructor and must
     * cover everything toBytes() writes.
     */
    private ByteBuffer          writeBuf;
    /**
     * Set only after a successful write and shown by toString(); it is not part of the record on
     * disk.
     */
    private long                lastSavedTs;
    private File                path;
    private int                 numVersions;
    private long                allottedCapacity;
    private long                reductionCapacity;
    private long                lastBackupTimestamp;
    private long                backupPathsLastModified;
    private int                 manifestVersion;
    private int                 numSavedFiles;
    private long                sourceSize;
    @Deprecated
    private boolean             replaceManifest;
    private long                lastVerificationTimestamp;
    private long                keepDeletedDuration;
    private int                 numFilesScanned;
    private long                numBytesScanned;
    private int                 numRemainingFiles;
    private long                numRemainingBytes;
    private long                remoteManifestSize;
    /**
     * Null after init(); it occupies a 16-byte slot in the record.
     */
    private FileId              lastVerifiedFileId;
    private long                nextBackupTimestamp;
    private boolean             verifiedLastVersionSourceLength;
    private long                lastCompletedCheckTimestamp;
    private int                 numVerifiedFilesRemoved;
    private int                 numVerifiedBadBlocks;
    private long                numVerifiedBadBytes;

    /**
     * The buffer capacity sums to 158 bytes, the sizes toBytes() writes in the same order; adding
     * a field to toBytes() without growing this sum makes save() throw BufferOverflowException.
     */
    public BackupState(String path) throws IOException {
        /*
         * account for all the adds
         */
        writeBuf = ByteBuffer.allocate(4 + 8 + 8 + 8 + 8 + 8 + 4 + 4 + 8 + 1 + 8 + 8 + 4 + 8 + 4 + 8 + 8 + 16 + 8 + 1
                                       + 8 + 4 + 4 + 8);
        this.path = new File(path);
        // Loading may create or rewrite the file, so constructing an instance performs disk I/O
        // even for a new path.
        loadBackupState();
        log.info("BackupState CONSTRUCTED. " + this);
    }

    /**
     * Reset the state of the BackupState object to its defaults and save it.
     */
    public BackupState reset() throws IOException {
        log.info("BEFORE: Resetting BackupState: " + this);
        // init() restores defaults, including manifestVersion 6 and lastVerificationTimestamp set
        // to now; clear() then zeroes the progress counters and saves, so the combined result is
        // persisted in one write.
        init();
        clear();
        log.info("AFTER: Resetting BackupState: " + this);
        return this;
    }

    /**
     * Resets only progress, schedule and verification-result fields and persists them;
     * numVersions, capacities, keepDeletedDuration, lastVerifiedFileId and manifestVersion keep
     * their current values.
     */
    public BackupState clear() throws IOException {
        setLastBackupTimestamp(-1);
        setNumFilesScanned(0);
        setNumBytesScanned(0);
        setNumRemainingFiles(0);
        setNumRemainingBytes(0);
        setNextBackupTimestamp(-1);
        setLastCompletedCheckTimestamp(-1);
        setVerifiedLastVersionSourceLength(false);
        setNumVerifiedFilesRemoved(0);
        setNumVerifiedBadBlocks(0);
        setNumVerifiedBadBytes(0);

        // Saving once at the end means the file never holds a half-cleared record from this call.
        save();
        return this;
    }

    /**
     * Field order and sizes here must match loadBackupState() exactly, since the record carries no
     * field tags.
     */
    private ByteBuffer toBytes() {
        // clear() rewinds position and limit so the previous save's bytes are overwritten from
        // offset zero.
        writeBuf.clear();
        writeBuf.putInt(numVersions);
        writeBuf.putLong(allottedCapacity);
        writeBuf.putLong(reductionCapacity);
        writeBuf.putLong(lastBackupTimestamp);
        writeBuf.putLong(backupPathsLastModified);
        // Eight-byte placeholder keeps every later offset unchanged; loading skips it the same
        // way.
        writeBuf.putLong(0L); // unused
        writeBuf.putInt(manifestVersion);
        writeBuf.putInt(numSavedFiles);
        writeBuf.putLong(sourceSize);
        writeBuf.put(com.renrilin.io.Byte.fromBoolean(replaceManifest));
        writeBuf.putLong(lastVerificationTimestamp);
        writeBuf.putLong(keepDeletedDuration);
        writeBuf.putInt(numFilesScanned);
        writeBuf.putLong(numBytesScanned);
        writeBuf.putInt(numRemainingFiles);
        writeBuf.putLong(numRemainingBytes);
        writeBuf.putLong(remoteManifestSize);
        writeBuf.put(MD5Value.toNullBytes(lastVerifiedFileId));
        writeBuf.putLong(nextBackupTimestamp);
        writeBuf.put(com.renrilin.io.Byte.fromBoolean(verifiedLastVersionSourceLength));
        writeBuf.putLong(lastCompletedCheckTimestamp);
        writeBuf.putInt(numVerifiedFilesRemoved);
        writeBuf.putInt(numVerifiedBadBlocks);
        writeBuf.putLong(numVerifiedBadBytes);
        // flip() leaves position 0 and limit at the bytes written, which writeBytes() relies on
        // when it writes remaining() bytes from the backing array.
        writeBuf.flip();
        return writeBuf;
    }

    /**
     * Use default value for numVersion = 5 and allottedCapacity = -1; lastBackupTimestamp reset to -1
     */
    private void init() {
        setNumVersions(DEFAULT_NUM_VERSIONS);
        setAllottedCapacity(DEFAULT_CAPACITY);
        setReductionCapacity(DEFAULT_CAPACITY);
        // DEFAULT_CAPACITY is reused here only for its value, -1.
        setLastBackupTimestamp(DEFAULT_CAPACITY);
        setBackupPathsLastModified(DEFAULT_CAPACITY);
        setManifestVersion(MANIFEST_VERSION);
        // Unlike the other timestamps this gets the current wall-clock time rather than -1.
        setLastVerificationTimestamp(System.currentTimeMillis());
        setKeepDeletedDuration(DEFAULT_KEEP_DELETED_DURATION);
        setLastVerifiedFileId(null);
        setNextBackupTimestamp(-1);
        setLastCompletedCheckTimestamp(-1);
        setNumVerifiedFilesRemoved(0);
        setNumVerifiedBadBlocks(0);
        setNumVerifiedBadBytes(0);
    }

    public int getNumVersions() {
        return numVersions;
    }

    public BackupState setNumVersions(int numVersions) {
        this.numVersions = numVersions;
        return this;
    }

    public long getAllottedCapacity() {
        return allottedCapacity;
    }

    public BackupState setAllottedCapacity(long allottedCapacity) {
        this.allottedCapacity = allottedCapacity;
        return this;
    }

    public long getReductionCapacity() {
        return reductionCapacity;
    }

    public BackupState setReductionCapacity(long reductionCapacity) {
        this.reductionCapacity = reductionCapacity;
        return this;
    }

    /**
     * Sets the -1 sentinel; like the other setters it is not persisted until a later save().
     */
    public BackupState clearReductionCapacity() {
        return setReductionCapacity(NO_REDUCTION_CAPACITY);
    }

    public long getLastBackupTimestamp() {
        return lastBackupTimestamp;
    }

    public BackupState setLastBackupTimestamp(long lastBackupTimestamp) {
        this.lastBackupTimestamp = lastBackupTimestamp;
        return this;
    }

    public BackupState setBackupPathsLastModified(long lastModified) {
        backupPathsLastModified = lastModified;
        return this;
    }

    public long getBackupPathsLastModified() {
        return backupPathsLastModified;
    }

    /**
     * Versions 4 and 5 pass validateManifestVersion() yet still return true here; only 6 returns
     * false.
     */
    public boolean isMigrationNeeded() {
        return getManifestVersion() != MANIFEST_VERSION;
    }

    public int getManifestVersion() {
        return manifestVersion;
    }

    public BackupState setManifestVersion(int manifestVersion) {
        this.manifestVersion = manifestVersion;
        return this;
    }

    public long getLastVerificationTimestamp() {
        return lastVerificationTimestamp;
    }

    public BackupState setLastVerificationTimestamp(long lastVerificationTimestamp) {
        this.lastVerificationTimestamp = lastVerificationTimestamp;
        return this;
    }

    public long getKeepDeletedDuration() {
        return keepDeletedDuration;
    }

    public BackupState setKeepDeletedDuration(long keepDeletedDuration) {
        this.keepDeletedDuration = keepDeletedDuration;
        return this;
    }

    public int getNumFilesScanned() {
        return numFilesScanned;
    }

    public BackupState setNumFilesScanned(int numFilesScanned) {
        this.numFilesScanned = numFilesScanned;
        return this;
    }

    public long getNumBytesScanned() {
        return numBytesScanned;
    }

    public BackupState setNumBytesScanned(long numBytesScanned) {
        this.numBytesScanned = numBytesScanned;
        return this;
    }

    public int getNumRemainingFiles() {
        return numRemainingFiles;
    }

    public BackupState setNumRemainingFiles(int numRemainingFiles) {
        this.numRemainingFiles = numRemainingFiles;
        return this;
    }

    public long getNumRemainingBytes() {
        return numRemainingBytes;
    }

    public BackupState setNumRemainingBytes(long numRemainingBytes) {
        this.numRemainingBytes = numRemainingBytes;
        return this;
    }

    public long getRemoteManifestSize() {
        return remoteManifestSize;
    }

    public BackupState setRemoteManifestSize(long remoteManifestSize) {
        this.remoteManifestSize = remoteManifestSize;
        return this;
    }

    public FileId getLastVerifiedFileId() {
        return lastVerifiedFileId;
    }

    public BackupState setLastVerifiedFileId(FileId lastVerifiedFileId) {
        this.lastVerifiedFileId = lastVerifiedFileId;
        return this;
    }

    public long getNextBackupTimestamp() {
        return nextBackupTimestamp;
    }

    public BackupState setNextBackupTimestamp(long nextBackupTimestamp) {
        this.nextBackupTimestamp = nextBackupTimestamp;
        return this;
    }

    public boolean isVerifiedLastVersionSourceLength() {
        return verifiedLastVersionSourceLength;
    }

    public BackupState setVerifiedLastVersionSourceLength(boolean verifiedLastVersionSourceLength) {
        this.verifiedLastVersionSourceLength = verifiedLastVersionSourceLength;
        return this;
    }

    public long getLastCompletedCheckTimestamp() {
        return lastCompletedCheckTimestamp;
    }

    public BackupState setLastCompletedCheckTimestamp(long lastCompletedCheckTimestamp) {
        this.lastCompletedCheckTimestamp = lastCompletedCheckTimestamp;
        return this;
    }

    public int getNumVerifiedFilesRemoved() {
        return numVerifiedFilesRemoved;
    }

    public BackupState setNumVerifiedFilesRemoved(int numVerifiedFilesRemoved) {
        this.numVerifiedFilesRemoved = numVerifiedFilesRemoved;
        return this;
    }

    public int getNumVerifiedBadBlocks() {
        return numVerifiedBadBlocks;
    }

    public BackupState setNumVerifiedBadBlocks(int numVerifiedBadBlocks) {
        this.numVerifiedBadBlocks = numVerifiedBadBlocks;
        return this;
    }

    public long getNumVerifiedBadBytes() {
        return numVerifiedBadBytes;
    }

    public BackupState setNumVerifiedBadBytes(long numVerifiedBadBytes) {
        this.numVerifiedBadBytes = numVerifiedBadBytes;
        return this;
    }

    private synchronized void save() throws IOException {
        // Checked before writing so an out-of-range version is never written; the
        // DebugRuntimeException propagates to the caller.
        validateManifestVersion();

        writeBytes(path, toBytes());
        // Reached only if the write did not throw, so lastSavedTs reflects the last completed
        // save.
        lastSavedTs = System.currentTimeMillis();

        // TRACE logging instead of debugging
        if (log.isTraceEnabled()) {
            WriteLogger.log("BackupState: " + path);
        }
    }

    private synchronized void loadBackupState() throws IOException {
        // A missing or empty file gets the init() defaults and is written at once, so later loads
        // find a full record. init() comes first so a file that ends early keeps the defaults for
        // the fields it lacks.
        init();
        if (!path.exists()) {
            save();
        } else {
            byte[] bytes = readBytes(path);
            if (bytes == null || bytes.length == 0) {
                save();
            } else {
                try {
                    ByteBuffer buf = ByteBuffer.wrap(bytes);
                    // The first seven values, 48 bytes in all, are read without length checks; a
                    // shorter file raises BufferUnderflowException, handled by the catch below.
                    numVersions = buf.getInt();
                    allottedCapacity = buf.getLong();
                    reductionCapacity = buf.getLong();
                    lastBackupTimestamp = buf.getLong();
                    backupPathsLastModified = buf.getLong();
                    buf.getLong(); // ignore obsolete value
                    manifestVersion = buf.getInt();
                    // Validated right after reading so no later field is parsed from a record
                    // whose version is outside 4 to 6.
                    validateManifestVersion();
                    //
                    // Support older version which did not provide the functionality we require for backup state.
                    // Saving the state file will write all of the fields, so we only want to load available fields
                    //
                    if (buf.remaining() < 4) {
                        return;
                    }
                    numSavedFiles = buf.getInt();
                    if (buf.remaining() < 8) {
                        return;
                    }
                    sourceSize = buf.getLong();
                    if (buf.remaining() < 1) {
                        return;
                    }
                    replaceManifest = com.renrilin.io.Byte.toBoolean(buf.get());
                    // Example: a 61-byte record ends after replaceManifest, so this check sees 0
                    // bytes remaining and returns, leaving lastVerificationTimestamp and every
                    // later field at their init() values.
                    if (buf.remaining() < 8) {
                        return;
                    }
                    lastVerificationTimestamp = buf.getLong();
                    if (buf.remaining() < 8) {
                        return;
                    }
                    keepDeletedDuration = buf.getLong();
                    if (buf.remaining() < 4) {
                        return;
                    }
                    numFilesScanned = buf.getInt();
                    if (buf.remaining() < 8) {
                        return;
                    }
                    numBytesScanned = buf.getLong();
                    if (buf.remaining() < 4) {
                        return;
                    }
                    numRemainingFiles = buf.getInt();
                    if (buf.remaining() < 8) {
                        return;
                    }
                    numRemainingBytes = buf.getLong();
                    if (buf.remaining() < 8) {
                        return;
                    }
                    remoteManifestSize = buf.getLong();
                    // Sixteen matches the slot size toBytes() reserves for lastVerifiedFileId.
                    if (buf.remaining() < 16) {
                        return;
                    }
                    byte fileIdBytes[] = MD5Value.getMD5Bytes(buf, true);
                    // When no id is decoded, lastVerifiedFileId keeps the null set by init().
                    if (fileIdBytes != null) {
                        lastVerifiedFileId = new FileId(fileIdBytes);
                    }
                    if (buf.remaining() < 8) {
                        return;
                    }
                    nextBackupTimestamp = buf.getLong();
                    if (buf.remaining() < 1) {
                        return;
                    }
                    verifiedLastVersionSourceLength = com.renrilin.io.Byte.toBoolean(buf.get());
                    if (buf.remaining() < 8) {
                        return;
                    }
                    lastCompletedCheckTimestamp = buf.getLong();
                    if (buf.remaining() < 4) {
                        return;
                    }
                    numVerifiedFilesRemoved = buf.getInt();
                    if (buf.remaining() < 4) {
                        return;
                    }
                    numVerifiedBadBlocks = buf.getInt();
                    if (buf.remaining() < 8) {
                        return;
                    }
                    numVerifiedBadBytes = buf.getLong();
                } catch (Exception e) {
                    // Fields read before the failure keep their new values and the rest keep the
                    // defaults; save() then rewrites a full record. If the failure was an invalid
                    // version, save() fails validation again and that exception leaves the
                    // constructor.
                    DebugException debugException = new DebugException("Exception loading backup state " + e
                                                                            + ", re-saving " + path, e);
                    log.warn(debugException.getMessage(), debugException);
                    save();
                }
            }
        }
    }

    /**
     * Accepts 4, 5 and 6; for example 3 or 7 throws a DebugRuntimeException that includes this
     * object's toString().
     */
    private final void validateManifestVersion() {
        if (manifestVersion >= MINIMUM_MANIFEST_VERSION && manifestVersion <= MANIFEST_VERSION) {
            return;
        }
        throw new DebugRuntimeException("INVALID MANIFEST VERSION! manifestVersion=" + manifestVersion + ", " + this);
    }

    /**
     * Opening the stream truncates the file, so each save replaces the whole record rather than
     * patching it.
     */
    private void writeBytes(File path, ByteBuffer bytesToWrite) throws FileNotFoundException, IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            // Writing from the backing array at offset 0 is correct only because toBytes() leaves
            // the buffer positioned at 0 after flip().
            out.write(bytesToWrite.array(), 0, bytesToWrite.remaining());
        } finally {
            out.close();
        }
    }

    /**
     * Sizes the array from the file's length cast to int and fills it with one read call.
     */
    private byte[] readBytes(File path) throws FileNotFoundException, IOException {
        FileInputStream in = null;
        try {
            in = new FileInputStream(path);
            byte[] bytes = new byte[(int)path.length()];
            in.read(bytes);
            return bytes;
        } finally {
            IOUtil.close(in);
        }
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("BackupState[");
        buffer.append("path = ").append(path);
        buffer.append(", numVersions = ").append(numVersions);
        buffer.append(", allottedCapacity = ").append(allottedCapacity);
        buffer.append(", reductionCapacity = ").append(reductionCapacity);
        buffer.append(", lastBackupTimestamp = ").append(tod(lastBackupTimestamp));
        buffer.append(", backupPathsLastModified = ").append(tod(backupPathsLastModified));
        buffer.append(", manifestVersion = ").append(manifestVersion);
        buffer.append(", numSavedFiles = ").append(numSavedFiles);
        buffer.append(", sourceSize = ").append(sourceSize);
        buffer.append(", lastVerificationTimestamp = ").append(tod(lastVerificationTimestamp));
        buffer.append(", keepDeletedDuration = ").append(keepDeletedDuration);
        buffer.append(", numFilesScanned = ").append(numFilesScanned);
        buffer.append(", numBytesScanned = ").append(numBytesScanned);
        buffer.append(", numRemainingFiles = ").append(numRemainingFiles);
        buffer.append(", numRemainingBytes = ").append(numRemainingBytes);
        buffer.append(", remoteManifestSize = ").append(remoteManifestSize);
        buffer.append(", lastVerifiedFileId = ").append(lastVerifiedFileId);
        buffer.append(", nextBackupTimestamp = ").append(tod(nextBackupTimestamp));
        buffer.append(", verifiedLastVersionSourceLength = ").append(verifiedLastVersionSourceLength);
        buffer.append(", lastCompletedCheckTimestamp = ").append(tod(lastCompletedCheckTimestamp));
        buffer.append(", numVerifiedFilesRemoved = ").append(numVerifiedFilesRemoved);
        buffer.append(", numVerifiedBadBlocks = ").append(numVerifiedBadBlocks);
        buffer.append(", numVerifiedBadBytes = ").append(numVerifiedBadBytes);
        buffer.append(", lastSavedTs = ").append(tod(lastSavedTs));
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * Example: -1 or 0 prints as that number, while any positive value prints as the Date it
     * encodes as milliseconds since the epoch.
     */
    private static String tod(long timestamp) {
        return "" + (timestamp > 0 ? new Date(timestamp) : Long.valueOf(timestamp));
    }
}
