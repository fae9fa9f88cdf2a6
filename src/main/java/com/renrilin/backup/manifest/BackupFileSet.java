/*
 * Keeps backup files either as serialized byte arrays or as a sorted TreeSet, converting lazily
 * between them. Reads and additions first rebuild the set, and additions then drop the cached
 * array so toBytes serializes again.
 */
package com.renrilin.backup.manifest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

public class BackupFileSet {
    private Object[] flattened;
    private TreeSet<BackupFile> backupFiles;
    
    public BackupFileSet() {
    
    }
    
    public BackupFileSet(Object[] flattened) {
        this.flattened = flattened;
    }
    
    /**
     * The TreeSet orders by compareTo, so a file matching an existing one in directory flag, path
     * and file id is not added twice.
     */
    public synchronized void add(BackupFile backupFile) {
        rebuild();
        backupFiles.add(backupFile);
        flattened = null;
    }
    
    public synchronized void addAll(Collection<BackupFile> backupFiles) {
        rebuild();
        this.backupFiles.addAll(backupFiles);
        flattened = null;
    }
    
    public synchronized List<BackupFile> getBackupFiles() {
        rebuild();
        return new ArrayList<>(backupFiles);
    }

    public synchronized Object[] toBytes() {
        // With neither form present, BackupFile.toBytes receives null and yields an empty array.
        if (flattened == null)
            flattened = BackupFile.toBytes(backupFiles);
        return flattened;
    }

    private synchronized void rebuild() {
        // Runs once; afterwards the TreeSet is the source of truth.
        if (backupFiles == null) {
            backupFiles = new TreeSet<>();
            if (flattened != null)
                BackupFile.fromBytesToTarget(flattened, backupFiles);
        }
    }
}
