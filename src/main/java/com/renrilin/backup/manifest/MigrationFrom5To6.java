/*
 * Upgrades a manifest directory from version 5 to 6 by renaming six files whose names start with
 * "~" to matching "cp"-prefixed names. The renames run in a fixed order under the manager's lock
 * and stop at the first failure, after which every pair is reverted. Only a full success writes
 * the indicator file and stores version 6. An existing indicator file makes the run just record
 * version 6.
 */
package com.renrilin.backup.manifest;

import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.IOException;

public class MigrationFrom5To6 {

  private static final Logger log = LoggerFactory.getLogger(MigrationFrom5To6.class.getName());

  private static final int MIGRATION_TO_VERSION = 6;

  private final ManifestManager mgr;

  public MigrationFrom5To6(ManifestManager mgr) {
    this.mgr = mgr;
  }

  void migrate() {

    File migrationIndicator = new File(mgr.getMigration5To6IndicatorPath());
    if (migrationIndicator.exists()) {
      try {
        log.warn(msg("Migration INDICATOR EXISTS! Marking to version 6 and skipping!"));
        mgr.getProperties().setManifestVersion(MIGRATION_TO_VERSION).store();
        return;
      } catch (IOException e) {
        throw new DebugRuntimeException(msg("Exception saving state when migration already occurred!"), e);
      }
    }

    log.info(msg("Starting migration!"));

    synchronized (mgr) {
      try {
        Stopwatch st = new Stopwatch();
        boolean success = true;
        String manifestPath = mgr.getManifestPath();
        
        // Each rename runs only if all earlier ones succeeded; a source file that is not there
        // counts as success.
        success = rename(manifestPath, "~tl", "cptl");
        
        if (success) {
          success = rename(manifestPath, "~fmf", "cpfmf");
          if (success) {
            success = rename(manifestPath, "~fmfx", "cpfmfx");  
            if (success) {
              success = rename(manifestPath, "~fmfp", "cpfmfp");
              if (success) {
                success = rename(manifestPath, "~hdf", "cphdf");
                if (success) {
                  success = rename(manifestPath, "~bp", "cpbp");
                }
              }
            }
          }
        }

        // Reverting all six pairs does no harm to pairs that were never renamed: revert does
        // nothing when the "cp" file is absent, and refuses when both names exist, so a "cp" file
        // that blocked a rename is left in place. The results of revert are ignored.
        if (!success) {
          revert(manifestPath, "~tl", "cptl");
          revert(manifestPath, "~fmf", "cpfmf");
          revert(manifestPath, "~fmfx", "cpfmfx");
          revert(manifestPath, "~fmfp", "cpfmfp");
          revert(manifestPath, "~hdf", "cphdf");
          revert(manifestPath, "~bp", "cpbp");
        }
        
        log.info(msg("Done with rename migration! success=" + success + ", time(ms)=" + st.stop()));

        if (success) {
          try {
            log.info(msg("Creating migration success indicator file. "+migrationIndicator));
            migrationIndicator.createNewFile();
          } catch (Throwable e) {
            DebugException d = new DebugException(msg("Exception creating indicator file! " + e), e);
            log.warn(d.getMessage(), d);
          }
          // On failure the stored version is left unchanged.
          mgr.getProperties().setManifestVersion(MIGRATION_TO_VERSION).store();
        }
      } catch (Throwable e) {
        throw new DebugRuntimeException(msg("Exception while migrating, "+e), e);
      }
    }

  } // end migrate()
  
  /**
   * Returns false when the target name is already taken, so an existing file is never overwritten.
   */
  private boolean rename(String manifestPath, String oldName, String newName) {
    
    File oldFile = new File(manifestPath+"/"+oldName);
    if (oldFile.exists()) {
      File newFile = new File(manifestPath+"/"+newName);
      if (newFile.exists()) {
        log.warn(msg("FAILED TO RENAME, NEW FILE ALREADY EXISTS! newFile="+newFile));
        return false;
      }
      log.info(msg("Renaming "+oldFile+" to "+newFile));
      boolean ok = oldFile.renameTo(newFile);
      if (!ok) {
        log.warn(msg("FAILED TO RENAME "+oldFile+" to "+newFile));
      }
      return ok;
    }
    return true;
  }
  
  private boolean revert(String manifestPath, String oldName, String newName) {
    File newFile = new File(manifestPath+"/"+newName);
    if (newFile.exists()) {
      File oldFile = new File(manifestPath+"/"+oldName);
      if (oldFile.exists()) {
        log.warn(msg("FAILED TO REVERT, OLD FILE ALREADY EXISTS! oldFile="+oldFile));
        return false;
      }
      log.info(msg("Reverting "+newFile+" to "+oldFile));
      boolean ok = newFile.renameTo(oldFile);
      if (!ok) {
        log.warn(msg("FAILED TO REVERT "+newFile+" to "+oldFile));
      }
      return ok;
    }
    return true;
  }
  
  /**
   * Prefixes the message with the migration tag and appends the manager's string form.
   */
  private String msg(String m) {
    return "MIGRATE5>6: "+m+"; "+mgr;
  }

}
