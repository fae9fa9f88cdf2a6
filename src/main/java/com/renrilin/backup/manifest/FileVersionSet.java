/*
 * Holds sorted FileVersion records as a flattened array of byte arrays, as a decoded TreeSet, or
 * as both. The private rebuild decodes the flattened form on first access. Every mutation clears
 * that cache, and toBytes flattens again only when the cache is empty. Public methods synchronize
 * on the set.
 */
package com.renrilin.backup.manifest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

public class FileVersionSet {

    private Object[] flattened;
    private TreeSet<FileVersion> fileVersions;

    public FileVersionSet() {

    }

    public FileVersionSet(Object[] flattened) {
        this.flattened = flattened;
    }

    public synchronized void add(FileVersion fileVersion) {
        rebuild();
        fileVersions.add(fileVersion);
        // The cached byte form no longer matches the set, so it is dropped and rebuilt by the next
        // toBytes.
        flattened = null;
    }

    public synchronized void add(FileVersionSet fileVersionSet) {
        addAll(fileVersionSet.getFileVersions());
    }

    public synchronized void addAll(Collection<FileVersion> fileVersions) {
        rebuild();
        this.fileVersions.addAll(fileVersions);
        flattened = null;
    }

    public synchronized List<FileVersion> getFileVersions() {
        rebuild();
        return new ArrayList<FileVersion>(fileVersions);
    }

    public synchronized int size() {
        rebuild();
        return fileVersions.size();
    }

    public synchronized Object[] toBytes() {
        if (flattened == null) {
            // If neither form exists yet, FileVersion.toBytes(null) gives an empty array.
            flattened = FileVersion.toBytes(fileVersions);
        }
        return flattened;
    }

    private synchronized void rebuild() {
        if (fileVersions == null) {
            if (flattened != null) {
                fileVersions = FileVersion.fromBytes(flattened);
            } else {
                fileVersions = new TreeSet<FileVersion>();
            }
        }
    }
    
}
