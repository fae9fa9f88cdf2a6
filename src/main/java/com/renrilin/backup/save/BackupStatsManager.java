package com.renrilin.backup.save;

/**
 * Keeps the todo counts of a backup client's stats (per backup set) in step with its file todo
 * sets.
 */
public class BackupStatsManager {

    private final BackupClientStats stats;

    public BackupStatsManager(BackupClientStats stats) {
        this.stats = stats;
    }

    /** Counts what an opened (or copied) todo set holds. */
    public void setFileTodoSetInfo(Long backupSetId, FileTodoSet fileTodoSet) {
        FileTodoStats fts = stats.getFileTodoStats(backupSetId);
        fts.setNumRemainingFilesToBackup(fileTodoSet.getNumTodos());
        fts.setNumRemainingSourceBytes(fileTodoSet.getNumSourceBytes());
    }

    public void addFileTodoIndex(Long backupSetId, FileTodoIndex index) {
        FileTodoStats fts = stats.getFileTodoStats(backupSetId);
        fts.adjustNumRemainingFilesToBackup(1);
        fts.adjustNumRemainingSourceBytes(index.getSourceLength());
    }

    public void removeFileTodoIndex(Long backupSetId, FileTodoIndex index) {
        FileTodoStats fts = stats.getFileTodoStats(backupSetId);
        fts.adjustNumRemainingFilesToBackup(-1);
        fts.adjustNumRemainingSourceBytes(-index.getSourceLength());
    }

    /** A file that was backed up leaves the todo counts. */
    public void removeInProgressFileTodo(Long backupSetId, FileTodo fileTodo) {
        removeFileTodoIndex(backupSetId, fileTodo.getFileTodoIndex());
        FileTodoStats fts = stats.getFileTodoStats(backupSetId);
        if (fts.getSendingFileTodo() == fileTodo) {
            fts.clearTodos();
        }
    }

    public void resetFileTodoStats(Long backupSetId) {
        stats.getFileTodoStats(backupSetId).resetFileTodoStats();
    }

    public void deleteFileTodoStats(Long backupSetId) {
        stats.removeFileTodoStats(backupSetId);
    }
}
