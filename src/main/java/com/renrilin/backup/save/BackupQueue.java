package com.renrilin.backup.save;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.event.backup.FileBackupDoneEvent;
import com.renrilin.backup.event.backup.FileRemoveDoneEvent;
import com.renrilin.backup.handler.BackupEnv;
import com.renrilin.backup.handler.BackupHandler;
import com.renrilin.backup.handler.rule.BackupRuleFactory;
import com.renrilin.backup.handler.rule.IBackupRule;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.message.backup.DeleteBackupFileMessage;
import com.renrilin.backup.message.backup.RemoveBackupFileMessage;
import com.renrilin.backup.message.backup.SaveBackupDataMessage;
import com.renrilin.backup.message.backup.SaveBackupFileMessage;
import com.renrilin.backup.save.delta.IDeltaBlocksContext;
import com.renrilin.backup.save.task.BackupDataTask;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.exception.DebugException;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.nio.shared.SharedMemoryBuffer;
import com.renrilin.os.file.FileStat;
import com.renrilin.utils.ThrottlerManager;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The backup of one destination (a backup client): the todo list of each backup set, filled by the
 * scanner and the file watcher, and the worker that backs the todos up one by one. Each file is cut
 * into blocks; new blocks are compressed, encrypted and sent to the destination, and the file's
 * version is saved in the local manifest and sent last.
 */
public class BackupQueue {

    private static final Logger log = LoggerFactory.getLogger(BackupQueue.class.getName());

    private final BackupClient target;
    private final BackupStatsManager statsMgr;
    /**
     * Guarded by the queue's lock. deleteBackupFileTodoSet removes a set under the lock and
     * deletes it only after releasing the lock.
     */
    private final Map<Long, BackupFileTodoSet> todoSets = new HashMap<Long, BackupFileTodoSet>();
    /**
     * Cleared when each worker starts and filled with the files whose backup failed with an
     * IOException; guarded by the queue's lock.
     */
    private final List<File> retryFiles = new ArrayList<File>();

    /**
     * Replaced only when no live worker exists. The worker clears it in its finally block, but
     * only if it is still the current worker.
     */
    private Worker worker;

    /**
     * The control of a running backup: stops it between reads and blocks, and times its stages.
     */
    public final class SaveControl implements Control {
        /**
         * Volatile because stop sets it from another thread while the worker checks it.
         */
        private volatile boolean stopped;
        /**
         * Obtained once per control, so a running backup keeps the throttler instance the
         * destination gave when its worker was created.
         */
        private final ThrottlerManager.ThrottlerInstance throttler = getThrottlerInstance();

        public void check() throws ControlException {
            if (stopped) {
                throw new ControlException();
            }
            // The stop flag is tested first, so a stopped backup throws before the throttler is
            // asked.
            throttler.check();
        }

        public Duration getReadDuration() {
            return target.getStats().getReadDuration();
        }

        public Duration getCompressDuration() {
            return target.getStats().getCompressDuration();
        }

        public Duration getEncryptDuration() {
            return target.getStats().getEncryptDuration();
        }
    }

    public BackupQueue(BackupClient target) {
        this.target = target;
        this.statsMgr = new BackupStatsManager(target.getStats());
    }

    public ThrottlerManager.ThrottlerInstance getThrottlerInstance() {
        return target.getThrottlerInstance();
    }

    /**
     * Creates the set on first request, with a handler that asks for a rescan of the set on error.
     * Every caller gets the same set for an id until the set is deleted or the queue is closed.
     */
    private synchronized BackupFileTodoSet getTodoSet(final Long backupSetId) {
        BackupFileTodoSet set = todoSets.get(backupSetId);
        if (set == null) {
            set = new BackupFileTodoSet(backupSetId, target.getTargetId(), target.getManifestMgr().getManifestPath(), statsMgr,
                    new BackupFileTodoSet.Handler() {
                        public void rescan(Long setId) {
                            target.getBackupManager().getBackupSetsManager().errorRescan(setId);
                        }
                    });
            todoSets.put(backupSetId, set);
        }
        return set;
    }

    /* ****************************** Running ****************************** */

    public synchronized boolean isRunning() {
        return worker != null && worker.isAlive();
    }

