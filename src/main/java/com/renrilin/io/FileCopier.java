package com.renrilin.io;

import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.exception.InvalidParamException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.ThrottlerManager;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Copies files from a source to a destination through a temporary directory, then commits the files to the
 * destination or reverts them when the job is stopped or fails.
 */
public class FileCopier {

    public static final Logger log = LoggerFactory.getLogger(FileCopier.class.getName());
    public static final String TEMP_DIR_PREFIX = ".c42" + FileCopier.class.getSimpleName();

    /**
     * 10485760 bytes is 10 MiB per transferTo call.
     */
    public static final long DEFAULT_BLOCK_SIZE = 10485760L;
    private static final long MIN_BLOCK_SIZE = 1024L;

    private final FileCopierFreeSpaceCalculator freeSpaceCalculator;
    private final IFileCopierWatcher watcher;

    private final FileCopierUtil copierUtil = new FileCopierUtil();

    private long blockSize = DEFAULT_BLOCK_SIZE;

    protected ThrottlerManager.ThrottlerInstance throttlerInstance;

    /**
     * Mutable totals that calculate shares across every task.
     */
    public static class FileCounter {

        public long bytes = 0;
        public int files = 0;

    }

    /**
     * Start a file copier with all of the default handlers
     */
    public FileCopier() {
        this(new NullFileCopierFreeSpaceCalculator(), new NullFileCopierWatcher());
    }

    public FileCopier(FileCopierFreeSpaceCalculator freeSpaceCalculator) {
        this(freeSpaceCalculator, new NullFileCopierWatcher());
    }

    public FileCopier(FileCopierFreeSpaceCalculator freeSpaceCalculator, IFileCopierWatcher watcher) {
        this.freeSpaceCalculator = freeSpaceCalculator;
        this.watcher = watcher;
    }

    public long getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(long blockSize) {
        // Block sizes under 1 KB are raised to 1024 bytes.
        if (blockSize < MIN_BLOCK_SIZE) {
            log.warn("Using the minimum block size of 1 KB! blockSize=" + blockSize);
            blockSize = MIN_BLOCK_SIZE;
        }
        this.blockSize = blockSize;
    }

    /**
     * Renames each directly moved file from its temporary location back to its source. Failures
     * are only logged, so the remaining tasks are still reverted.
     */
    private void revert(CopyJob job) {
        for (CopyJob.CopyTask task : job.getMoveRevertTasks()) {
            throttle();
            /* Temp back to source. */
            File srcFile = copierUtil.getSrcFile(task);
            File tmpFile = copierUtil.getTmpFile(task, job, srcFile);
            boolean moved = tmpFile.renameTo(srcFile);
            if (!moved) {
                CopyFailedException e = new CopyFailedException("Failed to revert move from " + tmpFile + " to " + srcFile);
                log.warn(e.toString(), e);
            }
        }
    }

    private void commit(File srcFile, File dstFile, CopyJob.CopyTask task, CopyJob job) throws Throwable {
        try {
            // For an incremental copy, a missing temporary file means the source was skipped as
            // unchanged, so there is nothing to commit.
            if (!srcFile.exists() && task.isOption(CopyJob.Option.INCREMENTAL_COPY)) return;

            /* Move the temp to the destination location and raise flag for conflicts. */
            commitObject(srcFile, dstFile, task, job);

            // The to-be-deleted lists, which include sources of moves that fell back to copying,
            // are only acted on when DELETE or MOVE is set.
            if (!task.isOption(CopyJob.Option.DELETE) && !task.isOption(CopyJob.Option.MOVE)) return;

            /* Delete all our files in our tree that haven't been copied */
            for (File delete : task.getToBeDeleted()) {
                throttle();
                boolean deleted = FileUtility.deleteAll(delete, true, true);
                if (!deleted) {
                    throw new CopyFailedException("Failed to delete dst files", new Object[] { delete });
                }
            }
        } catch (Throwable e) {
            // Every exception here, including a StoppedException or InterruptedException raised by
            // jobStopped in commitObject, is rethrown as CopyFailedException. copy() therefore
            // treats a stop during commit as a failure, not a pause.
            throw new CopyFailedException("WARNING! Unable to properly commit copy job, it is half completed! " + e.toString(), e, new Object[] { job.toString() });
        }
    }

