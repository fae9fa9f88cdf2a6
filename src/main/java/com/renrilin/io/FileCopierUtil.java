package com.renrilin.io;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;
import com.renrilin.utils.UniqueId;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Provides access to worker functions for use in FileCopier.
 * 
 * This provides the verification and scanning of the directories, and allows for easy testing of this unit on its own.
 */

public class FileCopierUtil {

    static public final Logger log = LoggerFactory.getLogger(FileCopierUtil.class.getName());

    /**
     * Checks whether the copy can be performed, creating the destination and temp directories if needed.
     * 
     * @param task The copy task.
     * @param job The copy job.
     * @throws Exception with the error message raised when copy verification fails.
     */
    public void validate(final CopyJob.CopyTask task, final CopyJob job) throws Exception {
        log.debug("  Validating " + task + "; copyJobId=" + job.getId());

        // The temp dir lives inside the destination. So the destination is created and checked to
        // be a writable directory before the temp dir is made.
        File srcFile = getSrcFile(task);
        File tmpDir = getTmpDir(task, job);
        File dstDir = new File(task.getDestination());

        if (!srcFile.exists() || !srcFile.canRead()) {
            task.setError(CopyJob.Error.FILE_NOT_FOUND);
            throw new FileNotFoundException("Unable to copy, could not find source at " + task.getSource());
        }
        if (!dstDir.exists()) {
            // mkdirs also creates missing parents. Existence is checked again to detect failure.
            FileUtility.mkdirs(dstDir);
            if (!dstDir.exists()) {
                task.setError(CopyJob.Error.DESTINATION_NOT_FOUND);
                throw new Exception("Unable to copy, destination unavailable. " + task.getDestination());
            } else {
                if (log.isTraceEnabled()) {
                    log.trace("    Created destination dir at " + dstDir + "; copyJobId=" + job.getId());
                }
            }
        }
        if (!FileUtility.isDirectory(dstDir)) {
            task.setError(CopyJob.Error.DESTINATION_NOT_DIRECTORY);
            throw new Exception("Unable to copy, destination must be a directory. " + task.getDestination());
        }
        if (!dstDir.canWrite()) {
            task.setError(CopyJob.Error.DESTINATION_UNAVAILABLE);
            throw new Exception("Unable to copy, could not write to destination. " + task.getDestination());
        }
        if (!tmpDir.exists()) {
            // A single level is enough because its parent, the destination, exists by now. This
            // failure sets no task error.
            FileUtility.mkdir(tmpDir);
            if (!tmpDir.exists()) {
                throw new Exception("Unable to copy, failed to create temp copy dir. " + tmpDir);
            } else {
                if (log.isTraceEnabled()) {
                    log.trace("    Create temporary destination dir at " + tmpDir + "; copyJobId=" + job.getId());
                }
            }
        }
    }

    public File getSrcFile(CopyJob.CopyTask task) {
        return new File(task.getSource());
    }

    public File getTmpDir(CopyJob.CopyTask task, CopyJob job) {
        // One temp dir per job, named the prefix plus "_" plus the job id, so concurrent jobs
        // don't share it.
        return new File(task.getDestination(), FileCopier.TEMP_DIR_PREFIX + "_" + job.getId());
    }

    public File getTmpFile(CopyJob.CopyTask task, CopyJob job, File srcFile) {
        return new File(getTmpDir(task, job), srcFile.getName());
    }

    public File getDstFile(CopyJob.CopyTask task, File srcFile) {
        return new File(task.getDestination(), srcFile.getName());
    }

    /**
     * Increments the job file count and file size stat attributes.
     * 
     * @param job The job receiving the increment.
     * @param file The file to stat.
     * @param verify If true, the copier checks for job cancellation after each child is scanned.
     * @param skipped Passed on as the skipped flag when incrementing the completed file count.
     * @param copier The copier, used so that cancellation may interrupt the stats scan.
     * @throws com.renrilin.io.FileCopier.StoppedException If the copier detects job cancellation.
     **/
    public void updateJobStats(CopyJob job, File file, boolean verify, boolean skipped, FileCopier copier) throws FileCopier.StoppedException {
        FileCopier.FileCounter counter = new FileCopier.FileCounter();

        calculateFile(file, counter, job, verify, copier);
        job.incrementCompletedNumBytes(counter.bytes);
        job.incrementCompletedNumFiles(counter.files, false, skipped);
    }
    
    /* Calculates number of files and bytes on the current directory and all of its descendants.
     * @param file The file to recursively analyze.
     * @param counter The accumulated stats during the recursion.
     * @throws StoppedException */
    public void calculateFile(File file, FileCopier.FileCounter counter, CopyJob job, boolean verify, FileCopier copier) throws FileCopier.StoppedException {
        // Throttled before each listing so a large tree scan yields to the copier's rate limit.
        copier.throttle();
        // listFiles returns null for a plain file and also for an unreadable directory. Such an
        // entry is counted as one file with File.length().
        File[] contents = file.listFiles();

        if (contents != null) {
            for (File child : contents) {
                calculateFile(child, counter, job, verify, copier);
                if (verify) {
                    // Cancellation is checked after each child, so a scan stops at the next child
                    // boundary rather than immediately.
                    copier.jobCancelled(job);
                }
            }
        } else {
            counter.bytes += file.length();
            counter.files++;
        }
    }
    
    /**
     * Finds an unique name based on the preferred one, by injecting an unique string into the name.
     * @param file The desired name of the file.
     * @return A File with the name set after one that does not exist.
     */
    public File getNextName(File file) {

        // Tries the day, then the minute, then the millisecond, and finally a generated id. The
        // last candidate is returned without an existence check.
        String datetime = Time.getCurrentTimeString("_yyyyMMdd");
        File rename = new File(FileUtility.inject(file.getPath(), datetime));
        if (rename.exists()) {
            datetime = Time.getCurrentTimeString("_yyyyMMdd_HHmm");
            rename = new File(FileUtility.inject(file.getPath(), datetime));
            if (rename.exists()) {
                datetime = Time.getCurrentTimeString("_yyyyMMdd_HHmmssSSS");
                rename = new File(FileUtility.inject(file.getPath(), datetime));
                if (rename.exists()) {
                    datetime = "_" + UniqueId.generateId();
                    rename = new File(FileUtility.inject(file.getPath(), datetime));
                }
            }
        }
        return rename;
    }
}
