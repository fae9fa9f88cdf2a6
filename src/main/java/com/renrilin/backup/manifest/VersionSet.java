/*
 * Keeps one file's versions in a TreeSet, so they stay sorted by Version's natural ordering and
 * versions that compare equal are kept once. It is filled by add and addAll or rebuilt from a
 * flattened array, and read back as a new list or flattened again by toBytes, each under the
 * instance lock.
 */
package com.renrilin.backup.manifest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

/**
 * The versions of one file, in time order, as the version queries return them. Sent flattened
 * (Version.toBytes).
 */
public class VersionSet {

    private final TreeSet<Version> versions = new TreeSet<Version>();

    public VersionSet() {
    }

    public VersionSet(Object[] flattened) {
        Version.fromBytesToTarget(flattened, versions);
    }

    public synchronized void add(Version version) {
        versions.add(version);
    }

    public synchronized void addAll(Collection<Version> all) {
        versions.addAll(all);
    }

    public synchronized List<Version> getVersions() {
        return new ArrayList<Version>(versions);
    }

    public synchronized Object[] toBytes() {
        return Version.toBytes(versions);
    }

    @Override
    public synchronized String toString() {
        return "VersionSet[" + versions + "]";
    }
}