    private void commitObject(File srcFile, File dstFile, CopyJob.CopyTask task, CopyJob job) throws Throwable {
        jobStopped(job);
        throttle();

        if (FileUtility.isDirectory(srcFile)) {
            commitDirectory(srcFile, dstFile, task, job);
            return;
        }

        // Options are applied only at commit, after every task is staged. Rename or overwrite of
        // the original happens here.
        if (!isConflictResolved(srcFile, dstFile, task, job)) {
            task.setError(CopyJob.Error.SYSTEM);
            throw new CopyFailedException("Failed because conflict exists in destination. conflictFile=" + dstFile, new Object[] { "dst=" + dstFile, "tmpDst=" + srcFile });
        }
        /* Conflict was eliminated and we didn't delete it, must be IGNORE is set and we didn't copy. That's ok either way. */
        if (!dstFile.exists()) {
            // If the destination still exists after resolution, only CONFLICT_IGNORE may have left
            // it. Otherwise something recreated it and the commit stops.
            commitFile(srcFile, dstFile, task, job);
        } else if (!task.isOption(CopyJob.Option.CONFLICT_IGNORE)) {
            /* A 3rd condition has now been introduced, cannot continue. */
            throw new CopyFailedException("A conflict object mysteriously still exists: " + dstFile, new Object[] { srcFile, dstFile });
        }
    }

    private void commitDirectory(File srcDir, File dstDir, CopyJob.CopyTask task, CopyJob job) throws Throwable {
        /* If the dstDir doesn't exist then we can commit this to a simple move. */
        if (!dstDir.exists()) {
            // A destination directory that does not exist yet is committed with a single rename of
            // the whole temporary tree. An existing one is merged child by child.
            boolean moved = srcDir.renameTo(dstDir);
            if (!moved) {
                throw new CopyFailedException("Failed to create dstDir " + dstDir, new Object[] { srcDir, dstDir, task, job });
            }
            if (log.isTraceEnabled()) log.trace("FC:: Created dir " + dstDir + "; copyJobId=" + job.getId());
            return;
        }

        /* We pass the method through this call recursively passing the files */
        File[] children = srcDir.listFiles();
        for (File child : children) {
            File nextDst = new File(dstDir, child.getName());
            commitObject(child, nextDst, task, job);
        }
    }

    private void commitFile(File srcFile, File dstFile, CopyJob.CopyTask task, CopyJob job) throws Throwable {
        boolean moved = srcFile.renameTo(dstFile);
        if (moved) {
            // Once the file is in its destination it can no longer be renamed back to its source,
            // so it leaves the revert list.
            job.removeMoveRevertTask(task);
            if (log.isTraceEnabled()) log.trace("FC:: Moved " + srcFile + " to " + dstFile + "; copyJobId=" + job.getId());
        } else {
            task.setError(CopyJob.Error.SYSTEM);
            throw new CopyFailedException("Failed to move from temp to destination. " + "toFile=" + dstFile, new Object[] { "dst=" + dstFile, "tmpDst=" + srcFile });
        }
    }

    private boolean isConflictResolved(File srcFile, File dstFile, CopyJob.CopyTask task, CopyJob job) throws Throwable {
        /* Does it exist? Remove the complexity of asking about options if there's no conflict. */
        if (!dstFile.exists()) return true;

        /* Abort on the first conflict. */
        if (task.isOption(CopyJob.Option.CONFLICT_ERROR)) return false;

        /* Ignore the conflict. */
        if (task.isOption(CopyJob.Option.CONFLICT_IGNORE)) return true;

        /* Rename the original. */
        if (task.isOption(CopyJob.Option.CONFLICT_RENAME_DST)) {
            /* Get a name and rename or error. */
            File renameFile = copierUtil.getNextName(dstFile);

            // A null name means no free rename target was found.
            if (renameFile != null) {
                boolean renamed = dstFile.renameTo(renameFile);
                if (renamed) {
                    if (log.isTraceEnabled()) log.trace("    Renamed from " + dstFile + " to " + renameFile);
                    return true;
                } else {
                    task.setError(CopyJob.Error.SYSTEM);
                    throw new CopyFailedException("Unable to copy, failed to rename original for conflict. " + "Could not rename to new file.", new Object[] { task, "conflict=" + dstFile,
                            "Testing rename from " + dstFile + " to " + renameFile });
                }
            } else {
                /* No valid name could be found. */
                task.setError(CopyJob.Error.SYSTEM);
                throw new CopyFailedException("Unable to copy, failed to rename original for conflict. " + "Could not find rename file.", new Object[] { task, "conflict=" + dstFile });
            }
        }

        /* Replace the original. */
        if (task.isOption(CopyJob.Option.CONFLICT_OVERWRITE)) {
            boolean deleted = FileUtility.deleteAll(dstFile);
            if (deleted) {
                if (log.isTraceEnabled()) log.trace("    Deleted conflict " + dstFile + "; copyJobId=" + job.getId());
                return true;
            } else {
                task.setError(CopyJob.Error.SYSTEM);
                throw new CopyFailedException("Failed to remove conflict from destination. conflictFile=" + dstFile, new Object[] { "dst=" + dstFile, "tmpDst=" + srcFile });
            }
        }

        // Options are tried in the order ERROR, IGNORE, RENAME_DST, OVERWRITE. With none of them
        // set, an existing destination stays unresolved.
        return false;
    }

