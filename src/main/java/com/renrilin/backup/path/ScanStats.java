package com.renrilin.backup.path;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.io.FileUtility;
import com.renrilin.io.Serializer;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.file.FileStat;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps track of all the ScanPaths for a given BackupSet.
 * <p>
 * The ScanPaths are held in memory, keyed on their path.
 * <p>
 * It serializes itself to the storageFile on save. It loads itself from storageFile whenever getInstance is called.
 */
public final class ScanStats implements Serializable, IScanStats {

  /**
   * Saved files are read back through Serializer. Changing this value makes existing storage files
   * fail to load, and getInstance then starts an empty instance.
   */
  private static final long serialVersionUID = -9207097490925370915L;

  private static final Logger log = LoggerFactory.getLogger(ScanStats.class.getName());

  /**
   * Not saved on serialize.
   */
  private transient String storageFile;

  /**
   * Serialized, so a loaded instance keeps the id stored in its file, not the id passed to
   * getInstance.
   */
  private final Long backupSetId;

  /**
   * True if the scanner is currently scanning
   */
  private boolean scanning;

  /**
   * Not transient, like scanning. A file saved mid-scan loads with scanning true and this path
   * still set.
   */
  private ScanPath curScanPath;

  /**
   * ScanPath, keyed on path.
   */
  private final Map<String, ScanPath> scanPaths = new HashMap<String, ScanPath>();

  /**
   * Time last scan complete
   */
  private long lastCompletedScanDate;

  /**
   * Time scan took to complete
   */
  private long scanDurationInMs;

  /**
   * True if deleted files check is needed.
   */
  private boolean checkForDeletes;

  /**
   * True if currently checking for deletes.
   */
  private boolean checkingForDeletes;

  private ScanStats(Long backupSetId) {
    super();
    this.backupSetId = backupSetId;
  }

  public Long getBackupSetId() {
    return backupSetId;
  }

  /**
   * True if a deleted files check is needed.
   */
  public boolean shouldCheckForDeletes() {
    return checkForDeletes;
  }

  /**
   * Set true if a deleted files check is needed.
   */
  public void setCheckForDeletes(boolean checkForDeletes) {
    this.checkForDeletes = checkForDeletes;
  }

  /**
   * True if currently checking for deletes.
   */
  public boolean isCheckingForDeletes() {
    return checkingForDeletes;
  }

  /**
   * True if currently checking for deletes.
   */
  public void setCheckingForDeletes(boolean checkingForDeletes) {
    this.checkingForDeletes = checkingForDeletes;
  }

  public boolean isScanning() {
    return scanning;
  }

  /**
   * Start scanning
   */
  public void startScanning() {
    scanning = true;
  }

  /**
   * Stop scanning
   */
  public void stopScanning() {
    scanning = false;
    curScanPath = null;
  }

  public ScanPath getCurScanPath() {
    return curScanPath;
  }

  /**
   * A path that is not a root key gives null here. While scanning, incrementStats and
   * incrementNumIgnored then drop their counts.
   */
  public void setCurScanPath(String safePath) {
    this.curScanPath = safePath != null ? getScanPath(safePath) : null;
  }

  /**
   * Each total is summed across all root paths under the instance lock, so addScanPath cannot
   * change the map mid-iteration.
   */
  public synchronized int getNumFiles() {
    int numFiles = 0;
    for (final ScanPath scanPath : scanPaths.values()) {
      numFiles += scanPath.getNumFiles();
    }
    return numFiles;
  }

  public synchronized int getTotalFiles() {
    int totalFiles = 0;
    for (final ScanPath scanPath : scanPaths.values()) {
      totalFiles += scanPath.getTotalFiles();
    }
    return totalFiles;
  }

  public synchronized int getNumDirectories() {
    int numDirs = 0;
    for (final ScanPath scanPath : scanPaths.values()) {
      numDirs += scanPath.getNumDirectories();
    }
    return numDirs;
  }

  public synchronized int getNumIgnored() {
    int numIgnored = 0;
    for (final ScanPath scanPath : scanPaths.values()) {
      numIgnored += scanPath.getNumIgnored();
    }
    return numIgnored;
  }

  public synchronized long getTotalSize() {
    long totalSize = 0;
    for (final ScanPath scanPath : scanPaths.values()) {
      totalSize += scanPath.getTotalSize();
    }
    return totalSize;
  }

  /**
   * Returns a copy of our scanPaths collection.
   */
  public synchronized Collection<ScanPath> getScanPaths() {
    // Only the list is copied. The ScanPath objects are shared with this instance.
    return new ArrayList<ScanPath>(scanPaths.values());
  }

