/*
 * Declares what a backup set needs from the environment that owns it. It covers triggering
 * rescans, checks and wakeups, and pushing events and setting changes. It also gives access to
 * shared resources such as the cache path, the metadata handler, the root paths and client lookup
 * by guid. No behavior is defined here; what each call does depends on the implementing class.
 */
package com.renrilin.backup.path;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.event.IBackupEvent;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.io.ControlException;
import com.renrilin.io.filewatcher.IBackupPathsListener;
import com.renrilin.os.RootPaths;
import com.renrilin.os.metadata.IMetadataHandler;

import java.io.File;

public interface IBackupSetResource {

  /**
   * @return path of the cache directory
   */
  String getCachePath();

  /**
   * Separate from rescanDueToError, so the caller states whether the rescan follows a change or an
   * error.
   */
  void rescanDueToChange(BackupSet backupSet);

  void rescanDueToError(BackupSet backupSet);

  void check(BackupSet backupSet, boolean forceSelectingData) throws ControlException;

  void sendEvent(IBackupEvent event);

  void updateWatchPaths();

  IBackupPathsListener getBackupPathsListener();

  void setBackupPathsListener(IBackupPathsListener pathsListener);

  void addBackupFileToManualWatcher(File file) throws Exception;

  IMetadataHandler getMetadataHandler();

  ICipherPair getDefaultCipherPair128();

  RootPaths getRootPaths();

  void wakeupBackupScanner();

  void wakeupBackupSelector(WakeupCode wakeupCode);

  void updateBackupFrequency(BackupSet backupSet, long freq);

  BackupClient getBackupClient(long clientGuid);

  void updateBackupSets();

}