    private void jobStopped(CopyJob job) throws StoppedException, InterruptedException {
        /* Check status. */
        jobCancelled(job);
        // Checked in the order cancel, interrupt, pause. Only an interrupt surfaces as
        // InterruptedException. Cancel and pause both surface as StoppedException.
        if (watcher.isInterrupted()) throw new InterruptedException();
        if (job.isPaused()) throw new StoppedException();
    }

    protected void jobCancelled(CopyJob job) throws StoppedException {
        if (job.isCanceled()) throw new StoppedException();
    }

    /**
     * Returns false only when a pause stopped the job. Completion, cancellation, out of space and
     * failures all return true. An interrupt is rethrown after a reset and recalculation.
     */
    public boolean copy(CopyJob job) throws Exception {
        log.trace("FC:: Copying " + job);
        Stopwatch sw = new Stopwatch();
        // Phases run in order over every task. Validate all, stage all into temporary locations,
        // then commit all, so nothing reaches the destination until every task has been staged.
        try {
            /* Start fresh. Cleanup any leftovers from previous runs. */
            cleanup(job);

            /* Now determine what files are in my structure. */
            calculate(job, true);

            /* Validate all tasks, phase 1. */
            List<CopyJob.CopyTask> tasks = job.getTasks();
            for (CopyJob.CopyTask task : tasks) {
                throttle();
                copierUtil.validate(task, job);
            }

            /* Copy all tasks to a temporary staging destination, phase 2. */
            for (CopyJob.CopyTask task : tasks) {
                throttle();
                log.debug("  Copying " + task + "; copyJobId=" + job.getId());
                /* Let's validate our copy params and cancellations. */
                copierUtil.validate(task, job);

                /* Tree: srcFile to tmpFile to dstFile. */
                File srcFile = copierUtil.getSrcFile(task);
                File tmpFile = copierUtil.getTmpFile(task, job, srcFile);
                File dstFile = copierUtil.getDstFile(task, srcFile);

                log.info("FC:: Copying " + srcFile + " " + dstFile + " (" + tmpFile + ")");

                /* A move transfers the source itself instead of copying it. */
                if (task.isOption(CopyJob.Option.MOVE))
                    move(srcFile, tmpFile, dstFile, task, job);
                else
                    copy(srcFile, tmpFile, dstFile, task, job);
            }

            /* Second chance to interrupt if we have already completed everything perfectly. */
            jobStopped(job);

            /* Do conflict resolution and committing after the copy takes place, phase 3. */
            for (CopyJob.CopyTask task : tasks) {
                throttle();
                /* Files to be copied. */
                File srcFile = copierUtil.getSrcFile(task);
                File tmpFile = copierUtil.getTmpFile(task, job, srcFile);
                File dstFile = copierUtil.getDstFile(task, srcFile);

                /* Commit the files to the destination and remove any conflicts. */
                commit(tmpFile, dstFile, task, job);
            }

            /* One last interrupted check just before we finish cleaning up. This allows a pause to force a rollback. */
            jobStopped(job);
        } catch (StoppedException e) {
            /* Revert any direct moves. */
            revert(job);
            /* If an error occurred we do not need to recalculate. */
            if (job.isError() || job.isCanceled()) return true;

            /* Pause the job and return paused state. Re-calculates file size. */
            job.reset();
            // Recalculation skips the free-space check, so a paused job cannot fail with
            // OutOfSpaceException here.
            calculate(job, false);
            return false;
        } catch (OutOfSpaceException e) {
            /* Out of space; return true for completed state. */
            revert(job);
            return true;
        } catch (InterruptedException e) {
            /* Revert any direct moves. */
            revert(job);
            /* If an error occurred we do not need to recalculate. */
            if (job.isError() || job.isCanceled()) throw e;

            /* Reset the job and re-calculate file size. */
            job.reset();
            calculate(job, false);
            throw e;
        } catch (Throwable e) {
            try {
                /* Anything else is an error and is not resumable. */
                revert(job);
                // Marks the first task so job.isError() reports the failure. With no tasks nothing
                // is marked.
                if (!job.isError() && !job.getTasks().isEmpty()) job.getTasks().get(0).setError(CopyJob.Error.SYSTEM);
                return true;
            } catch (Throwable th) {
                // If revert fails, the return above is skipped and control falls through to the
                // final return true.
                log.warn("FC:: Failed to revert job " + job, th);
            } finally {
                log.warn("FC:: !! FAILED JOB !! " + job, e);
            }
        } finally {
            // This runs after any catch block has reverted direct moves. Deleting the temporary
            // directories first would lose sources that were renamed into them.
            try {
                /* Cleanup the temp directories. */
                cleanup(job);
            } catch (Throwable e) {
                log.warn("FC:: Failed to cleanup job " + job, e);
            }
            log.info("FC:: Job completed in " + Formatter.getDurationString(sw.getElapsed()) + "; txfer rate=" + job.getRateForLogging() + "; " + job.toString());
        }
        return true;
    }

