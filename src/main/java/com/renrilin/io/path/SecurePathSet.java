/*
 * Keeps SecurePath entries in a TreeSet sorted in reverse of their natural order and answers
 * whether a path is selected or lies above selected entries. The reverse order puts longer paths
 * ahead of their prefixes, so a forward scan reaches the most specific matching entry first. All
 * access locks on the paths set. The list of top-level selected paths is built once on first use
 * and cached. readObject and main load a compressed serialized instance from a file and print it.
 */
package com.renrilin.io.path;

import com.renrilin.io.CompressUtility;
import com.renrilin.io.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * The analog of PathSet from the legacy serialPathSet. It's not threadsafe for writes, and shouldn't be
 * written once it's been read.
 */
public class SecurePathSet implements Serializable {

    private static final long serialVersionUID = -8317300220275558003L;

    /**
     * TreeSet serializes its comparator along with its elements, which is why
     * ReversePathComparator is Serializable.
     */
    private final TreeSet<SecurePath> paths = new TreeSet<SecurePath>(new ReversePathComparator());

    /**
     * The top-level paths are lazy loaded.
     */
    private transient List<SecurePath> topLevelPaths;

    /**
     * Adding does not reset the cached top-level list, so all paths need to be added before the
     * first top-level query.
     */
    public void addSecurePath(SecurePath path) {
        synchronized (paths) {
            paths.add(path);
        }
    }

    /**
     * True when the path is selected itself, or is a directory that contains a top-level selected
     * entry.
     */
    public boolean isSelectedOrParent(String comparePath, boolean directory) {
        synchronized (paths) {
            return isSelected(comparePath, directory) || isParentOfPathSet(comparePath, directory);
        }
    }

    /**
     * For directories that aren't selected themselves, checks whether any selected children exist.
     */
    public boolean isSelected(String comparePath, boolean directory) {
        synchronized (paths) {
            boolean selected = false;
            // The first prefix match in reverse order is the longest one. With "+/a/" and
            // "-/a/b/", the query "/a/b/c" hits "-/a/b/" and is unselected. For the same string,
            // the unselected entry is met first, so an exclude wins.
            for (SecurePath path : paths) {
                if (path.contains(comparePath)) {
                    selected = path.isSelected();
                    break;
                }
            }
            // An unselected or unmatched directory still counts as selected when a selected entry
            // lies beneath it; the probe's flag is irrelevant because only its path is used as a
            // prefix.
            if (!selected && directory) {
                selected = hasSelectedChildren(new SecurePath(comparePath, false));
            }
            return selected;
        }
    }

    /**
     * Runs under the caller's lock on paths and scans every entry.
     */
    private boolean hasSelectedChildren(SecurePath parent) {
        for (SecurePath path : paths) {
            if (path.isSelected() && parent.contains(path)) {
                return true;
            }
        }
        return false;
    }

    public boolean isParentOfPathSet(String comparePath, boolean directory) {
        // A non-directory is never a parent, and that answer is returned without taking the lock.
        if (directory) {
            SecurePath parent = new SecurePath(comparePath, true);
            synchronized (paths) {
                loadTopLevelPaths();
                for (SecurePath topLevelPath : topLevelPaths) {
                    if (parent.contains(topLevelPath)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public List<SecurePath> getAllPaths() {
        synchronized (paths) {
            // Reversing the copy restores the natural order, parents before children.
            ArrayList<SecurePath> copy = new ArrayList<SecurePath>(paths);
            Collections.reverse(copy);
            return copy;
        }
    }

    public Collection<SecurePath> getTopLevelPaths() {
        synchronized (paths) {
            loadTopLevelPaths();
            return new ArrayList<SecurePath>(topLevelPaths);
        }
    }

    /**
     * With "+/a/", "+/a/b/", "-/a/c/" and "+/d/", the natural order keeps "/a/", drops "/a/b/" as
     * contained, drops the exclude "/a/c/" and keeps "/d/".
     */
    private void loadTopLevelPaths() {
        synchronized (paths) {
            if (topLevelPaths == null) {
                topLevelPaths = new ArrayList<SecurePath>(paths);
                Collections.reverse(topLevelPaths);
                SecurePath previous = null;
                // we just iterate the existing collection, going from parent to child, and remove all non-toplevel
                for (Iterator<SecurePath> iter = topLevelPaths.iterator(); iter.hasNext();) {
                    SecurePath path = iter.next();
                    if (path.isSelected()) {
                        // previous is the last kept path, and it is compared only against the
                        // entries that follow it in sorted order.
                        if (previous != null && previous.contains(path)) {
                            iter.remove();
                        } else {
                            previous = path;
                        }
                    } else {
                        // ignore all excluded paths
                        iter.remove();
                    }
                }
            }
        }
    }

    /**
     * Natural order of SecurePath
     */
    private static class SecurePathComparator implements Comparator<SecurePath>, Serializable {
        private static final long serialVersionUID = -4735236886541828535L;

        public int compare(SecurePath p1, SecurePath p2) {
            return p1.compareTo(p2);
        }
    }

    /**
     * Reverse of the natural order, so children sort ahead of their parents
     */
    private static class ReversePathComparator implements Comparator<SecurePath>, Serializable {
        private static final long serialVersionUID = -1455882158023623346L;

        public int compare(SecurePath p1, SecurePath p2) {
            // The arguments are swapped so the TreeSet iterates in descending natural order.
            return p2.compareTo(p1);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SecurePathSet[");
        sb.append("paths = ").append(paths);
        sb.append("]");
        return sb.toString();
    }

    public static void main(String args[]) {
        // Loads a set from a fixed file path and prints it; if loading fails, it prints "s: null".
        File file = new File("/backups/manifest/319745227537396381/cpbp");
        SecurePathSet s = (SecurePathSet) readObject(file);
        System.out.println("s: " + s);
    }

    /**
     * Returns the object rebuilt by CompressUtility.uncompressObject from the file's bytes, or
     * null when the file is empty or any step throws.
     */
    private static Object readObject(File file) {
        Object object = null;
        FileInputStream in = null;
        try {
            // A missing file reports length 0, so it returns null without opening a stream.
            if (file.length() > 0) {
                in = new FileInputStream(file);
                byte[] bytes = new byte[(int) file.length()];
                in.read(bytes);
                object = CompressUtility.uncompressObject(bytes);
            }
        } catch (Exception e) {
            // Failures are printed rather than rethrown, and null is returned.
            e.printStackTrace();
        } finally {
            // The stream is closed in finally whether or not reading succeeded.
            IOUtil.close(in);
        }
        return object;
    }

}
