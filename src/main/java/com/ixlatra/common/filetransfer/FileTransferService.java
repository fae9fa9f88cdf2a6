/*
 * Runs file transfers between peers through one process-wide instance. init builds it, with a
 * background work queue only when numWorkers is positive, and getInstance hands it out. Callers
 * register named modules that map to directories, then call create, which checks the paths,
 * assigns a unique id and stores the transfer, and transfer(id), which runs it and removes it
 * whatever the outcome. The modules and transfers maps are each guarded by locking on the map
 * itself, and init must run before getInstance.
 */
package com.ixlatra.common.filetransfer;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.peer.RemotePeer;
import com.renrilin.queue.BackgroundWorkQueue;
import com.renrilin.utils.PatternList;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.ThrottlerManager;
import com.renrilin.utils.UniqueId;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

public class FileTransferService {

    /**
     * A File whose length comes from its own name, with PREFIX removed, and which always reports
     * itself as an existing regular file. For example, a name of "DevNullFile-4096" gives a length
     * of 4096. isDevNull recognises such names only in a dev environment.
     */
    static final class DevNullFile extends File {
        private static final long serialVersionUID = 501582334060868152L;

        private static final String PREFIX = "DevNullFile-";

        private final long length;

        /**
         * Simply track the length. Everything else we already know
         * 
         * @param pathname
         */
        public DevNullFile(String pathname) {
            super(pathname);

            String name = getName();
            // replace removes every occurrence of the prefix, so the rest of the name must be a
            // plain number; otherwise Long.valueOf throws NumberFormatException while the object
            // is being built.
            length = Long.valueOf(name.replace(DevNullFile.PREFIX, ""));
        }

        @Override
        public long length() {
            return length;
        }

        @Override
        public boolean exists() {
            return true;
        }

        @Override
        public boolean isFile() {
            return true;
        }

        @Override
        public long lastModified() {
            // Reports the current clock, so two calls on the same file return different values.
            return System.currentTimeMillis();
        }

        /**
         * Both conditions must hold: outside a dev environment a name containing the prefix is
         * treated as an ordinary path.
         */
        static boolean isDevNull(final String name) {
            return SystemProperties.isDevEnv() && name.contains(PREFIX);
        }
    }

    /**
     * System property keys read by getWanBlockSize and getLanBlockSize when a module has no
     * positive block size of its own.
     */
    interface Property {
        String FILE_TRANSFER_WAN_BLOCK_SIZE = "b42.filetransfer.wanBlockSize";
        String FILE_TRANSFER_LAN_BLOCK_SIZE = "b42.filetransfer.lanBlockSize";
    }

    private static final Logger log = LoggerFactory.getLogger(FileTransferService.class.getName());

    /**
     * Set by init and replaced on each call; getInstance throws while it is still null.
     */
    private static FileTransferService instance;

    private final FileTransferAgent peerAgent;
    /**
     * Stamped into every FileTransfer that create builds, and returned by getProtocolVersion.
     */
    private final byte protocolVersion = 1; // CURRENT PROTOCOL
    /**
     * Null when the service was built with numWorkers <= 0; enqueueTransferWork needs it to be
     * non-null.
     */
    private final BackgroundWorkQueue workQueue;

    private final Map<String, Module> modules = new HashMap<String, Module>();
    private final Map<Long, FileTransfer> transfers = new HashMap<Long, FileTransfer>();

    private FileTransferService(final int numWorkers, final int maxWorkers) {
        this.peerAgent = new FileTransferAgent(this);

        // Zero or negative numWorkers means no queue at all, and the growth cap is applied only
        // when maxWorkers is positive.
        if (numWorkers > 0) {
            this.workQueue = new BackgroundWorkQueue("FileTransfer", numWorkers);
            this.workQueue.setLevel(Level.DEBUG);
            if (maxWorkers > 0) {
                this.workQueue.setMaxWorkers(maxWorkers);
            }
        } else {
            this.workQueue = null;
        }
    }

    /**
     * Passes 0 workers, so the resulting instance has no work queue.
     */
    public static void init() {
        init(0, 0);
    }

    /**
     * Each call replaces the previous instance, and this code does not stop the old one.
     */
    public static void init(final int numWorkers, final int growthMaxWorkers) {
        instance = new FileTransferService(numWorkers, growthMaxWorkers);
        log.info("FT:: initialized - numWorkers=" + numWorkers + ", growthMaxWorkers=" + growthMaxWorkers);
    }