    /**
     * Does nothing until a throttler instance is set.
     */
    public void throttle() {
        if (throttlerInstance != null)
            throttlerInstance.throttle();
    }

    public void setThrottlerInstance(ThrottlerManager.ThrottlerInstance ti) {
        this.throttlerInstance = ti;
    }

    /**
     * Also run before a job starts, to remove temporary directories left by an earlier run of the
     * same tasks.
     */
    private void cleanup(CopyJob job) {
        Stopwatch sw = new Stopwatch();
        for (CopyJob.CopyTask task : job.getTasks()) {
            File tmpDir = copierUtil.getTmpDir(task, job);
            FileUtility.deleteAll(tmpDir);
            log.trace("FC:: Cleanup temporary destination dir at " + tmpDir + "; copyJobId=" + job.getId());
        }
        log.debug("FC:: Cleanup job in " + Time.getLoggingElapsedTimeShortString(sw.getElapsed()) + "; " + job);
    }

    /**
     * Only a cancel stops the calculation; pause and interrupt are not checked here. With verify
     * false, free space is not checked.
     */
    public void calculate(CopyJob job, boolean verify) throws StoppedException, OutOfSpaceException {
        Stopwatch sw = new Stopwatch();
        List<CopyJob.CopyTask> tasks = job.getTasks();
        FileCounter counter = new FileCounter();
        for (CopyJob.CopyTask task : tasks) {
            throttle();
            jobCancelled(job);
            File sourceFile = new File(task.getSource());
            copierUtil.calculateFile(sourceFile, counter, job, verify, this);

            /* Check the free space once for each task. */
            if (verify && !task.isOption(CopyJob.Option.SKIP_CAPACITY_CHECK)) {
                File destination = copierUtil.getDstFile(task, copierUtil.getSrcFile(task));
                try {
                    /*
                    * File doesn't exist at the target destination so we must go up the tree until we find one. This allows us to
                    * determine which device gets the copy.
                    */
                    File freeSpaceFile = destination;
                    // Walks up from the destination to its nearest existing ancestor so free space
                    // is measured on the device that will receive the copy. The equality check
                    // stops a parent that resolves to itself.
                    while (freeSpaceFile != null && !freeSpaceFile.exists()) {
                        File parentFile = freeSpaceFile.getParentFile();
                        if (parentFile != null && parentFile.equals(freeSpaceFile))
                            throw new DebugRuntimeException("Endless loop detected while processing destination " + destination + ", " +
                                    "freeSpaceFile=" + freeSpaceFile + ", parentFile=" + parentFile);
                        freeSpaceFile = parentFile;
                    }

                    if (freeSpaceFile != null && freeSpaceFile.exists()) {
                        // counter.bytes is the running total of all tasks so far, not just this
                        // one. With tasks of 5 and 3 bytes, the second check asks for 8 bytes.
                        boolean freespace = freeSpaceCalculator.isFreeSpace(freeSpaceFile, counter.bytes);
                        if (!freespace) {
                            task.setError(CopyJob.Error.NO_FREE_SPACE);
                            log.warn("Unable to copy, not enough free space. destination=" + task.getDestination());
                            throw new OutOfSpaceException();
                        }
                    } else
                        throw new DebugRuntimeException("Cannot measure free disk space for a destination that does not exist: " + destination);
                } catch (OutOfSpaceException e) {
                    // Rethrown unchanged so copy() handles it as out of space. Anything else,
                    // including the "does not exist" error just above, is wrapped as
                    // DebugRuntimeException.
                    throw e;
                } catch (Exception e) {
                    throw new DebugRuntimeException("Failed while measuring free disk space on " + destination, e);
                }
            }
        }
        // Totals are set only after every task is counted. A cancel partway through leaves the
        // previous totals in place.
        job.setTotalNumBytes(counter.bytes);
        job.setTotalNumFiles(counter.files);

        log.debug("  Calculated job size in " + Time.getLoggingElapsedTimeShortString(sw.getElapsed()) + "; " + job);

        watcher.notify(job);
    }