    /**
     * Starts backing up the todos of the backup set.
     */
    public synchronized void startBackup(Long backupSetId) {
        // Only one worker runs per queue, whatever its set. A call for another set while one is
        // running is logged and ignored, not queued.
        if (isRunning()) {
            log.info(msg("Backup already running. backupSetId=" + backupSetId));
            return;
        }
        worker = new Worker(backupSetId);
        worker.start();
    }

    public void stopBackup(BackupStopCode stopReasonCode) {
        Worker w;
        synchronized (this) {
            w = worker;
        }
        if (w != null) {
            w.stop(stopReasonCode);
            // The join is skipped when the worker stops itself. Otherwise the caller waits at most
            // 30 seconds, and a worker still running after that is left to finish by itself.
            if (Thread.currentThread() != w) {
                try {
                    w.join(30000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public void close() {
        // The worker is stopped, with up to 30 seconds of waiting, before the sets are closed and
        // dropped. getTodoSet creates fresh sets if they are used again.
        stopBackup(BackupStopCode.CLOSED);
        synchronized (this) {
            for (BackupFileTodoSet set : todoSets.values()) {
                set.close();
            }
            todoSets.clear();
        }
    }

    /** The files that could not be read in the last backup; they are tried again. */
    public synchronized Collection<File> getRetryFiles() {
        // Returns a copy, so callers can iterate while the worker adds to the list.
        return new ArrayList<File>(retryFiles);
    }

    /* ****************************** Todos ****************************** */

    /**
     * A file the scanner or the watcher found: it is a todo when it is new or changed since the
     * version in the manifest.
     */
    public void addFile(Long backupSetId, BackupFile backupFile, FileStat fileStat, boolean topLevel, boolean checkForMetadata)
            throws IOException {
        Manifest manifest = target.getManifestMgr().openManifest();
        try {
            Version last = manifest.getLastVersion(backupFile.getFileId());
            boolean newFile = last == null;
            boolean changed = newFile || last.isDeleted() || last.getSourceLastModified() != fileStat.lastModified()
                    || (fileStat.isFile() && last.getSourceLength() != fileStat.length());
            if (changed) {
                addTodo(backupSetId, FileTodoIndex.newIndex(backupFile, newFile, fileStat.length(), fileStat.lastModified(), false));
            }
        } finally {
            // The manifest is closed in finally, whether or not the check throws.
            target.getManifestMgr().closeManifest(manifest);
        }
    }

    public void addRefreshFileTodoIndex(Long backupSetId, BackupFile backupFile, long sourceLength) throws IOException {
        addTodo(backupSetId, FileTodoIndex.newRefreshIndex(backupFile, sourceLength));
    }

    /** A file that is no longer selected: its history is removed from the archive. */
    public void addRemovedFileTodoIndex(Long backupSetId, BackupFile backupFile) throws IOException {
        addTodo(backupSetId, FileTodoIndex.newRemovedIndex(backupFile));
    }

    /**
     * A file that is gone from the disk: a deleted version is added, unless the last one is already.
     * 
     * @return true when a todo was added
     */
    public boolean addDeletedFileTodoIndex(Long backupSetId, BackupFile backupFile, Version lastVersion) throws IOException {
        // Returns false without queuing when the last version already records a deletion, so a
        // repeated notice adds no second deleted version.
        if (lastVersion != null && lastVersion.isDeleted()) {
            return false;
        }
        // With no earlier version, the deleted entry gets a modification time of 0.
        long lastMod = lastVersion != null ? lastVersion.getSourceLastModified() : 0L;
        addTodo(backupSetId, FileTodoIndex.newDeletedIndex(backupFile, lastMod));
        return true;
    }

    /**
     * A directory that is gone: it and everything under it get deleted versions.
     */
    public void addDeletedTree(Long backupSetId, FileId fileId) throws IOException {
        // Versions are read from the manifest in secured form and decrypted with the default
        // cipher pair to recover each backup file. A crypto failure is rethrown as IOException.
        ICipherPair cipher = target.getBackupManager().getDefaultCipherPair128();
        Manifest manifest = target.getManifestMgr().openManifest();
        try {
            SecureFileVersion sfv = manifest.getFileManifest().getSecureBackupFileVersion(fileId);
            if (sfv != null) {
                addDeletedTree(backupSetId, manifest, sfv, cipher);
            }
        } catch (CryptoException e) {
            throw new IOException(e);
        } finally {
            target.getManifestMgr().closeManifest(manifest);
        }
    }

    private void addDeletedTree(Long backupSetId, Manifest manifest, SecureFileVersion sfv, ICipherPair cipher) throws IOException,
            CryptoException {
        addDeletedFileTodoIndex(backupSetId, sfv.toFileVersion(cipher).getBackupFile(), sfv.getVersion());
        for (SecureFileVersion child : manifest.getFileManifest().getChildren(sfv.getFileId(), null)) {
            addDeletedTree(backupSetId, manifest, child, cipher);
        }
    }

    private void addTodo(Long backupSetId, FileTodoIndex index) throws IOException {
        BackupFileTodoSet set = getTodoSet(backupSetId);
        set.addFileTodoIndex(index);
        set.wakeup();
    }

    /**
     * Opens the set's todo list; at start-up (no other list given) the scan fills it.
     */
    public void addBackupFileTodoSet(Long backupSetId, FileTodoSet anotherFileTodoSet) throws IOException {
        BackupFileTodoSet set = getTodoSet(backupSetId);
        // Without another list, the set is only opened or created and is left to be filled by
        // later addTodo calls.
        if (anotherFileTodoSet != null) {
            set.copy(anotherFileTodoSet);
        }
    }

    public void deleteBackupFileTodoSet(Long backupSetId) {
        BackupFileTodoSet set;
        synchronized (this) {
            set = todoSets.remove(backupSetId);
        }
        if (set != null) {
            set.delete();
        }
    }

    public void clearFileTodos(Long backupSetId) {
        try {
            getTodoSet(backupSetId).clear();
        } catch (IOException e) {
            DebugException d = new DebugException(msg("Exception clearing file todos! " + e), e);
            log.warn(d.getMessage(), d);
        }
    }

    public void scanStarted(Long backupSetId) {
        getTodoSet(backupSetId).startLoading();
        target.getStats().getFileTodoStats(backupSetId).setScanning(true);
    }

    public void scanDone(Long backupSetId, int numFiles, long numBytes) {
        FileTodoStats fts = target.getStats().getFileTodoStats(backupSetId);
        fts.setScanning(false);
        fts.setNumFilesScanned(numFiles);
        fts.setNumBytesScanned(numBytes);
        BackupFileTodoSet set = getTodoSet(backupSetId);
        // Loading is marked done before the wakeup, so a worker that then finds the set empty ends
        // its loop instead of asking again.
        set.doneLoading();
        set.wakeup();
    }

    public void fileCheckStarted(Long backupSetId) {
        getTodoSet(backupSetId).startLoading();
        target.getStats().getFileTodoStats(backupSetId).setFileCheck(true);
    }

    public void fileCheckDone(Long backupSetId) {
        target.getStats().getFileTodoStats(backupSetId).setFileCheck(false);
        BackupFileTodoSet set = getTodoSet(backupSetId);
        set.doneLoading();
        set.wakeup();
    }

    /* ****************************** Blocks ****************************** */

    /**
     * A new block of the file: copied, then compressed, encrypted and sent.
     */
    public void addNewBlock(BackupHandler handler, FileTodo fileTodo, ByteBuffer data, SourceBlock sourceBlock, boolean specialData)
            throws IOException, CryptoException {
        BackupEnv env = currentEnv();
        // The caller's buffer is copied through a duplicate, which leaves its position untouched,
        // into shared memory sized to its remaining bytes. mark and reset rewind the copy to its
        // start for the task.
        SharedMemoryBuffer sharedMem = env.getTodoSharedMemoryForBackupData(data.remaining());
        ByteBuffer copy = sharedMem.getBuffer();
        copy.mark();
        copy.put(data.duplicate());
        copy.reset();
        try {
            handler.processBackupDataTask(new BackupDataTask(fileTodo, sharedMem, sourceBlock, specialData));
        } catch (com.renrilin.messaging.MessageException e) {
            throw new IOException(e);
        }
        // Special data is not counted as analyzed source bytes. Ordinary blocks add their source
        // length here, and the completed count follows in sendBackupData.
        if (!specialData) {
            fileTodo.adjustNumSourceBytesAnalyzed(sourceBlock.getSourceLength());
        }
    }

    /** A block the destination holds already: only counted. */
    public void addExistingBlock(FileTodo fileTodo, long numSourceBytes) {
        // A block the destination already holds counts as analyzed and completed at once; for
        // example, 4096 existing bytes add 4096 to both file counters and to the session's
        // completed bytes.
        fileTodo.adjustNumSourceBytesAnalyzed(numSourceBytes);
        fileTodo.adjustNumSourceBytesCompleted(numSourceBytes);
        target.getStats().adjustSessionSourceBytesCompleted(fileTodo.getBackupSetId(), numSourceBytes);
    }

    /**
     * Sends a block (compressed and encrypted) to the destination.
     */
    public void sendBackupData(FileTodo fileTodo, int backupLength, int sourceLength, BackupData backupData, boolean specialData)
            throws IOException {
        try {
            target.sendMessage(new SaveBackupDataMessage(backupData));
        } catch (com.renrilin.messaging.MessageException e) {
            // On a send failure, a shared-memory block's buffer is freed before the failure is
            // rethrown as IOException; the counters below are then left unchanged.
            if (backupData instanceof SharedMemoryBackupData) {
                ((SharedMemoryBackupData) backupData).getSharedMemoryBuffer().free();
            }
            throw new IOException(e);
        }
        // Sent bytes count the backup length, while the completed counters use the source length.
        // For special data, only the sent bytes are counted.
        target.getStats().incrementSessionActualBytesSent(backupLength);
        if (!specialData) {
            fileTodo.adjustNumSourceBytesCompleted(sourceLength);
            target.getStats().adjustSessionSourceBytesCompleted(fileTodo.getBackupSetId(), sourceLength);
        }
    }

    private BackupEnv currentEnv() throws IOException {
        Worker w;
        synchronized (this) {
            w = worker;
        }
        // Blocks can be handled only while a worker holds an env; between runs, or before run has
        // created the env, this throws.
        if (w == null || w.env == null) {
            throw new IOException("Backup is not running. " + this);
        }
        return w.env;
    }

    /* ****************************** Worker ****************************** */

    /**
     * Backs up the todos of one backup set until none are left or it is stopped.
     */
    private final class Worker extends Thread {
        private final Long backupSetId;
        private final SaveControl control = new SaveControl();
        private volatile BackupStopCode stopReasonCode = BackupStopCode.NONE;
        private BackupEnv env;

        Worker(Long backupSetId) {
            super("BackupQueue-" + target.getTargetId() + "-" + backupSetId);
            this.backupSetId = backupSetId;
            setDaemon(true);
        }

        void stop(BackupStopCode code) {
            stopReasonCode = code;
            control.stopped = true;
            getTodoSet(backupSetId).wakeup();
        }

        @Override
        public void run() {
            BackupFileTodoSet todoSet = getTodoSet(backupSetId);
            // Synchronized on the queue, not the worker, because the queue's lock guards
            // retryFiles.
            synchronized (BackupQueue.this) {
                retryFiles.clear();
            }
            target.getStats().resetBackupRunStats();
            todoSet.backupStarted();
            target.backupStarted(backupSetId);
            env = new BackupEnv(target, target.getManifestMgr());
            try {
                FileTodoIndex previous = null;
                while (!control.stopped) {
                    FileTodoIndex index = todoSet.getNextFileTodo(previous);
                    if (index == null) {
                        if (todoSet.isDoneLoading()) {
                            break;
                        }
                        continue;
                    }
                    previous = index;
                    FileTodo fileTodo = new FileTodo(backupSetId, index);
                    try {
                        backupFile(fileTodo);
                        todoSet.removeInProgressFileTodo(fileTodo);
                    } catch (ControlException e) {
                        // A ControlException means the backup was stopped. The loop ends, and the
                        // stop code given to stop is reported.
                        break;
                    } catch (IOException e) {
                        File file = fileTodo.getBackupFile().getSourceFile();
                        log.warn(msg("Unable to back up " + file + ", will retry. " + e));
                        synchronized (BackupQueue.this) {
                            retryFiles.add(file);
                        }
                        if (!target.isConnected()) {
                            stopReasonCode = BackupStopCode.DISCONNECT;
                            break;
                        }
                    }
                }
            } catch (Throwable e) {
                DebugException d = new DebugException(msg("Exception backing up! " + e), e);
                log.warn(d.getMessage(), d);
                // An unexpected failure is reported as STALLED unless a stop code was already set.
                if (stopReasonCode == BackupStopCode.NONE) {
                    stopReasonCode = BackupStopCode.STALLED;
                }
            } finally {
                env.close();
                todoSet.backupStopped();
                synchronized (BackupQueue.this) {
                    // The field is cleared only if no newer worker has replaced this one.
                    if (worker == this) {
                        worker = null;
                    }
                }
                target.backupStopped(backupSetId, stopReasonCode);
                if (!control.stopped) {
                    // all done: the destination is free for the next selection
                    target.stopBackup(BackupStopCode.NONE);
                }
            }
        }

        private void backupFile(final FileTodo fileTodo) throws IOException {
            FileTodoIndex index = fileTodo.getFileTodoIndex();
            BackupFile backupFile = index.getBackupFile();
            Manifest manifest = env.getManifest();
            ICipherPair cipher = target.getBackupManager().getDefaultCipherPair128();
            FileTodoStats fts = target.getStats().getFileTodoStats(backupSetId);
            long now = System.currentTimeMillis();
            try {
                if (index.isStateRemoved()) {
                    manifest.removeBackupFile(backupFile.getFileId(), now, true);
                    target.sendMessage(new RemoveBackupFileMessage(backupFile.getFileId(), now));
                    target.sendEvent(new FileRemoveDoneEvent(target, backupFile));
                    return;
                }
                SecureBackupFile secureBackupFile = new SecureBackupFile(backupFile, cipher);
                if (index.isStateDeleted()) {
                    Version deleted = new Version(now, index.getSourceLastMod(), 0L, Version.DELETED, backupFile.getFileType());
                    SecureFileVersion sfv = new SecureFileVersion(secureBackupFile, deleted);
                    manifest.deleteBackupFile(sfv);
                    target.sendMessage(new DeleteBackupFileMessage(sfv));
                    return;
                }
                File sourceFile = backupFile.getSourceFile();
                SecureFileVersion sfv = new SecureFileVersion(secureBackupFile, new Version(now, FileStat.getFileStat(sourceFile)));
                IBackupRule rule = BackupRuleFactory.getRuleByFileTodo(fileTodo);
                BackupHandler handler = new BackupHandler(env, backupSetId, control, sfv, rule);
                fts.setAnalyzingFileTodo(fileTodo);
                fts.setSendingFileTodo(fileTodo);
                BackupHandler.SaveResult result;
                try {
                    result = handler.executeSave(new IDeltaBlocksContext() {
                        public Object getData() {
                            return fileTodo;
                        }
                    });
                } finally {
                    // The handler is closed even when the save throws, and before any change to
                    // the manifest.
                    handler.close();
                }
                fileTodo.setDoneAnalyzing();
                manifest.saveBackupFile(sfv, result.versionData, target.getKeepBlockState());
                target.sendMessage(new SaveBackupFileMessage(sfv, result.versionData));
                fileTodo.setDoneSending();
                fts.clearTodos();
                if (result.deltaStats != null) {
                    target.getStats().getSessionDeltaBlockStats().add(result.deltaStats);
                }
                target.sendEvent(new FileBackupDoneEvent(target, sfv.toFileVersion(cipher), result.deltaStats));
            } catch (CryptoException e) {
                throw new IOException(e);
            } catch (com.renrilin.messaging.MessageException e) {
                throw new IOException(e);
            }
        }
    }

    private String msg(String msg) {
        // Every log line is prefixed with the target's id pair.
        return "BQ:: " + target.getIdPair() + " " + msg;
    }

    @Override
    public String toString() {
        return "BackupQueue[running=" + isRunning() + ", todoSets=" + todoSets.values() + "]";
    }
}
