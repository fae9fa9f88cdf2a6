package com.renrilin.backup.handler;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupClient;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.save.BackupQueue;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.io.CompressionIOException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.Session;
import com.renrilin.nio.shared.SharedMemory;
import com.renrilin.nio.shared.SharedMemoryBuffer;
import com.renrilin.os.RootPaths;
import com.renrilin.os.Volume;
import com.renrilin.os.win.vss.IVolumeShadowSet;
import com.renrilin.os.win.vss.VolumeShadowService;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.Deflater;

/**
 * An environment for this particular instance of the BackupClient. This provides abstraction across near/far API calls
 * and also holds the buffers, shared memory, compressor and volume shadow set used while backing up.
 */
public final class BackupEnv {

    private static final Logger log = LoggerFactory.getLogger(BackupEnv.class.getName());

    /** Size of buffer to use for random reads */
    private static final int READ_BUFFER_SIZE = 16384;

    /** Size of buffer to use for deltas */
    private static final int DELTA_BUFFER_SIZE = 2048 /* block size */* 1024; // 2MB

    /**
     * 2359296 bytes is 2304 KiB: DELTA_BUFFER_SIZE (2048 KiB) plus 256 KiB.
     */
    private static final int SHARED_MEMORY_SIZE = 2359296;

    /** Minimum time between VSS attempts */
    private static final long VSS_RETRY_DELAY = 1 * 60 * 1000;

    /**
     * Empty class used only as the lock guarding vss and lastVssAttempt.
     */
    private static final class VSSMonitor {
    }

    private final long envTime;

    /** The target of this particular backup action */
    private final BackupClient backupTarget;

    private final boolean near;

    /** this instance of the manifest manager */
    private final ManifestManager manifestMgr;

    /** This instance of the open manifest */
    private final Manifest manifest;

    /** the actual queue corresponding to the target */
    private final BackupQueue backupQueue;

    /** Encryption keys for this target */
    private final BackupCiphers backupCiphers;

    /** Generic read buffer */
    private final byte[] readBuffer;

    /** Delta file chunk input buffer */
    private final byte[] deltaBuffer;

    /** Backup volume shadow set */
    private IVolumeShadowSet vss;

    private final VSSMonitor vssMonitor; // used for thread synchronizing on

    /**
     * Store the volumes that are 'fixed' drives, as they are the only ones we'll try and VSS, this stops us trying to
     * access removable devices - e.g. Network drive mapped to 'l:' shouldn't try and VSS, external hard drive that is
     * mounted shouldn't get VSS'd
     */
    private HashSet<Character> fixedDriveCache;

    /** timestamp of the last time we attempted VSS */
    private long lastVssAttempt;

    /** Reusable compressor instance. We use compression level 1, the fastest */
    private final Deflater deflater;

    private final SharedMemory todoSharedMemory;

    private final SharedMemory taskSharedMemory;

    /**
     * Opens the manifest and allocates two shared memory regions and a native Deflater. Only
     * close() releases them.
     */
    public BackupEnv(BackupClient pBackupTarget, ManifestManager pManifestMgr) {
        vssMonitor = new VSSMonitor();
        envTime = System.currentTimeMillis();
        deflater = new Deflater(Deflater.BEST_SPEED/* level:1 */);
        backupTarget = pBackupTarget;
        near = backupTarget.isNear();
        manifestMgr = pManifestMgr;
        manifest = manifestMgr.openManifest();
        backupQueue = backupTarget.getBackupQueue();
        backupCiphers = backupTarget.getBackupManager().getBackupCiphers();
        readBuffer = new byte[READ_BUFFER_SIZE];
        deltaBuffer = new byte[DELTA_BUFFER_SIZE];
        todoSharedMemory = new SharedMemory(SHARED_MEMORY_SIZE);
        taskSharedMemory = new SharedMemory(SHARED_MEMORY_SIZE);

        // Only Windows drives can be VSS'd, so the fixed drive cache is only populated there.
        if (SystemProperties.isOs(Os.Windows)) {
            fixedDriveCache = new HashSet<Character>();
            List<Volume> fixed = RootPaths.getFixedRootFiles();
            for (Volume v : fixed) {
                // Keyed by the first character of the root's absolute path. isFixedDrive compares
                // it case-sensitively.
                fixedDriveCache.add(v.getRootDir().getAbsolutePath().charAt(0));
            }
        }
    }

    public BackupClient getBackupTarget() {
        return backupTarget;
    }

    public boolean isNear() {
        return near;
    }

    public Manifest getManifest() {
        return manifest;
    }

    public BackupQueue getBackupQueue() {
        return backupQueue;
    }

    public BackupCiphers getBackupCiphers() {
        return backupCiphers;
    }

    public byte[] getReadBuffer() {
        return readBuffer;
    }

    public byte[] getDeltaBuffer() {
        return deltaBuffer;
    }

    public final SharedMemoryBuffer getTodoSharedMemoryForBackupData(int len) throws SharedMemory.SharedMemoryClosedException {
        return todoSharedMemory.allocate(len);
    }

    final SharedMemoryBuffer getTaskSharedMemoryForBackupData(int headerLen, int dataLen)
            throws SharedMemory.SharedMemoryClosedException {
        // Header and data share one allocation. The position moves past the header and is marked,
        // so reset() returns to the data start. Example: headerLen 16, dataLen 100 allocates 116
        // bytes, and data starts at position 16.
        SharedMemoryBuffer sharedMem = taskSharedMemory.allocate(headerLen + dataLen);

        ByteBuffer sb = sharedMem.getBuffer();
        sb.position(sb.position() + headerLen);
        sb.mark();
        assert dataLen == sb.remaining();

        return sharedMem;
    }