  /**
   * Looks up the ScanPath for the given safePath. If it isn't directly managed will check all managed paths to see if the given
   * path is covered by a parent path.
   */
  public synchronized ScanPath findScanPath(String safePath) {
    ScanPath scanPath = getScanPath(safePath);
    if (scanPath == null) {
      // This is a path prefix test in HashMap order. With nested roots, which covering root wins
      // is not defined. Parent "/data" matches child "/data/x" but not "/data2/x".
      for (final ScanPath top : scanPaths.values()) {
        final String topPath = top.getPath();
        if (FileUtility.isParent(topPath, safePath)) {
          scanPath = top;
          break;
        }
      }
    }
    return scanPath;
  }

  /**
   * Looks up the path in the scanPaths map. This should only be used if you know for certain that safePath is managed by
   * BackupSet (ie: it is a root path of the backup set).
   */
  public synchronized ScanPath getScanPath(String safePath) {
    return scanPaths.get(safePath);
  }

  public synchronized void addScanPath(ScanPath scanPath) {
    scanPaths.put(scanPath.getPath(), scanPath);
  }

  /**
   * Synchronized so the map is written while addScanPath cannot change it.
   */
  private synchronized void writeObject(ObjectOutputStream s) throws IOException {
    s.defaultWriteObject();
  }

  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append(LangUtils.getClassShortName(getClass()));
    buffer.append("@").append(hashCode());
    buffer.append("[ ");
    buffer.append("scanning").append(" = ").append(scanning);
    buffer.append(", curScanPath").append(" = ").append(curScanPath);
    buffer.append(", scanPaths").append(" = ").append(scanPaths);
    buffer.append(", checkForDeletes").append('=').append(checkForDeletes);
    buffer.append(", checkingForDeletes").append('=').append(checkingForDeletes);
    buffer.append(" ]");
    return (buffer.toString());
  }

  public void setLastScanDate(long lastScanDate) {
    // No-op unless a current scan path is set.
    if (curScanPath != null)
      curScanPath.setLastScanDate(lastScanDate);
  }

  // while scanning the current scan path is updated, otherwise the covering scan path is looked up.
  public void incrementStats(FileStat fileStat, boolean scan) {
    ScanPath path = null;
    if (scan) {
      path = curScanPath;
    } else {
      path = findScanPath(fileStat.getSafePath());
    }
    if (path != null)
      path.incrementStats(fileStat);
  }

  public void decrementStats(BackupFile backupFile, long sourceLengthAdjust) {
    ScanPath path = findScanPath(backupFile.getSourcePath());
    if (path != null)
      path.decrementStats(backupFile, sourceLengthAdjust);
  }

  public void incrementNumIgnored() {
    if (curScanPath != null)
      curScanPath.incrementNumIgnored();
  }

  public long getLastCompletedScanDate() {
    return lastCompletedScanDate;
  }

  public void setLastCompletedScanDate(long lastCompletedScanDate) {
    this.lastCompletedScanDate = lastCompletedScanDate;
  }

  public long getScanDurationInMs() {
    return scanDurationInMs;
  }

  public void setScanDurationInMs(long scanDurationInMs) {
    this.scanDurationInMs = scanDurationInMs;
  }

  public void clearLastScan() {
    stopScanning();
    lastCompletedScanDate = 0;
    scanDurationInMs = 0;
  }

  /**
   * Clears before saving, so the file holds the empty state.
   */
  public void clearAndSave() {
    clearLastScan();
    synchronized (this) {
      scanPaths.clear();
    }

    save();
  }

  /**
   * Failures are only logged. storageFile is set only by getInstance, so instances must come from
   * there.
   */
  public void save() {
    try {
      FileUtility.writeBytes(storageFile, Serializer.serialize(this));
    } catch (Exception e) {
      log.warn("Exception saving ScanStats! " + e, e);
    }
  }

  public void deleteFile() {
    try {
      // A failed delete returns false and is not reported.
      new File(storageFile).delete();
    } catch (Exception e) {
      log.warn("Exception deleting ScanStats! " + e, e);
    }
  }

  /**
   * A missing, unreadable or wrong-class file all give a fresh instance for backupSetId.
   */
  public static ScanStats getInstance(Long backupSetId, String storageFile) {
    ScanStats stats = null;
    final File file = new File(storageFile);
    if (file.exists()) {
      try {
        stats = (ScanStats) Serializer.unserialize(FileUtility.readBytes(storageFile));
      } catch (Exception e) {
        log.warn("Exception loading ScanStats...using new one! "
            + "backupSetId=" + backupSetId
            + ", storageFile=" + storageFile
            + ", " + e, e);
      }
    }

    if (stats == null)
      stats = new ScanStats(backupSetId);

    // transient member
    stats.storageFile = storageFile;

    return stats;
  }

}
