/*
 * Turns the backup controller's callbacks into history log entries, each keyed by NAME plus the
 * callback name and carrying names resolved through the controller's app. name and setName
 * translate remote computer ids and backup set ids into display names. They fall back to the id
 * itself, or to empty text when no id is given. Warnings mark corruption, lack of space and data
 * key trouble; the other callbacks log at info level.
 */
package com.ixlatra.service.backup;

import com.ixlatra.common.Computer;
import com.ixlatra.service.history.HistoryLogger;
import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.utils.Formatter;

import java.io.File;
import java.util.Collection;

/**
 * Writes the backup events of the controller into the history log that the desktop shows. Each
 * line is the text key NAME + "." + event with the computer or backup set name first.
 */
public class BackupHistoryMessages {

    /**
     * The simple class name, so keys read like "BackupHistoryMessages.backupStarted".
     */
    private static final String NAME = BackupHistoryMessages.class.getSimpleName();

    private final BackupController backup;

    public BackupHistoryMessages(BackupController backup) {
        this.backup = backup;
    }

    public void backupRequested(BackupEntity entity, Long backupSetId) {
        HistoryLogger.info(NAME + ".backupRequested", name(entity), setName(backupSetId));
    }

    public void scanStarted(Long backupSetId) {
        HistoryLogger.info(NAME + ".scanStarted", setName(backupSetId));
    }

    public void scanStopped(Long backupSetId, boolean completed, Object scanStats) {
        // The key depends on completed: true writes scanCompleted and false writes scanStopped.
        HistoryLogger.info(NAME + (completed ? ".scanCompleted" : ".scanStopped"), setName(backupSetId));
    }

    public void maintainArchive(BackupEntity entity, Object stats) {
        HistoryLogger.info(NAME + ".maintainArchive", name(entity));
    }

    public void corruptionDetected(BackupEntity entity, long timestamp, long numFilesRemoved, long numBadBlocks) {
        HistoryLogger.warning(NAME + ".corruptionDetected", name(entity), numFilesRemoved, numBadBlocks);
    }

    public void backupStarted(BackupEntity entity, long numFilesTodo, long numBytesTodo, Long backupSetId) {
        // The byte count is written through the file size formatter rather than as a raw number.
        HistoryLogger.info(NAME + ".backupStarted", name(entity), numFilesTodo, Formatter.getFileSizeString(numBytesTodo),
                setName(backupSetId));
    }

    /** retries are the files that failed and are tried again. */
    public void backupStopped(BackupEntity entity, Long backupSetId, boolean completed, BackupStopCode stopCode, Collection<File> retries) {
        // A null retry list counts as 0 retries.
        int numRetries = retries != null ? retries.size() : 0;
        if (completed) {
            HistoryLogger.info(NAME + ".backupCompleted", name(entity), setName(backupSetId), numRetries);
        } else {
            // The stop code is written as text, which is "null" when there is none.
            HistoryLogger.info(NAME + ".backupStopped", name(entity), setName(backupSetId), String.valueOf(stopCode), numRetries);
        }
    }

    public void restoreStarted(BackupEntity entity, RestoreJob job) {
        HistoryLogger.info(NAME + ".restoreStarted", name(entity));
    }

    public void restoreStopped(BackupEntity entity, Object restoreStats, RestoreJob job, long resumeTime) {
        HistoryLogger.info(NAME + ".restoreStopped", name(entity));
    }

    public void outOfSpace(BackupEntity entity, Object outOfSpaceStats) {
        HistoryLogger.warning(NAME + ".outOfSpace", name(entity));
    }

    public void backupNotReady(BackupEntity entity, BackupNotReadyCode notReadyCode) {
        HistoryLogger.info(NAME + ".backupNotReady", name(entity), String.valueOf(notReadyCode));
    }

    public void dataKeyChanged(BackupEntity entity, boolean match, String manifestPath) {
        // Only a key that no longer matches is logged; a match writes nothing.
        if (!match) {
            HistoryLogger.warning(NAME + ".dataKeyChanged", name(entity), manifestPath);
        }
    }

    public void dataKeyChecksumFailed(BackupEntity entity, String manifestPath) {
        HistoryLogger.warning(NAME + ".dataKeyChecksumFailed", name(entity), manifestPath);
    }

    public void updateBackupPaths(BackupSetConfig set) {
        // A null set writes nothing.
        if (set != null) {
            HistoryLogger.info(NAME + ".updateBackupPaths", set.name.getValue());
        }
    }

    /**
     * The name of the computer at the other end, else its guid.
     */
    private String name(BackupEntity entity) {
        // An absent entity gives empty text without a lookup.
        if (entity == null) {
            return "";
        }
        Computer c = backup.getApp().getComputer(entity.getRemoteId());
        // Falls back to the remote id, so an unknown computer with id 42 is written as "42".
        return (c != null && c.getName() != null) ? c.getName() : String.valueOf(entity.getRemoteId());
    }

    private String setName(Long backupSetId) {
        if (backupSetId == null) {
            return "";
        }
        // Looks the set up by id in the current service config; an unknown id 7, or a set without
        // a name, is written as "7".
        BackupSetConfig set = backup.getApp().getConfig().serviceBackup.backup.backupSets.get(backupSetId);
        return (set != null && set.name.getValue() != null) ? set.name.getValue() : String.valueOf(backupSetId);
    }
}