    private boolean isConflictDetected(File srcFile, File dstFile, CopyJob.CopyTask task, CopyJob job, boolean directoriesConflict) throws Exception {
        if (dstFile.exists()) {
            // Copies pass false, so an existing destination directory is merged into. Moves pass
            // true, so it is treated as a conflict under the task's options.
            if (FileUtility.isDirectory(dstFile) && !directoriesConflict) return false;

            if (task.isOption(CopyJob.Option.CONFLICT_ERROR)) {
                /* Conflict: leave original, stop copying. */
                return true;
            } else if (task.isOption(CopyJob.Option.CONFLICT_IGNORE)) {
                /* Conflict: leave original, do not copy. */
                if (log.isTraceEnabled()) log.trace("        Leave original in destination, do not copy/more");
                return false;
            } else if (task.isOption(CopyJob.Option.CONFLICT_OVERWRITE)) {
                /* Conflict: overwrite original, continue copying/more. */
                if (log.isTraceEnabled()) log.trace("        Overwrite original in destination");
                // Overwrite and rename need a writable destination. Checking now fails the task
                // before any bytes are staged instead of at commit.
                if (!dstFile.canWrite()) {
                    task.setError(CopyJob.Error.FILE_ALREADY_EXISTS);
                    throw new CopyFailedException("Unable to copy, cannot overwrite for conflict. " + dstFile.getAbsolutePath(), new Object[] { task, "conflict=" + dstFile });
                }
            } else if (task.isOption(CopyJob.Option.CONFLICT_RENAME_DST)) {
                /* Conflict: rename original, continue copying/more. */
                if (log.isTraceEnabled()) log.trace("        Renaming original in destination");
                if (!dstFile.canWrite()) {
                    task.setError(CopyJob.Error.FILE_ALREADY_EXISTS);
                    throw new CopyFailedException("Unable to copy, cannot rename for conflict.", new Object[] { task, "srcFile=" + srcFile, "conflict=" + dstFile });
                }
            } else {
                /* No conflict option set: report the conflict. */
                return true;
            }
        }
        return false;
    }

    private boolean skipSourceFile(File srcFile, MD5Value srcMD5, File tmpFile, File dstFile, CopyJob.CopyTask task, CopyJob job) throws Exception {
        /*
        * Ignore everything when there is a file conflict and we are told to ignore all conflicts. Therefore we don't
        * even generate MD5s on files to see if they have changed.
        */
        if (dstFile.exists() && task.isOption(CopyJob.Option.CONFLICT_IGNORE)) return true;

        /*
        * Ignore directories when we are copying incrementally, since directories have no MD5s to compare.
        */
        if (dstFile.exists() && !FileUtility.isDirectory(srcFile)) {
            /* If we're not copying incrementally then nothing is skipped. */
            if (!task.isOption(CopyJob.Option.INCREMENTAL_COPY)) return false;
            /* First condition: do not skip if file sizes don't match. */
            if (task.isOption(CopyJob.Option.SKIP_ON_FILE_SIZE)) {
                // Checks run cheapest first: size, then timestamp, then MD5. Any mismatch forces
                // the copy. With only SKIP_ON_FILE_SIZE set and equal sizes, the file is skipped
                // without reading its contents.
                long srcBytes = FileUtility.calcDiskUsage(srcFile);
                long dstBytes = FileUtility.calcDiskUsage(dstFile);
                if (srcBytes != dstBytes) return false;
            }

            /* Second condition: do not skip if last modified (timestamp) does not match. */
            if (task.isOption(CopyJob.Option.SKIP_ON_LAST_MODIFIED) && srcFile.lastModified() != dstFile.lastModified()) return false;

            /*
            * Third condition: compare MD5s if that option is set OR neither the file size nor the last modified skip option is set.
             */
            if (task.isOption(CopyJob.Option.SKIP_ON_MD5) || (!task.isOption(CopyJob.Option.SKIP_ON_FILE_SIZE) && !task.isOption(CopyJob.Option.SKIP_ON_LAST_MODIFIED))) {
                // Moves pass no checksum, so it is computed here only when needed. Stop checks
                // surround each checksum because hashing a large file can take long.
                if (srcMD5 == null) {
                    jobStopped(job);
                    srcMD5 = FileUtility.generateFileChecksum(srcFile);
                }
                jobStopped(job);
                MD5Value dstMD5 = FileUtility.generateFileChecksum(dstFile);
                jobStopped(job);
                if (!dstMD5.equals(srcMD5)) return false;
            }

            /* File is a candidate for skipping and we are approved to skip it. */
            return true;
        }
        // A missing destination, or a directory source without CONFLICT_IGNORE, is never skipped.
        return false;
    }

