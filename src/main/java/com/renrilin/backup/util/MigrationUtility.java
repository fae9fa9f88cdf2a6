/*
 * Visits each guid-named computer directory directly under a partition directory. Where a cpfmf
 * file exists, it gets a ManifestManager for it, then immediately closes its files, releases it
 * and counts the computer. A failure for one computer is logged and does not stop the loop; main
 * takes the partition path and runs this with DEBUG console logging.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.manifest.ManifestConfiguration;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.logging.Layout42;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.util.regex.Pattern;

import org.apache.log4j.Level;

public class MigrationUtility {
  private static final Logger log = LoggerFactory.getLogger(MigrationUtility.class.getName());

  /** 
   * Opens and releases the manifest manager of every computer directory in the partition
   * 
   * @param partitionDir the partition directory holding the computer directories
   */
  public void migrateRepository(File partitionDir) {

    Stats stats = new Stats();
    if(!partitionDir.isDirectory()) {
      log.warn("Partition is not a directory! " + partitionDir);
      return;
    }

    Stopwatch st = new Stopwatch();
    log.info("Starting migration for partitionDir=" + partitionDir);

    File[] files = partitionDir.listFiles();
    for(File computerDir : files) {
      if(!computerDir.isDirectory()) { // ignore files.
        continue;
      }
      // Same rule as the diagnostic runner: the whole name must be fifteen or more digits.
      if(!Pattern.matches("\\d{15,}", computerDir.getName())) {
        // computer's directory is non numeric
        log.info("This is not a computer backup repository root: " + computerDir.getAbsolutePath());
        continue;
      }

      try {
        // have an fmf?
        long guid = Long.valueOf(computerDir.getName()).longValue();
        String fmfPath = computerDir.getAbsolutePath() + "/" + "cpfmf";
        if(new File(fmfPath).exists() == false) { // does not have a cpfmf file!
          // have no manifest yet
          continue;
        }
        // Obtaining the manager is the only work done; closeFiles then release follow at once, in
        // the same order the diagnostic runner uses.
        ManifestManager mgr = ManifestManager.getInstance(new ManifestConfiguration(computerDir.getAbsolutePath(),
            guid, 42L, false, false, 4242538496L));
        mgr.closeFiles();
        mgr.release();
        // Only computers whose manager was obtained and released without an exception are counted.
        stats.computersMigrated++;
      } catch(Throwable e) {
        log.warn("Exception opening manifest mgr for computerDir=" + computerDir + ", " + e, e);
        continue;
      }
    }

    log.info("DONE with migration for partitionDir=" + partitionDir + ", time(ms)=" + st.stop() + ", stats=" + stats);
  }

  public static class Stats {
    private long computersMigrated;

    public String toString() {
      return "computersMigrated=" + computersMigrated;
    }
  }

  public static void main(String[] args) {
    // Exactly one argument is required; otherwise usage is printed and the process exits with
    // status 0.
    if(args.length != 1) {
      System.out.println("Usage: java " + MigrationUtility.class.getName() + " <partitionDir>");
      System.exit(0);
    }

    Layout42.configureConsoleOnly(Level.DEBUG);

    File partitionDir = new File(args[0]);
    MigrationUtility mu = new MigrationUtility();
    mu.migrateRepository(partitionDir);
  }

}