    public static FileTransferService getInstance() {
        if (instance == null) {
            throw new RuntimeException("FileTransfer has not been initialized!");
        }
        return instance;
    }

    public static void stop() {
        if (instance != null) {
            instance._stop();
        }
    }

    /**
     * Closes the queue first and then stops the transfers. The map is copied under its lock, so
     * each ft.stop() runs without holding the lock, and transfer(id) can remove finished entries
     * at the same time without breaking the iteration.
     */
    private void _stop() {
        if (workQueue != null) {
            workQueue.close();
        }

        Map<Long, FileTransfer> copy;
        synchronized (transfers) {
            copy = new HashMap<Long, FileTransfer>(transfers);
        }

        for (FileTransfer ft : copy.values()) {
            ft.stop();
        }
    }

    /**
     * An unknown or already finished id is a no-op.
     */
    public void stop(final Long id) {
        FileTransfer transfer;
        synchronized (transfers) {
            transfer = transfers.get(id);
        }

        if (transfer != null) {
            transfer.stop();
        }
    }

    public FileTransferAgent getPeerAgent() {
        return peerAgent;
    }

    public Module addModule(final String moduleName, final File directory) throws FileNotFoundException {
        return addModule(moduleName, directory, true);
    }

    /**
     * The directory check runs before the lock is taken. When failIfPresent is false, an existing
     * module is returned unchanged, keeping its original directory even if a different one is
     * passed.
     */
    public Module addModule(final String moduleName, final File directory, final boolean failIfPresent)
            throws FileNotFoundException {
        if (!directory.exists() || !directory.isDirectory()) {
            throw new FileNotFoundException("Module directory does not exist or is not a directory! moduleName="
                    + moduleName + ", directory=" + directory);
        }

        Module m;
        // The name is looked up and the put runs under the same lock acquisition.
        synchronized (modules) {
            m = modules.get(moduleName);
            if (m != null) {
                if (failIfPresent) {
                    throw new RuntimeException("Module name already exists! " + m);
                } else {
                    return m;
                }
            }

            m = new Module(moduleName, directory);
            modules.put(moduleName, m);
        }
        log.info("FT:: Added module. " + moduleName + " -> " + directory);
        return m;
    }

    /**
     * Names with no registered module are ignored silently.
     */
    public void setModuleLogLevel(final String moduleName, final Level level) {
        synchronized (modules) {
            final Module module = modules.get(moduleName);
            if (module != null) {
                module.setLevel(level);
            }
        }
    }

    Module getModule(final String moduleName) {
        synchronized (modules) {
            return modules.get(moduleName);
        }
    }

    public byte getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * Only registers the transfer; nothing moves until transfer(id) is called. A null peer passes
     * the direct-peer check. Separators are normalised before validatePaths, so the trailing-slash
     * checks there see the normalised form.
     */
    public long create(final RemotePeer peer, final String moduleName, String srcPath, String dstPath,
            final long dataWaitTime, final Level level, final FileTransferOption... options)
            throws FileTransferException {
        if (peer != null && peer.isDirect()) {
            throw new UnsupportedOperationException("DIRECT File transfer is NOT supported! " + peer + ", moduleName="
                    + moduleName + ", srcPath=" + srcPath);
        }

        srcPath = FileUtility.fixSeparators(srcPath);
        dstPath = FileUtility.fixSeparators(dstPath);

        final File dstFile = validatePaths(srcPath, dstPath);
        final long transferId = UniqueId.generateId();
        final FileTransfer t = new FileTransfer(
                protocolVersion, transferId, peer, moduleName, srcPath, dstFile, dataWaitTime, level, options);
        synchronized (transfers) {
            transfers.put(transferId, t);
        }

        return transferId;
    }

    /**
     * @see #create(RemotePeer, String, String, String, long, Level, FileTransferOption...)
     */
    public FileTransferResult transfer(final RemotePeer peer, final String moduleName, final String srcPath,
            final String dstPath, final long dataWaitTime, final Level level, final FileTransferOption... options)
            throws FileTransferException {
        final long id = create(peer, moduleName, srcPath, dstPath, dataWaitTime, level, options);
        return transfer(id);
    }