    private void copyDirectory(File srcFile, File tmpFile, File dstFile, CopyJob.CopyTask task, CopyJob job) throws Throwable {
        /* Copy the directory, then recurse through all files within. */
        jobStopped(job);
        boolean created = FileUtility.mkdir(tmpFile);
        // mkdir may return false for a directory left by an earlier attempt. That is accepted as
        // long as it exists.
        if (!created && !tmpFile.exists()) {
            throw new CopyFailedException("Unable to copy, failed to create destination directory. " + tmpFile.getAbsolutePath());
        }

        if (log.isTraceEnabled()) log.trace("      Create directory " + tmpFile + "; copyJobId=" + job.getId());

        /* Start a linked list of files to be deleted in the destination. We will remove only what we are copying. */
        List<File> toBeDeleted = Collections.EMPTY_LIST;
        if (dstFile.exists() && FileUtility.isDirectory(dstFile)) {
            // Starts with every entry already in the destination. Each source child is removed
            // below, so what remains exists only in the destination. For a destination holding a,
            // b and c and a source holding a and b, only c stays.
            toBeDeleted = new LinkedList<File>(LangUtils.toCollection(dstFile.listFiles()));
        }

        /* We pass the method through this call recursively passing the files */
        File[] children = srcFile.listFiles();
        if (null != children) {
            for (File child : children) {
                File nextSrc = new File(srcFile, child.getName());
                File nextDst = new File(tmpFile, child.getName());
                File nextReal = new File(dstFile, child.getName());
                copy(nextSrc, nextDst, nextReal, task, job);
                toBeDeleted.remove(nextReal);
            }
        }
        // When the destination is not a directory the list is the shared empty list, which stays
        // empty.
        task.addToBeDeleted(toBeDeleted);
    }

