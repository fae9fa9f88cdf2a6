/*
 * Counts file contents on a low-priority daemon thread and hands partial and final results to the
 * subclass's sendResults. start records the thread in a shared map keyed by a name built from the
 * backup id and file id. run calls countFileContents, during which updateProgress throttles the
 * partial sends, and then removes the entry and sends the final result. isProcessing and close set
 * the volatile stop flag from other threads; this makes updateProgress return false and skips the
 * final send.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.BackupQueryErrorCode;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class FileContentsThread extends Thread implements FileContents.ProgressCallback {
    private static final Logger log = LoggerFactory.getLogger(FileContentsThread.class.getName());

    private static final Map<String, FileContentsThread> fileContentThreads =
            Collections.synchronizedMap(new HashMap<String, FileContentsThread>());

    private final BackupQueryData backupQueryData;
    private final long interval;
    private volatile boolean stop = false;
    /**
     * Set at construction, so the first progress report comes only once interval milliseconds have
     * passed since the object was created.
     */
    private long lastProgress = System.currentTimeMillis();

    public FileContentsThread(BackupQueryData backupQueryData) {
        this(backupQueryData, 500);
    }

    public FileContentsThread(BackupQueryData backupQueryData, long interval) {
        super(getName(backupQueryData));
        this.setDaemon(true);
        this.setPriority(Thread.MIN_PRIORITY);
        this.backupQueryData = backupQueryData;
        this.interval = interval;
    }

    protected abstract void sendResults(FileContents fileContents);

    protected abstract FileContents countFileContents() throws IOException;

    @Override
    public boolean updateProgress(FileContents fileContents) {
        if (stop) {
            return false;
        }
        long now = System.currentTimeMillis();
        long duration = now - lastProgress;
        // The comparison is strict: with interval 500 and lastProgress 1000, a call at 1500 sends
        // nothing and a call at 1501 sends.
        if (duration > interval) {
            log.info("Progress GetFileContents for " + getName() + " - " + fileContents);
            sendResults(fileContents);
            lastProgress = now;
        }

        return true;
    }

    @Override
    public void run() {
        log.info("Start GetFileContents for " + getName());
        FileContents contents = new FileContents(backupQueryData.getFileId());

        try {
            contents = countFileContents();
        } catch (Throwable e) {
            contents.setDone(true);
            backupQueryData.setErrorCode(BackupQueryErrorCode.IO_EXCEPTION);
            log.warn("IOException getting file contents - backupQueryData=" + backupQueryData, e);
        } finally {
            // The entry is removed before the final send, so isProcessing stops finding this
            // thread by the time the last results go out.
            fileContentThreads.remove(getName());
            if (!stop) {
                sendResults(contents);
            }
            log.info("Finished GetFileContents for " + getName() + " - " + contents);
        }
    }

    @Override
    public synchronized void start() {
        // The thread is registered before it starts, so isProcessing sees it at once; an entry
        // with the same name is replaced.
        fileContentThreads.put(getName(), this);
        super.start();
    }

    private static String getName(BackupQueryData backupQueryData) {
        return "FCT-" + backupQueryData.getBackupId() + "-" + backupQueryData.getFileId();
    }

    public static boolean isProcessing(BackupQueryData backupQueryData) {
        String id = getName(backupQueryData);
        FileContentsThread thread = fileContentThreads.get(id);
        // A registered thread always counts as processing, even right after it is asked to stop;
        // with no thread, the answer is the interrupt flag.
        if (thread != null) {
            if (backupQueryData.isInterrupt()) {
                thread.stop = true;
                log.info("Interrupt GetFileContents for " + id);
            }
            return true;
        }
        // No thread - consider done
        return backupQueryData.isInterrupt();
    }

    public static void close() {
        // Iterating a synchronizedMap view requires holding its lock; the threads are only flagged
        // here, not removed or joined.
        synchronized (fileContentThreads) {
            for (FileContentsThread thread : fileContentThreads.values()) {
                thread.stop = true;
            }
        }
    }
}