    /**
     * Looks up the transfer under the lock, but execute runs on the caller's thread without the
     * lock. The finally block always removes the entry, so an id can run only once; a second call
     * throws DebugRuntimeException.
     */
    public FileTransferResult transfer(final long id) throws FileTransferException {
        final FileTransfer t;
        synchronized (transfers) {
            t = transfers.get(id);
        }
        if (t == null) {
            throw new DebugRuntimeException("No transfer found for id=" + id);
        }
        try {
            return t.execute();
        } finally {
            synchronized (transfers) {
                transfers.remove(id);
            }
        }
    }

    /**
     * A dst ending in "/" must be an existing directory. If dst is not a directory, src must not
     * end in "/". For example, src "logs/" with a dst file "out.txt" gives SRC_MUST_BE_A_FILE, and
     * dst "out/" that does not exist gives DST_DIR_NOT_FOUND.
     */
    private File validatePaths(final String srcPath, final String dstPath) throws FileTransferException {
        final File dstFile = new File(dstPath);

        if (dstPath.endsWith("/") && !dstFile.isDirectory()) {
            throw new FileTransferException(srcPath, FileTransferErrorCode.DST_DIR_NOT_FOUND);
        }

        if (!dstFile.isDirectory() && srcPath.endsWith("/")) {
            throw new FileTransferException(srcPath, FileTransferErrorCode.SRC_MUST_BE_A_FILE);
        }

        return dstFile;
    }

    void enqueueTransferWork(final AFileTransferWork work) {
        // The assert only runs when assertions are enabled; otherwise a service built without
        // workers reaches enqueue on a null queue and throws NullPointerException.
        assert (workQueue != null);
        workQueue.enqueue(work);
    }

    static final int getWanBlockSize() {
        // Default 256 * 1024 = 262144 bytes when the property is absent.
        return SystemProperties.getOptionalInt(Property.FILE_TRANSFER_WAN_BLOCK_SIZE, 256 * 1024); // default to 256k
    }

    static final int getLanBlockSize() {
        // Default 1024 * 1024 = 1048576 bytes when the property is absent.
        return SystemProperties.getOptionalInt(Property.FILE_TRANSFER_LAN_BLOCK_SIZE, 1024 * 1024); // default to 1MB
    }

    /**
     * Per-module settings for one shared directory: throttler, exclusion patterns, LAN and WAN
     * block sizes, and log level. Only the name and directory are final; the setters write plain
     * fields without synchronisation.
     */
    public static class Module {
        private final String name;
        private final File directory;
        private ThrottlerManager.ThrottlerInstance throttler;
        private PatternList excludePatterns;
        private int wanBlockSize;
        private int lanBlockSize;
        private Level level;

        public Module(final String name, final File directory) {
            this.name = name;
            this.directory = directory;
        }

        public String getName() {
            return name;
        }

        public File getDirectory() {
            return directory;
        }

        public ThrottlerManager.ThrottlerInstance getThrottler() {
            return throttler;
        }

        public void setThrottler(final ThrottlerManager.ThrottlerInstance throttler) {
            this.throttler = throttler;
        }

        /**
         * With no patterns set, nothing is excluded.
         */
        public boolean isExcluded(final File path) {
            return (excludePatterns != null) ? excludePatterns.match(path) : false;
        }

        /**
         * A null or empty argument leaves any earlier patterns in place; otherwise a new list
         * replaces them entirely rather than adding to them.
         */
        public void setExcludePatterns(final String... excludePatterns) {
            if (excludePatterns == null || excludePatterns.length == 0) {
                return;
            }

            this.excludePatterns = new PatternList();
            for (final String regex : excludePatterns) {
                this.excludePatterns.addPattern(regex);
            }
        }

        public void setWanBlockSize(final int wanBlockSize) {
            this.wanBlockSize = wanBlockSize;
        }

        public void setLanBlockSize(final int lanBlockSize) {
            this.lanBlockSize = lanBlockSize;
        }

        /**
         * A positive per-module size wins; zero, the initial value, falls back to the system
         * property. For example, siteLocal true with lanBlockSize 0 and no property set gives
         * 1048576.
         */
        final int getBlockSize(final boolean siteLocal) {
            final int blockSize;
            if (siteLocal) {
                blockSize = (lanBlockSize > 0) ? lanBlockSize : FileTransferService.getLanBlockSize();
            } else {
                blockSize = (wanBlockSize > 0) ? wanBlockSize : FileTransferService.getWanBlockSize();
            }
            return blockSize;
        }

        public Level getLevel() {
            return level;
        }

        public void setLevel(final Level level) {
            this.level = level;
        }
    }
}
