/*
 * Writes one timestamped ".stats" file per build call into a per-job directory under a
 * configurable root directory, then prunes old stats files there. build names the file, ensures
 * its path exists, hands the content to write, and after a successful write may call
 * cleanupOldFiles, which deletes files that OldFileFilter selects by age using historyDays.
 * rootDir and jobDir are derived from rootDirName and the job name, and setRootDirName recomputes
 * both. Errors while writing or cleaning up are logged as warnings, not thrown.
 */
package com.renrilin.stats;

import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;

public class StatsFileBuilder<T>
{
    private static final Logger log = LoggerFactory.getLogger(StatsFileBuilder.class.getName());
    /**
     * SimpleDateFormat is not thread-safe and this static instance is shared by all builders, so
     * build formats under a lock on it.
     */
    private static final DateFormat TS_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HHmmss");

    public static final String STATUS_FILE_EXTENSION = ".stats";

    /**
     * Falls back to the current directory when the property is not set.
     */
    private String rootDirName = SystemProperties.getOptional("c42.batchjob.status.dir", ".");
    private File rootDir = null;
    private File jobDir = null;
    private String dirName = null;
    private int historyDays = 30;
    /**
     * Starts at 0, so cleanup is attempted on the first successful build of each instance.
     */
    private long lastCleanupDate = 0l;

    public StatsFileBuilder() {
        this("MiscellaneousStats");
    }

    public StatsFileBuilder(String jobName) {
        this.dirName = jobName;
        this.rootDir = new File(rootDirName);
        // Stripping one trailing slash keeps "stats/" and "stats" both yielding "stats/<job>".
        this.jobDir = new File(rootDirName.replaceFirst("/$", "") + "/" + dirName);
    }

    public void build() {
        build(null);
    }

    public void build(T statsObject) {
        if (log.isTraceEnabled()) {
            log.trace("Logging batch status for " + dirName + " to " + rootDir.getAbsolutePath());
        }
        String timestamp;
        synchronized (TS_FORMAT) {
            timestamp = TS_FORMAT.format(Time.getNow());
        }
        // File names are yyyy-MM-dd_HHmmss plus ".stats", so two builds within the same second
        // target the same file, and the second overwrites the first.
        String statusFileString = jobDir.getAbsolutePath() + "/" + timestamp
                + STATUS_FILE_EXTENSION;
        File statusFile = new File(statusFileString);
        FileUtility.ensurePath(statusFile);
        try {
            final FileWriter writer = new FileWriter(statusFile);
            try {
                write(writer, statsObject);
            } finally {
                // Closing in finally releases the file even if write throws; that exception then
                // reaches the catch below.
                writer.close();
            }
            if (log.isTraceEnabled()) {
                log.trace("Batch status log saved to " + statusFile.getAbsolutePath());
            }
            // do this if last cleanup ran the day before today
            if (Time.getToday().getTime() > this.lastCleanupDate) {
                cleanupOldFiles(jobDir);
            }

        } catch (Exception e) {
            log.warn(dirName + " job completed successfully but was not able to create the status file: "
                    + statusFile.getAbsolutePath(), e);
        }

    }

    /**
     * null writes "success"; a Map writes one key=value line per entry in its iteration order;
     * anything else writes its toString with no trailing newline.
     */
    public void write(FileWriter writer, T statsObject) throws IOException {
        if (statsObject == null) {
            writer.write("success\n");
        } else if (statsObject != null) {
            if (statsObject instanceof Map) {
                Map map = (Map) statsObject;
                for (Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    String line = String.valueOf(entry.getKey()) + "=" + String.valueOf(entry.getValue()) + "\n";
                    writer.write(line);
                }
            } else {
                writer.write(statsObject.toString());
            }
        }
    }

    public int getHistoryDays() {
        return historyDays;
    }

    public void setHistoryDays(int historyDays) {
        // Zero or negative values are ignored and the previous setting kept.
        if (historyDays > 0) {
            this.historyDays = historyDays;
        }
    }

    public String getRootDirName() {
        return rootDirName;
    }

    public void setRootDirName(String rootDirName) {
        this.rootDirName = rootDirName;
        this.rootDir = new File(this.rootDirName);
        this.jobDir = new File(this.rootDirName.replaceFirst("/$", "") + "/" + dirName);
    }

    private void cleanupOldFiles(File dir) {
        // Recorded before deleting, so a cleanup that fails midway is not retried until getToday
        // changes.
        this.lastCleanupDate = Time.getToday().getTime();
        FileFilter oldFileFilter = new OldFileFilter(getHistoryDays());
        int deleteCount = 0;
        for (File f : dir.listFiles(oldFileFilter)) {
            if (f.delete()) {
                deleteCount++;
                log.trace("Removed " + f.getAbsolutePath());
            } else {
                log.warn("Not able to delete this old status file: " + f.getAbsolutePath());
            }
        }
        if (deleteCount > 0) {
            log.info("Removed " + deleteCount + " old status files for " + dirName);
        }
    }

    private static class OldFileFilter implements FileFilter
    {
        private long cutoff;

        public OldFileFilter(int daysOld) {
            // The long literal keeps the product from overflowing int; for 30 days the cutoff is
            // 2,592,000,000 ms before Time.getToday().
            cutoff = Time.getToday().getTime() - (86400000L * daysOld);
        }

        public boolean accept(File file) {
            if (!file.isFile()) {
                return false;
            }
            if (!file.getName().endsWith(STATUS_FILE_EXTENSION)) {
                return false;
            }
            // Strictly older than the cutoff is deleted; a file modified exactly at the cutoff is
            // kept.
            return file.lastModified() < cutoff;
        }
    }

}