    /**
     * Null when the target has no session.
     */
    final ICipherPair getSessionCipher() {
        Session session = backupTarget.getSession();
        return session != null ? session.getSessionCipherPair() : null;
    }

    /**
     * Compress the remaining data of input into output, starting at the output's position. The output limit is set to
     * the end of the compressed data. The output buffer must have enough room for the compressed data, otherwise the
     * deflate does not finish and an exception is thrown.
     * 
     * @throws CompressionIOException
     */
    final int deflate(ByteBuffer input, ByteBuffer output) throws CompressionIOException {
        try {
            // The deflater is reused, so it must be reset. finish() makes this single deflate call
            // write the complete stream. Both buffers must be array-backed; otherwise array()
            // throws, and that error is rethrown as CompressionIOException.
            deflater.reset();
            deflater.setInput(input.array(), input.position(), input.remaining());
            deflater.finish();
            int outPos = output.position();
            int compressedDataLength = deflater.deflate(output.array(), outPos, output.remaining());
            // Not finished means output lacked room for the whole stream.
            if (!deflater.finished()) {
                throw new Exception("Deflate DID NOT FINISH! compressedDataLength=" + compressedDataLength);
            }

            // The output position is left unchanged. Example: position 10 with 50 compressed bytes
            // gives a limit of 60.
            output.limit(outPos + compressedDataLength);

            return compressedDataLength;
        } catch (Exception e) {
            throw new CompressionIOException("IOException in BackupHandler.deflate - input=" + input + ", output=" + output + ", "
                    + this, e);
        }
    }

    /**
     * Encrypt the data from toEncrypt into output. The output position is reset to where it was before encrypting and
     * its limit is set to the end of the encrypted data.
     * 
     * @param cipher - the cipher used to encrypt
     * @param toEncrypt - the data to encrypt
     * @throws com.renrilin.crypto.CryptoException
     */
    final void encrypt(ICipherPair cipher, ByteBuffer toEncrypt, ByteBuffer output) throws CryptoException {
        // The position is restored so the encrypted bytes can be read from where they were
        // written.
        int outPos = output.position();
        int numBytes = cipher.encrypt(toEncrypt, output);
        output.position(outPos);
        output.limit(outPos + numBytes);
    }

    /**
     * Returns true if a set is already open. Otherwise it tries at most once per VSS_RETRY_DELAY.
     * lastVssAttempt starts at 0, so the first call tries.
     */
    public final boolean openVSS() {
        synchronized (vssMonitor) {
            if (vss != null && vss.isOpen()) {
                return true;
            }

            if (System.currentTimeMillis() - lastVssAttempt > VSS_RETRY_DELAY && VolumeShadowService.getInstance().isAvailable()) {
                try {
                    Stopwatch st = new Stopwatch();
                    Set<String> volumes = new HashSet<String>();
                    Collection<Volume> fixedRootFiles = RootPaths.getFixedRootFiles();
                    for (Volume fixedRoot : fixedRootFiles) {
                        volumes.add(fixedRoot.getRootDir().getPath());
                    }

                    // Assigned to vss only after open succeeds, so a set that failed to open never
                    // becomes current.
                    IVolumeShadowSet tmp = VolumeShadowService.getInstance().createVolumeShadowSet();
                    boolean opened = tmp.open(volumes);
                    if (!opened) {
                        return false;
                    }

                    vss = tmp;

                    log.debug("VSS opened. time(ms)=" + st.stop() + ", " + this);

                    return true;
                } catch (Exception e) {
                    log.warn("Failed to open VolumeShadowService! " + e.getMessage() + "; cause: " + e.getCause());
                } finally {
                    // Runs on success, on a failed open and on an exception, so every attempt
                    // starts the retry delay.
                    lastVssAttempt = System.currentTimeMillis();
                }
            }
            return false;
        }
    }

    public IVolumeShadowSet getVss() {
        synchronized (vssMonitor) {
            // Drops a set that is no longer open. closeVSS also clears lastVssAttempt, so the next
            // openVSS may retry at once.
            if (vss != null && !vss.isOpen()) {
                log.warn("VSS is NOT open!" + this);
                closeVSS(); // sets vss to null
            }

            return vss;
        }
    }

    public final void closeVSS() {
        synchronized (vssMonitor) {
            if (vss != null) {
                vss.close();
                vss = null;
                // Cleared so that reopening after a close is not held back by the retry delay.
                lastVssAttempt = 0;
            }
        }
    }

    /**
     * Returns true for null or empty paths and on systems without the cache. Only the first
     * character of the path is compared.
     */
    public final boolean isFixedDrive(String path) {
        boolean fixed = true;
        if (fixedDriveCache != null && LangUtils.hasValue(path)) {
            fixed = fixedDriveCache.contains(path.charAt(0));
        }
        return fixed;
    }

    /**
     * Shared memory is closed first, so later allocations throw. The manifest is closed before
     * closeFilesIfUnused runs. After deflater.end(), deflate fails with CompressionIOException.
     */
    public final void close() {
        todoSharedMemory.close();
        taskSharedMemory.close();
        manifestMgr.closeManifest(manifest);
        manifestMgr.closeFilesIfUnused();
        closeVSS();
        deflater.end();
        fixedDriveCache = null;
    }

    /*************************************************************************
     * Object overrides
     *************************************************************************/

    @Override
    public String toString() {
        // Appears in log and exception messages, so it lists only identifying state.
        StringBuilder buffer = new StringBuilder();
        buffer.append("BackupEnv[");
        buffer.append("envTime = ").append(envTime);
        buffer.append(", near = ").append(near);
        buffer.append(", todoSharedMemory = ").append(todoSharedMemory);
        buffer.append(", taskSharedMemory = ").append(taskSharedMemory);
        buffer.append("]");
        return buffer.toString();
    }

}