    /**
     * Writes one file into its temporary location. With VERIFY set, srcMD5 must already have been
     * computed by the caller.
     */
    private void copyFile(File srcFile, MD5Value srcMD5, File dstFile, CopyJob.CopyTask task, CopyJob job) throws Throwable {
        /* Verify a source MD5 if we are verifying to begin with. */
        if (task.isOption(CopyJob.Option.VERIFY) && srcMD5 == null)
            throw new InvalidParamException("src md5 is required if we're verifying md5 values", new Object[] { srcFile, task, job });

        // A transfer counts as small below a fifth of the block size. With the default
        // 10485760-byte block that is 2097152 bytes, so any chunk under that sleeps 100 ms, unless
        // the file's original length has already been reached.
        long minimumPerCopy = (long) (blockSize * 0.2);
        long originalFileLength = srcFile.length();
        long originalLastModified = srcFile.lastModified();

        FileInputStream is = null;
        FileOutputStream os = null;
        FileChannel src = null;
        FileChannel dst = null;

        try {
            is = new FileInputStream(srcFile);
            os = new FileOutputStream(dstFile, false);

            src = is.getChannel();
            dst = os.getChannel();

            long srcPosition = 0, read = 0, readZero = 0, sleepCount = 0;
            // The loop stops at the length the source had when the copy began, so bytes appended
            // later are not copied. transferTo may move fewer bytes than asked, so the position
            // advances only by what each call returns.
            do {
                /* Check status. */
                jobStopped(job);
                throttle();

                /* Read in a block of size blockSize to the dst (returns zero bytes read at end-of-file). */
                read = src.transferTo(srcPosition, blockSize, dst);
                if (read > 0) {
                    /* Always increment the read position so transferTo continues to work. */
                    srcPosition += read;
                    /* Adjust the stats. */
                    job.incrementCompletedNumBytes(read);
                    watcher.notify(job);
                    if (log.isTraceEnabled()) {
                        double rate = job.getRateInBytesPerSec();
                        String msg = MessageFormat.format("      {0} ({1}) of {2} ({3}) at {4}/s;     copyJobId={5,number,#}", job.getCompletedNumFiles(),
                                Formatter.getFileSizeString(job.getCompletedNumBytes()), job.getTotalNumFiles(), Formatter.getFileSizeString(job.getTotalNumBytes()),
                                Formatter.getFileSizeString((long) rate), job.getId());
                        log.trace(msg);
                    }
                    /* Back off when transfers are small and the copy is not done. */
                    if (srcPosition < originalFileLength && read < minimumPerCopy) {
                        // sleepCount is never reset for this file. The warning fires on every
                        // 100th back-off, roughly once per 10 seconds spent sleeping.
                        if (++sleepCount % 100 == 0) log.warn("File Copier is repeatedly sleeping for 100ms!");
                        LangUtils.sleep(100);
                    }
                } else {
                    /* Read 0 bytes already at the end of our original file stream. */
                    long currentFileLength = srcFile.length();
                    // A zero-byte read ends the copy once the position reaches the source's
                    // current length, which covers a source that shrank while being copied.
                    if (srcPosition >= currentFileLength) break;
                    /*
                    * It is possible that we read zero bytes because another process just wrote to the file. Sleep and
                    * retry then we'll see if we are past the length of the file.
                    */
                    if (++readZero >= 10) {
                        // readZero is not reset by later successful reads. Ten zero-byte reads in
                        // total for one file, about one second of 100 ms sleeps, fail the copy.
                        task.setError(CopyJob.Error.SYSTEM);
                        throw new CopyFailedException("Read failed more than once; aborting src copy: " + srcFile + " to " + dstFile, new Object[] { task, srcFile, dstFile });
                    }
                    LangUtils.sleep(100);
                }
            } while (srcPosition < originalFileLength);

            /* Force the operating system to flush the file to disk. */
            dst.force(false);
        } finally {
            // Channels and streams are closed on every path, including stops and failures inside
            // the loop.
            IOUtil.close(src);
            IOUtil.close(is);
            IOUtil.close(dst);
            IOUtil.close(os);
        }

        /* Check status. */
        jobStopped(job);
        // The timestamp is applied only after the streams are closed, so no later write can change
        // it again.
        throttle();
        /* Align all our file attributes. */
        dstFile.setLastModified(originalLastModified);

        /* Look deeper for any differences between source and destination */
        if (!task.isOption(CopyJob.Option.SKIP_VERIFY_BYTE_SIZE) && dstFile.length() != srcFile.length()) {
            /* Conflict: byte size is completely different. */
            task.setError(CopyJob.Error.VERIFY_FAILED);
            // This compares against the source's current length. A source that grew during the
            // copy fails here unless SKIP_VERIFY_BYTE_SIZE is set.
            throw new CopyFailedException("Unable to copy, verify byte size after copy failed (file size didn't match).", new Object[] { task, "srcFile=" + srcFile, "dstFile=" + dstFile });
        }

        boolean verified = false;
        if (task.isOption(CopyJob.Option.VERIFY)) {
            /* Compare the MD5s of source and destination. */
            MD5Value dstMD5 = FileUtility.generateFileChecksum(dstFile);
            jobStopped(job);
            throttle();
            if (!srcMD5.equals(dstMD5)) {
                task.setError(CopyJob.Error.VERIFY_FAILED);
                throw new CopyFailedException("Unable to copy, verify after copy failed.", new Object[] { task, "srcFile=" + srcFile, "dstFile=" + dstFile });
            }
            verified = true;
            if (log.isTraceEnabled()) log.trace("      VERIFIED! " + dstFile + "; copyJobId=" + job.getId());
        }

        job.incrementCompletedNumFiles(1, verified, false);
    }

