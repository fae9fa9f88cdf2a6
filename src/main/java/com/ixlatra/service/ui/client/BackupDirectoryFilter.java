package com.ixlatra.service.ui.client;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;

/**
 * Filters a list of directories. Does not return any regular files from a list. Only shows directories.
 * 
 */
public class BackupDirectoryFilter implements FileFilter, Serializable {
    private static final long serialVersionUID = -6459014212673729472L;

    /**
     * Regular files and unreadable directories are both rejected.
     */
    public boolean accept(File f) {
        return f.isDirectory() && f.canRead();
    }
}
