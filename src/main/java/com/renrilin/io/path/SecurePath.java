/*
 * Holds one path string with a selected flag, with prefix-based containment tests and an ordering
 * used by SecurePathSet. A trailing "/" marks a directory.
 */
package com.renrilin.io.path;

import java.io.Serializable;

/**
 * The analog of Path from the legacy serialPathSet. It's immutable and threadsafe.
 */
public class SecurePath implements Serializable, Comparable<SecurePath> {

    private static final long serialVersionUID = -1669116084083850665L;

    private final String path;

    private boolean selected = true;

    public SecurePath(String path, boolean selected) {
        this.path = path;
        this.selected = selected;
    }

    public String getPath() {
        return path;
    }

    public boolean isDirectory() {
        return path.endsWith("/");
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isNested(SecurePath parent) {
        return isNested(parent.path, parent.isDirectory());
    }

    /**
     * True only when the parent is a directory and a strictly shorter prefix; "/a/" nests "/a/b"
     * but not "/a/".
     */
    boolean isNested(String parentPath, boolean directory) {
        return directory && path.length() > parentPath.length() && path.startsWith(parentPath);
    }

    public boolean contains(SecurePath child) {
        return contains(child.path);
    }

    /**
     * Plain prefix test that includes equality and ignores the directory flag: "/a/" contains
     * "/a/" and "/a/b".
     */
    boolean contains(String childPath) {
        return path.length() <= childPath.length() && childPath.startsWith(path);
    }

    /**
     * @return a String representing this SecurePath. Selected paths are prefixed with "+", unselected with "-"
     */
    @Override
    public String toString() {
        return (selected ? "+" : "-") + path;
    }

    /**
     * Paths sort by their string; for equal paths, selected precede unselected.
     */
    public int compareTo(SecurePath another) {
        int compare = path.compareTo(another.path);
        if (compare == 0) {
            // Paths order by string first; for the same string, selected comes before unselected,
            // so "+/a" sorts ahead of "-/a".
            compare = selected == another.selected ? 0 : selected ? -1 : 1;
        }
        return compare;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof SecurePath) {
            // Equality follows compareTo, so both the path and the flag must match. hashCode uses
            // only the path, so equal objects still share a hash.
            return compareTo((SecurePath) obj) == 0;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

}