    /**
     * Conflicts are resolved before staging, unlike copies, because a direct rename removes the
     * source right away.
     */
    private void move(File srcFile, File tmpFile, File dstFile, CopyJob.CopyTask task, CopyJob job) throws Throwable {
        /* Report a conflict immediately. */
        if (isConflictDetected(srcFile, dstFile, task, job, true)) {
            task.setError(CopyJob.Error.FILE_ALREADY_EXISTS);
            throw new CopyFailedException("Unable to move, file already exists. " + dstFile.getAbsolutePath(), new Object[] { task, "conflict=" + dstFile });
        }

        /* Resolve the conflict now, before moving. */
        if (!isConflictResolved(srcFile, dstFile, task, job)) {
            task.setError(CopyJob.Error.FILE_ALREADY_EXISTS);
            throw new CopyFailedException("Unable to resolve conflict, file already exists. " + dstFile.getAbsolutePath(), new Object[] { task, "conflict=" + dstFile });
        }

        /* Do incremental checksums smartly. */
        if (skipSourceFile(srcFile, null, tmpFile, dstFile, task, job)) {
             /* These bytes have been preloaded! */
            copierUtil.updateJobStats(job, srcFile, true, true, this);
        } else {
            // try a direct rename when on the same volume
            boolean moved = false;
            // A rename only works within one volume. Otherwise the move falls back to copying and
            // the source is deleted at commit.
            if (FileUtility.isSameVolume(srcFile, tmpFile)) {
                moved = srcFile.renameTo(tmpFile);
            }
            if (moved) {
                log.debug("FC:: Direct move of " + srcFile + " to " + tmpFile + "; jobId=" + job.getId());
                /* If we did a direct move then we have to register this with the job so we can recover in case of a failure. */
                job.addMoveRevertTask(task);
                // The task is on the revert list from here on, so a stop or failure before commit
                // puts the file back at its source.
                watcher.save();
                /* These bytes have been preloaded! */
                copierUtil.updateJobStats(job, tmpFile, true, false, this);
            } else {
                /* Copy the file instead, to a temporary location. */
                copy(srcFile, tmpFile, dstFile, task, job);
                /* Mark the source for deletion. */
                task.addToBeDeleted(srcFile);
            }
        }
    }

    private void copy(File srcFile, File tmpFile, File dstFile, CopyJob.CopyTask task, CopyJob job) throws Throwable {
        if (srcFile == null || tmpFile == null || dstFile == null)
            throw new InvalidParamException("All three paths are required", new Object[] { srcFile, tmpFile, dstFile });

        /*
        * Short circuit when the source and the destination are the same file.
        */
        if (srcFile.equals(dstFile)) {
            // Source and destination are the same file, so no bytes move. Only the stats for the
            // task's source are updated.
            File sourceFile = copierUtil.getSrcFile(task);
            copierUtil.updateJobStats(job, sourceFile, true, true, this);
            watcher.notify(job);
            return;
        }

        jobStopped(job);
        throttle();
        // Used in the finally block to notify the watcher only when this call completed at least
        // one file, even if it then failed.
        int originalNumFiles = job.getCompletedNumFiles();
        if (log.isTraceEnabled()) log.trace("FC:: Copy " + srcFile + " to " + dstFile + " through " + tmpFile + "; copyJobId=" + job.getId());

        /* Generate a source MD5 if we are verifying. */
        try {
            // The source checksum is taken before anything is written, so verification compares
            // against the source as it was before the copy.
            MD5Value srcMD5 = task.isOption(CopyJob.Option.VERIFY) ? FileUtility.generateFileChecksum(srcFile) : null;
            jobStopped(job);
            throttle();
            /* Report a copy conflict immediately. */
            if (isConflictDetected(srcFile, dstFile, task, job, false)) {
                if (log.isTraceEnabled()) log.trace("      CONFLICT with " + dstFile);
                task.setError(CopyJob.Error.FILE_ALREADY_EXISTS);
                throw new CopyFailedException("Unable to copy, file already exists. " + dstFile.getAbsolutePath(), new Object[] { task, "conflict=" + dstFile });
            }

            if (FileUtility.isDirectory(srcFile)) {
                copyDirectory(srcFile, tmpFile, dstFile, task, job);
            } else {
                /* Do incremental checksums smartly. */
                if (skipSourceFile(srcFile, srcMD5, tmpFile, dstFile, task, job)) {
                    /* The bytes have now been processed! */
                    copierUtil.updateJobStats(job, srcFile, true, true, this);
                } else {
                    /* Do the actual copying. */
                    copyFile(srcFile, srcMD5, tmpFile, task, job);
                }
            }
        } catch (Throwable e) {
            throw e;
        } finally {
            if (originalNumFiles != job.getCompletedNumFiles()) watcher.notify(job);
        }
    }


    public static class StoppedException extends DebugException {

        private static final long serialVersionUID = -5857323637582345991L;
    }

    public static class OutOfSpaceException extends DebugException {

        private static final long serialVersionUID = -864180667144496199L;
    }

    public class CopyFailedException extends DebugException {

        private static final long serialVersionUID = 1L;


        public CopyFailedException() {
        }


        public CopyFailedException(String message, Object[] objects) {
            super(message, objects);
        }


        public CopyFailedException(String message, Throwable cause, Object[] objects) {
            super(message, cause, objects);
        }


        public CopyFailedException(String message, Throwable cause) {
            super(message, cause);
        }


        public CopyFailedException(String message) {
            super(message);
        }

    }

}
