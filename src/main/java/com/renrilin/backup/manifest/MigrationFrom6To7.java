/*
 * Upgrades a manifest to version 7 while holding locks on the manager and its opened manifest. For
 * a backup target, the live records of the old version-1 block manifest file "~bmf" are copied
 * into the manifest's source block manifest, and the old "~bmf", "~bdf" and "~bmf.blc" files are
 * then deleted whatever the outcome. Otherwise, the first stored SecurePathSet is rebuilt path by
 * path and saved back as the only set. Failures in either branch are logged, and the indicator
 * file and version 7 are written anyway.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.manifest.version1.SourceBlockManifestVersion1;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.DataFile;
import com.renrilin.io.path.SecurePath;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MigrationFrom6To7 {

  private static final Logger log = LoggerFactory.getLogger(MigrationFrom6To7.class.getName());

  private static final int MIGRATION_TO_VERSION = 7;

  private final ManifestManager mgr;

  public MigrationFrom6To7(ManifestManager mgr) {
    this.mgr = mgr;
  }

  void migrate() {

    File migrationIndicator = new File(mgr.getMigration6To7IndicatorPath());
    if (migrationIndicator.exists()) {
      try {
        log.warn(msg("Migration INDICATOR EXISTS! Marking to version 7 and skipping!"));
        mgr.getProperties().setManifestVersion(MIGRATION_TO_VERSION).store();
        return;
      } catch (IOException e) {
        throw new DebugRuntimeException(msg("Exception saving state when migration already occurred!"), e);
      }
    }

    log.info(msg("Starting migration!"));

    synchronized (mgr) {
      Manifest manifest = mgr.openManifest();
      if (manifest != null) {
        try {
          synchronized (manifest) {
            Stopwatch st = new Stopwatch();

            if (mgr.isBackupTarget()) {
              String manifestPath = mgr.getManifestPath();
              File oldBMF = new File(manifestPath + "/" + "~bmf");
              // With no old file there is nothing to copy, and the migration still counts as done.
              if (oldBMF.exists()) {

                // open the old BMF, read all the live source blocks and copy them to the new one.
                ISourceBlockManifest sbmf = manifest.getSourceBlockManifest();
                boolean completed = false;
                SourceBlockManifestVersion1 version1 = null;
                try {
                  // Reads the old file through the version-1 reader; removed records are skipped,
                  // so only live blocks reach the new manifest.
                  version1 = new SourceBlockManifestVersion1(oldBMF.getPath());
                  version1.open();
                  long numRecords = version1.getNumRecords();
                  log.info(msg("Start copying to new SBMF - numRecords=" + numRecords));
                  long numAdded = 0;
                  for (long recordNum = 0; recordNum < numRecords; recordNum++) {
                    SourceBlock sourceBlock = version1.getSourceBlockForRecordNum(recordNum);
                    if (!sourceBlock.isRemoved()) {
                      sbmf.addExistingBlockRecord(sourceBlock);
                      numAdded++;
                    }
                    // Logs progress at records 0, 100000, 200000 and so on.
                    if ((recordNum % 100000) == 0) {
                      log.info(msg("...copying to new SBMF - recordNum=" + recordNum + ", numRecords=" + numRecords));
                    }
                  }
                  completed = true;
                  log.info(msg("Done copying to new SBMF - numAdded=" + numAdded));

                } catch (Throwable e) {
                  DebugException d = new DebugException(msg("Exception while migrating, "+e));
                  log.warn(d.getMessage(), d);
                } finally {

                  // DELETE OLD BMF + BDF + PERSISTANCE, all those are no longer needed
                  DataFile.close(version1);
                  // The old files are deleted even after a partial copy; in that case the
                  // half-filled new manifest is cleared below.
                  oldBMF.delete(); // deleted whether completed or not

                  File oldBDF = new File(manifestPath + "/" + "~bdf");
                  oldBDF.delete();

                  File oldBMFPersist = new File(oldBMF + ".blc");
                  oldBMFPersist.delete();
                }

                if (!completed) {
                  log.info(msg("Failed to complete migration, clearing BMF"));
                  sbmf.clear();
                }

              }

            } else { // migrate the remote SecurePathSet
              try {
                Collection<SecurePathSet> oldPathSets = mgr.getSecurePathSets();

                if (oldPathSets != null && oldPathSets.size() > 0) {
                  // Only the first set in the collection's iteration order is kept, and any
                  // further sets are dropped when the single-element list is saved.
                  SecurePathSet oldPathSet = oldPathSets.toArray(new SecurePathSet[oldPathSets.size()])[0];
                  log.info(msg("Migrating remote SecurePathSet - oldPathSet="+oldPathSet));
                  List<SecurePath> allPaths = oldPathSet.getAllPaths();
                  // Each path is added to a fresh set through addSecurePath, rather than saving
                  // the old set object.
                  SecurePathSet newPathSet = new SecurePathSet();
                  for (SecurePath path : allPaths) {
                    newPathSet.addSecurePath(path);
                  }
                  Collection<SecurePathSet> newPathSets = new ArrayList<SecurePathSet>();
                  newPathSets.add(newPathSet);
                  mgr.saveSecurePathSets(newPathSets);
                  log.info(msg("DONE migrating remote SecurePathSet. newPathSet="+newPathSet));
                }
              } catch (Throwable e) {
                DebugException d = new DebugException(msg("Exception migration remote SecurePathSet, ignoring! "+e), e);
                log.warn(d.getMessage(), d);
              }
            }
            
            log.info(msg("Done with migration! time(ms)=" + st.stop()));

            // Reached after either branch, including a failed copy, so version 7 is recorded even
            // when the old blocks were not migrated.
            try {
              log.info(msg("Creating migration success indicator file. "+migrationIndicator));
              migrationIndicator.createNewFile();
            } catch (Throwable e) {
              DebugException d = new DebugException(msg("Exception creating indicator file! " + e), e);
              log.warn(d.getMessage(), d);
            }
            mgr.getProperties().setManifestVersion(MIGRATION_TO_VERSION).store();
          }
        } catch (Throwable e) {
          // Any exception, including one from storing the properties, is rethrown unchecked after
          // the finally block closes the manifest.
          throw new DebugRuntimeException(msg("Exception while migrating, "+e));
        } finally {
          mgr.closeManifest(manifest);
        }
      } else {
        log.info(msg("Failed to open the Manifest...skipping"));
      }
    }

  } // end migrate()
  
  private String msg(String m) {
    return "MIGRATE6>7: "+m+"; "+mgr;
  }

}
