/*
 * Upgrades a block manifest from version 4 to 5 while holding locks on the manager and its opened
 * manifest. It first resets and verifies the block manifest (BMF). It then copies each surviving
 * source block into a throwaway manifest in a sibling "-tmp45" directory, rewriting the block's
 * short handler id as a byte type that carries a cipher code and a compression flag. Blocks with
 * one fixed backup length, or with a handler id outside -1..6, are dropped during the copy. The
 * copied file then replaces the original by renaming, and an indicator file plus the stored
 * manifest version keep the work from running twice.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Layout42;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Level;

public class MigrationFrom4To5 {

  private static final Logger log = LoggerFactory.getLogger(MigrationFrom4To5.class.getName());

  private static final int MIGRATION_TO_VERSION = 5;

  /**
   * Backup length that marks a block to be dropped in step 2: a BackupBlock whose length equals
   * exactly this sum is counted as removed and is not copied.
   */
  private static final long BAD_BLOCK_BACKUP_LENGTH = 524296 + 64;

  /**
   * Every path through this method ends by storing the manager's properties. It returns early,
   * without opening the manifest, when an indicator file from an earlier successful run exists.
   */
  void migrate(ManifestManager mgr) {

    File migrationIndicator = new File(mgr.getMigration4To5IndicatorPath());
    // An existing indicator means the work was already done, so only the version is recorded; a
    // failing store is wrapped and rethrown.
    if (migrationIndicator.exists()) {
      try {
        log.warn("MIGRATE4>5: Migration INDICATOR EXISTS! Marking to version 5 and skipping!" + mgr);
        mgr.getProperties().setManifestVersion(MIGRATION_TO_VERSION).store();
        return;
      } catch (IOException e) {
        throw new DebugRuntimeException("MIGRATE4>5: Exception saving state when migration already occurred! " + e + ", " + mgr, e);
      }
    }

    log.info("MIGRATE4>5: Starting migration! " + mgr);
    Stopwatch st = new Stopwatch();

    File tmpDir = new File(mgr.getManifestPath()+"-tmp45");

    // Clears leftovers from an earlier interrupted run so the temporary manager starts from an
    // empty directory.
    FileUtility.deleteAll(tmpDir);

    Manifest manifest = null;
    synchronized (mgr) {
      ManifestManager tmpMgr = null;
      manifest = mgr.openManifest();
      if (manifest != null) {
        boolean success = true;
        boolean blocksRemovedInStep1 = false;
        boolean blocksRemovedInStep2 = false;
        try {
          synchronized (manifest) {

            // The version is checked again under both locks; returning here still runs the finally
            // below, which deletes the temp directory and closes the manifest.
            if (mgr.getProperties().getManifestVersion() >= 5) {
              log.info("MIGRATE4>5: Already migrated to version 5 - " + mgr);
              return;
            }

            // Step 1: reset and verify the whole BMF so blocks that no longer match
            // the data on disk are removed before the BMF is copied.
            IBlockManifest bmf = manifest.getBlockManifest();
            log.info("MIGRATE4>5-STEP1: Starting. " + bmf);
            bmf.reset();
            // verify returns the number of blocks it removed, so any positive count marks step 1
            // as having removed blocks.
            long numBlocksRemoved = bmf.verify(false, null);
            blocksRemovedInStep1 = numBlocksRemoved > 0;
            log.info("MIGRATE4>5-STEP1: DONE - blocksRemovedInStep1=" + blocksRemovedInStep1 + ", " + st + ". " + bmf);
            if (blocksRemovedInStep1) {
              // Zeroes the last maintenance timestamp and the start entry number whenever
              // verification removed blocks.
              mgr.getProperties().setLastMaintenanceTimestamp(0).setStartEntryNum(0).store();
            }

            // Step 2: copy the verified BMF into a temporary manifest, minus the bad blocks,
            // then swap the copy in place of the original.
            IBlockManifest oldBMF = manifest.getBlockManifest();
            File oldBMFFile = oldBMF.getPath();
            // A missing or zero-length file skips the copy but leaves success true, so the
            // indicator is still written and the version still bumped.
            if (oldBMFFile.exists() && oldBMFFile.length() > 0) {
              File saveBMF = new File(mgr.getBlockManifestPath() + ".save45");

              long dummyId = System.currentTimeMillis();
              // The current time serves as both ids of the temporary configuration; the manager
              // class, backup-target flag and data file size are taken from the original
              // configuration.
              tmpMgr = ManifestManager.getInstance(new ManifestConfiguration(mgr.getConfig().getManifestManagerClass(), tmpDir.getAbsolutePath(), dummyId, dummyId, mgr.isBackupTarget(), false, mgr.getConfig().getBlockArchiveDataFileSize()));

              Manifest tmpManifest = tmpMgr.openManifest();
              if (tmpManifest != null) {
                File tmpBMFFile = new File(tmpMgr.getBlockManifestPath());
                IBlockManifest tmpBMF = tmpManifest.getBlockManifest();
                blocksRemovedInStep2 = migrate4To5_step2(oldBMF, tmpBMF, mgr.isBackupTarget());
                // Both managers are closed and their files released before the renames below move
                // the BMF files out from under them.
                tmpMgr.closeManifest(tmpManifest);
                tmpMgr.closeFiles();
                tmpMgr.release();
                mgr.closeManifest(manifest);
                // Nulling the reference means the finally block's closeManifest receives null
                // instead of closing this manifest a second time.
                manifest = null; //already closed
                mgr.closeFiles(); // now that it's closed, close the files. this also closes out oldBMF.
                // The swap moves the original to ".save45", then moves the copy onto the original
                // name, and deletes the saved file only when both renames succeed. If the second
                // rename fails, whatever sits at the original name is deleted and the saved file
                // is moved back.
                if (oldBMFFile.renameTo(saveBMF)) {
                  boolean rename = tmpBMFFile.renameTo(oldBMFFile);
                  if (rename) {
                    saveBMF.delete(); // no longer need this
                    success = true;
                  } else {
                    log.warn("MIGRATE4>5: FAILED to rename BMF while migrating, reverting - rename=" + rename + ", mgr=" + mgr);
                    success = false;
                    oldBMFFile.delete();
                    if (!saveBMF.renameTo(oldBMFFile)) {
                      log.warn("MIGRATE4>5: **** FAILED **** to rename saved back to original!!! - mgr=" + mgr);
                    }
                  }
                } else {
                  log.warn("MIGRATE4>5: **** FAILED **** to rename orig to saved!!! - mgr=" + mgr);
                  success = false;
                }

                log.info("MIGRATE4>5: Done with BMF migration! success=" + success + ", time(ms)=" + st.stop() + ", blocksRemovedInStep2=" + blocksRemovedInStep2 + ", " + mgr);
              } else {
                log.warn("MIGRATE4>5: Failed to open the temp Manifest FAILED...skipping - mgr=" + mgr);
                success = false;
              }
            } else {
              log.debug("MIGRATE4>5: No BMF or empty so nothing to do...skipping - mgr=" + mgr);
            }

            // A failure to create the indicator is only logged and the version is stored
            // regardless, so a later run still returns early at the version check.
            if (success) {
              try {
                log.info("MIGRATE4>5: Creating migration success indicator file. " + mgr);
                migrationIndicator.createNewFile();
              } catch (Throwable e) {
                DebugException d = new DebugException("MIGRATE4>5: Exception creating indicator file! " + e, e);
                log.warn(d.getMessage(), d);
              }
              mgr.getProperties().setManifestVersion(MIGRATION_TO_VERSION).store();
              if (blocksRemovedInStep2) { // this is redundent if blocksRemovedInStep1 already reset, but fine to just always do it
                mgr.getProperties().setLastMaintenanceTimestamp(0).setStartEntryNum(0).store();
              }
            }
          }
        } catch (Throwable e) {
          // Any failure, including a confirm mismatch thrown from step 2, surfaces as an unchecked
          // exception after the finally cleanup has run.
          throw new DebugRuntimeException("MIGRATE4>5: Exception while migrating, " + e + ", " + mgr, e);
        } finally {
          if (tmpMgr != null) {
            tmpMgr.release();
          }
          FileUtility.deleteAll(tmpDir);
          mgr.closeManifest(manifest);
        }

        // This runs only after finally has closed the manifest, so the manifest is reopened. For
        // backup targets where either step dropped blocks, the block manifest is cleared; a
        // failure here is logged, not thrown.
        if (success && mgr.isBackupTarget() && (blocksRemovedInStep1 || blocksRemovedInStep2)) {
          manifest = mgr.openManifest();
          if (manifest != null) {
            try {
              log.warn("MIGRATE4>5: Clearing BMF cache becauses blocks were removed! " + mgr);
              manifest.getBlockManifest().clear();
            } catch (Throwable e) {
              DebugException d = new DebugException("MIGRATE4>5: Exception clearing BMF! " + e + ", " + mgr, e);
              log.warn(d.getMessage(), d);
            } finally {
              mgr.closeManifest(manifest);
            }
          } // else, nothing to do
        }

      } else {
        log.info("MIGRATE4>5: Failed to open the Manifest...skipping - mgr=" + mgr);
      }
    }

  }

  /**
   *
   * @param bmf the BMF to read from
   * @param copy the BMF to write to
   * @param isBackupTarget whether this is a backup target
   * @return true if blocks were removed
   */
  public static final boolean migrate4To5_step2(IBlockManifest bmf, IBlockManifest copy, boolean isBackupTarget) throws Exception {
    // Walks record numbers 0 to getNumRecords()-1 and copies the survivors into copy. Only
    // SourceBlock records are ever added; any other record is neither copied nor counted unless it
    // failed the backup-length check. Returns true when at least one block was dropped, e.g. a
    // single bad-length block among 500000 records gives true.
    log.info("MIGRATE4>5-STEP2: Starting. " + bmf);
    Stopwatch st = new Stopwatch();
    long numBlocksRemoved = 0;
    long numRecords = bmf.getNumRecords();
    for (long recordNum = 0; recordNum < numRecords; recordNum++) {
      // Logs progress at records 0, 100000, 200000 and so on.
      if ((recordNum % 100000) == 0) {
        log.info("MIGRATE4>5-STEP2 ... "+recordNum+"/"+numRecords+"; "+bmf.getPath());
      }
      BlockRecord block = bmf.getBlockRecordForRecordNum(recordNum);
      if (!block.isRemoved()) {
        if (block instanceof BackupBlock) {
          BackupBlock bb = (BackupBlock) block;
          if (bb.getBackupLength() == BAD_BLOCK_BACKUP_LENGTH) {
            log.warn("MIGRATE4>5-STEP2: Skipping BAD COMPRESSION block! " + block + "; " + bmf.getPath());
            numBlocksRemoved++;
            continue;
          }
        }

        if (block instanceof SourceBlock) {
          SourceBlock sourceBlock = (SourceBlock)block;
          short handlerId = (short) sourceBlock.getType();
          // Ids outside -1..6 have no mapping in convertHandlerId and would make confirm throw, so
          // they are dropped here instead.
          if (handlerId < -1 || handlerId > 6) {
            log.warn("MIGRATE4>5-STEP2: Skipping INVALID handlerId block! " + block + "; " + bmf.getPath());
            numBlocksRemoved++;
            continue;
          }

          // Change the handler ID to the new byte type
          byte type = convertHandlerId(handlerId);
          // The record object itself is changed before it is added to the copy.
          sourceBlock.setType(type);
          copy.addExistingBlockRecord(sourceBlock);
        }

      }
    }
    st.stop();
    log.info("MIGRATE4>5-STEP2: DONE - numBlocksRemoved=" + numBlocksRemoved + ", " + st + ". " + bmf);
    return numBlocksRemoved > 0;
  }

  /**
   * Ids 4 and up get BLOWFISH_448 and lower ids get BLOWFISH_128, and flag 16 is set for every id
   * except 1, 2 and 5. For example, 3 gives a BLOWFISH_128 type with flag 16 set, and 5 gives
   * BLOWFISH_448 with no flag. Throws if the result fails confirm.
   */
  private static final byte convertHandlerId(short handlerId) throws Exception {

    // Handler id -1 is kept as is
    if (handlerId == -1) {
      // The value is returned without a cipher code or flag, and confirm is never applied to it.
      return (byte) handlerId;
    }

    byte type = 0;

    // Set the cipher code and compression flag
    if (handlerId >= 4) {
      type = BlockType.setCipherCode(type, BackupCiphers.CipherCode.BLOWFISH_448);
    } else {
      type = BlockType.setCipherCode(type, BackupCiphers.CipherCode.BLOWFISH_128);
    }

    if (handlerId != 1
     && handlerId != 2
     && handlerId != 5) {
      type = BlockType.setFlag(type, (short) 16);
    }

    confirm(handlerId, type); // confirm the conversion worked correctly

    return type;
  }

  /**
   * Checks each id's result: compression is reported for 0, 3, 4 and 6 and not for 1, 2 and 5,
   * encryption is enabled for all, and the cipher code matches the choice in convertHandlerId. Any
   * mismatch throws. Because flag 16 is the only flag convertHandlerId sets, BlockType's
   * compression check must read that flag for these checks to pass.
   */
  private static void confirm(short handlerId, byte type) throws Exception {
    switch (handlerId) {
      case 0:
        compressionOn(type);
        encryptionOn(type);
        encrypt128(type);
        break;
      case 1:
        compressionOff(type);
        encryptionOn(type);
        encrypt128(type);
        break;
      case 2:
        compressionOff(type);
        encryptionOn(type);
        encrypt128(type);
        break;
      case 3:
        compressionOn(type);
        encryptionOn(type);
        encrypt128(type);
        break;

      case 4:
        compressionOn(type);
        encryptionOn(type);
        encrypt448(type);
        break;
      case 5:
        compressionOff(type);
        encryptionOn(type);
        encrypt448(type);
        break;
      case 6:
        compressionOn(type);
        encryptionOn(type);
        encrypt448(type);
        break;

      // Unreachable from step 2, which rejects ids outside -1..6 and never passes -1 here.
      default:
        throw new Exception("INVALID HANDLER ID! - handlerId=" + handlerId);
    }
  }

  private static final void compressionOn(byte type) throws Exception {
    boolean compression = BlockType.isCompressSet(type);
    if (!compression) {
      throw new Exception("Compression should be set! type=" + type);
    }
  }

  private static final void compressionOff(byte type) throws Exception {
    boolean compression = BlockType.isCompressSet(type);
    if (compression) {
      throw new Exception("Compression should NOT be set! type=" + type);
    }
  }

  private static final void encryptionOn(byte type) throws Exception {
    boolean enc = BlockType.isEncryptionEnabled(type);
    if (!enc) {
      throw new Exception("Encryption should be specified! type=" + type);
    }
  }

  private static final void encrypt448(byte type) throws Exception {
    BackupCiphers.CipherCode encryptionCode = BlockType.getCipherCode(type);
    if (encryptionCode != BackupCiphers.CipherCode.BLOWFISH_448) {
      throw new Exception("Encryption 448 should be specified! type=" + type);
    }
  }

  private static final void encrypt128(byte type) throws Exception {
    BackupCiphers.CipherCode encryptionCode = BlockType.getCipherCode(type);
    if (encryptionCode != BackupCiphers.CipherCode.BLOWFISH_128) {
      throw new Exception("Encryption 128 should be specified! type=" + type);
    }
  }

  /**
   * Standalone check that runs confirm against fixed byte values for ids 0 to 6 and expects id 7
   * to throw. It then creates a manager at a local path with its version stored as 4 and
   * initializes it. args[0] is required and is parsed as the backup-target flag; every failure is
   * printed rather than rethrown.
   */
  public static void main(String[] args) {
    try {
      Layout42.configureConsoleOnly(Level.DEBUG);

      confirm((short) 0, (byte) 17);
      confirm((short) 1, (byte) 1);
      confirm((short) 2, (byte) 1);
      confirm((short) 3, (byte) 17);

      confirm((short) 4, (byte) 18);
      confirm((short) 5, (byte) 2);
      confirm((short) 6, (byte) 18);

      try {
        confirm((short) 7, (byte) (0));
      } catch (Exception e) {
        System.out.println("OK: " + e);
      }

      String manifestPath = "/Users/someuser/bad-bmf/migration4To5Test/";
      new File(manifestPath + ".properties").delete();
      long dummyId = System.currentTimeMillis();
      boolean isBackupTarget = Boolean.valueOf(args[0]);
      ManifestManager mm = ManifestManager.getInstance(new ManifestConfiguration(manifestPath, dummyId, dummyId, isBackupTarget, false, 4242538496L));
      mm.getProperties().setManifestVersion(4).store();
      mm.initialize();

    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

}
