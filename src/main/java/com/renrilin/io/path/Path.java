/*
 * Holds one entry of a path selection: a compare path in which directories always end with "/",
 * plus a selected flag, a watch type and an undetermined flag. getSafePath strips that trailing
 * slash again for names, parent lookup and FileId hashing. contains decides whether another
 * compare path falls under this entry. Ordering and equality ignore case and break ties on the
 * selected flag, and hashCode folds case the same way so that equal paths hash alike.
 */
package com.renrilin.io.path;

import com.renrilin.io.FileUtility;

import java.io.File;
import java.io.Serializable;

public class Path implements Serializable, Comparable<Path> {
    private static final long serialVersionUID = -6684947321471190618L;

    private final String path;
    private static final String TYPE_WATCH = "w";
    private static final String TYPE_NOWATCH = "n";

    private String type = TYPE_WATCH;
    private final Boolean directory;
    private boolean selected = true;
    private boolean undetermined;

    public Path(File file) {
        this(file.getPath(), FileUtility.isDirectory(file));
    }

    public Path(String safePath, boolean directory) {
        // The directory flag is read from the normalized path rather than the argument, so a path
        // that already ends in "/" counts as a directory; e.g. ("/home/a", true) stores
        // "/home/a/".
        path = getComparePath(FileUtility.fixSeparators(safePath), directory);
        this.directory = path.endsWith("/");
    }

    /**
     * Returns the compare path. This path will always differentiate between directories and files. If this comparePath is a directory the
     * comparePath will have a "/" at the end. Pass this method a file path and boolean as to whether this is a directory or not to get the
     * corresponding compare path.
     */
    public static String getComparePath(String path, boolean directory) {
        if (directory && !path.endsWith("/")) {
            return path + "/";
        }
        return path;
    }

    public String getComparePath() {
        return path;
    }

    public String getSafePath() {
        return getSafePath(path);
    }

    public boolean isDirectory() {
        return (directory != null ? directory.booleanValue() : path.endsWith("/"));
    }

    public String getName() {
        if (FileUtility.isWindowsRoot(path)) {
            return path;
        }

        // Works on the safe path so a directory's trailing slash does not yield an empty name:
        // "/home/a/" gives "a", and a path with no slash is returned whole.
        String safePath = getSafePath();
        int lastSlash = safePath.lastIndexOf('/');

        if (lastSlash > -1) {
            return safePath.substring(lastSlash + 1);
        }
        return safePath;
    }

    public static String getParentPath(final String path) {
        String parent = null;
        final int len = path.length();

        // Paths of length one, such as "/", and Windows roots have no parent and give null;
        // otherwise the parent keeps its trailing slash, e.g. "/home/a/" gives "/home/".
        if (len > 1) {
            String safePath = getSafePath(path);
            int lastSlash = safePath.lastIndexOf('/');

            if (lastSlash > -1) {
                if (!FileUtility.isWindowsRoot(safePath)) {
                    parent = safePath.substring(0, lastSlash + 1);
                }
            }
        }

        return parent;
    }

    public static String getSafePath(final String comparePath) {
        String safePath;
        final int len = comparePath.length();

        // "/" and Windows roots stay unchanged because their slash is part of the root itself; any
        // other trailing "/" is removed, e.g. "/home/a/" becomes "/home/a".
        if (len > 1 && !FileUtility.isWindowsRoot(comparePath)) {
            if (comparePath.endsWith("/")) {
                safePath = comparePath.substring(0, len - 1);
            } else {
                safePath = comparePath;
            }
        } else {
            safePath = comparePath;
        }

        return safePath;
    }

    public String getParentPath() {
        return getParentPath(path);
    }

    public FileId getFileId() {
        String safePath = getSafePath();
        return FileId.getFileId(safePath);
    }

    public String getType() {
        return type;
    }

    public boolean isSelected() {
        return selected;
    }

    public Path setSelected(boolean include) {
        this.selected = include;
        // Deselecting also switches the type to no-watch; selecting again leaves the type as it
        // was.
        if (!this.selected) {
            setWatch(false);
        }
        return this;
    }

    public Path setType(String type) {
        // Values other than the two known type codes are ignored, and the current type stays.
        if (TYPE_WATCH.equals(type) || TYPE_NOWATCH.equals(type)) {
            this.type = type;
        }
        return this;
    }

    public boolean isWatch() {
        return TYPE_WATCH.equals(this.type);
    }

    public Path setWatch(boolean watch) {
        this.type = (watch ? TYPE_WATCH : TYPE_NOWATCH);
        return this;
    }

    public boolean isUndetermined() {
        return undetermined;
    }

    public Path setUndetermined(boolean undetermined) {
        this.undetermined = undetermined;
        return this;
    }

    public boolean contains(Path child) {
        return contains(child.path);
    }

    boolean contains(String childPath) {
        if (path.length() <= childPath.length()) {
            // A child under /Volumes/ is only contained by an entry that is also under /Volumes/,
            // so "/" does not claim mounted volumes.
            if (childPath.startsWith("/Volumes/") && !path.startsWith("/Volumes/")) {
                return false;
            }

            boolean startsWith = childPath.startsWith(path);
            if (startsWith) {
                // A directory entry contains every path that starts with it, because its trailing
                // slash stops "/home/" from matching "/homework"; a file entry needs one of the
                // cases below.
                if (!directory) {
                    if (path.length() == childPath.length()) {
                        return true;
                    }

                    // Mac specific code to handle resource forks
                    if (childPath.indexOf("/..namedfork/rsrc") == path.length()) {
                        return true;
                    }
                    // Reached only when the child is longer than this path, so the index is in
                    // range; e.g. "C:/a.txt" contains "C:/a.txt:s".
                    if (childPath.charAt(path.length()) == ':') {//windows alternate data stream
                        return true;
                    }

                    // An undetermined file entry may really be a directory, so children after a
                    // "/" are also accepted: "/a/b" contains "/a/b/c".
                    if (undetermined) {
                        startsWith = childPath.startsWith(path + "/");
                        if (startsWith) {
                            return true;
                        }
                    }
                } else {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public int compareTo(Path another) {
        int compare = path.compareToIgnoreCase(another.path);
        if (compare == 0) {
            // The same path in a different case compares equal, and a selected entry sorts before
            // a deselected one.
            compare = selected == another.selected ? 0 : (selected ? -1 : 1);
        }
        return compare;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Path)) {
            return false;
        }
        return compareTo((Path) obj) == 0;
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (int i = 0; i < path.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(path.charAt(i)));
        }
        return h;
    }

    public String getChecksumString() {
        // Sign, compare path, type and undetermined marker all feed PathSet.getChecksum, e.g.
        // "+/home/a/;w", so any flag change alters the set's checksum.
        return "" + (selected ? "+" : "-") + path + ";" + type + (undetermined ? ", und" : "");
    }

    @Override
    public String toString() {
        return (selected ? "+" : "-") + path + ";" + type + (undetermined ? ", und" : "");
    }
}
