/*
 * Orders sibling restore tree nodes by the chosen column and direction. Search nodes always come
 * first and refine-search nodes always come last, because they return before the direction is
 * applied. Directories come before files, then the chosen column decides. Ties, and the name
 * column, fall back to newest-first for version nodes and to case-insensitive path order for the
 * rest. Only the sign of the long difference is used, multiplied by the direction.
 */
package com.ixlatra.desktop.task.restore;

import com.renrilin.swt.tree.ITreeSorter;

public class RestoreTreeSorter implements ITreeSorter<RestoreTreeNode> {

    public enum Column {
        NAME,
        SIZE,
        LAST_BACKED_UP;
    }

    private boolean ascending = true;
    private Column column = Column.NAME;

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    public void setColumn(@SuppressWarnings("rawtypes") Enum column) {
        // Any enum is mapped by its name, so its constant must have a matching name in Column or
        // valueOf throws IllegalArgumentException.
        this.column = Column.valueOf(column.name());
    }

    @Override
    public int compare(RestoreTreeNode n1, RestoreTreeNode n2) {
        long result = 0;
        // 'Search' nodes rank ahead of all other nodes
        if (n1.isSearchNode()) {
            return n2.isSearchNode() ? 0 : -1;
        } else if (n2.isSearchNode()) {
            return 1;
        } else if (n1.isRefineSearchNode()) {
            return n2.isRefineSearchNode() ? 0 : Integer.MAX_VALUE;
        } else if (n2.isRefineSearchNode()) {
            return Integer.MIN_VALUE;
        } else {
            // Unlike search nodes, this result is flipped by the direction, so a descending sort
            // puts files first.
            if (n1.isDirectory() && !n2.isDirectory()) {
                result = -1;
            } else if (!n1.isDirectory() && n2.isDirectory()) {
                result = 1;
            } else {
                final long t1 = n1.getSortTimestamp();
                final long t2 = n2.getSortTimestamp();
                // Equal timestamps or sizes fall through to the name or version-timestamp order.
                if (column.equals(Column.LAST_BACKED_UP) && t1 != t2) {
                    result = t1 - t2;
                } else if (column.equals(Column.SIZE) && n1.getSize() != n2.getSize()) {
                    result = n1.getSize() - n2.getSize();
                } else {
                    // Only n1 is checked for a version, and that choice decides the rule for the
                    // pair.
                    final boolean version = n1.getVersion() != null;
                    if (version) {
                        // order descending by timestamp
                        result = n2.getSortTimestamp() - n1.getSortTimestamp();
                    } else {
                        result = n1.getSortName().toLowerCase().compareTo(n2.getSortName().toLowerCase());
                    }
                }
            }
        }
        // Equal keys map to 0.
        final int direction = ascending ? 1 : -1;
        // Reduced to its sign, so a large long difference never overflows an int. For example, t1
        // - t2 = 5,000,000,000 returns 1 when ascending and -1 when descending.
        if (result == 0) {
            return 0;
        }
        return result < 0 ? (-1 * direction) : (1 * direction);
    }

}
