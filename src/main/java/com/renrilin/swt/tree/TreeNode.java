/*
 * Model node for a lazily loaded tree. Each node keeps a fixed parent and a child list that stays
 * null until the first non-empty batch arrives. It also holds a loaded flag set by the viewer and
 * an expanded flag mirrored from the widget. Filtering moves children between the visible list and
 * a hidden set, so they can return when the filter changes. Sorting reorders the visible list in
 * place. Nodes compare and test equal by name only.
 */
package com.renrilin.swt.tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class TreeNode<T extends TreeNode> implements Comparable<T> {

    private final T parent;
    private List<T> children = null;
    private Set<T> filteredChildren = null;
    private boolean childrenLoaded = false;
    private boolean expanded = false;

    public abstract String getName();

    public abstract boolean isChildren();

    public abstract boolean isLoadingNode();

    public boolean isEnabled() {
        return !isLoadingNode();
    }

    public String getFullName() {
        return getFullName(this);
    }

    /**
     * Joins names with " > " from the parentless top node down; for example, top "A" with child
     * "B" gives "A > B", and a loading child of "B" gives "A > B > Loading...".
     */
    public static String getFullName(TreeNode child) {
        if (child.getParent() == null) {
            return child.getName();
        }
        String parent = getFullName(child.getParent());
        if (child.isLoadingNode()) {
            return parent + " > Loading...";
        }
        return parent + " > " + child.getName();
    }

    public TreeNode(final T parent) {
        this.parent = parent;
    }

    public T getParent() {
        return this.parent;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean equals(final Object obj) {
        if (obj instanceof TreeNode) {
            TreeNode n = (TreeNode) obj;
            // Any two nodes with equal names are equal, even under different parents; this affects
            // lookups in the hidden-children set.
            return this.getName().equals(n.getName());
        }
        return super.equals(obj);
    }

    public List<T> getChildren() {
        // Before any children are added, this returns a new empty list on each call, so adding to
        // it does not change the node.
        return (this.children != null) ? this.children : new ArrayList<T>();
    }

    public void setChildrenLoaded(boolean childrenLoaded) {
        this.childrenLoaded = childrenLoaded;
    }

    public boolean isChildrenLoaded() {
        return this.childrenLoaded;
    }

    public void addChildren(final List<T> children, final Integer totalSize) {
        // An empty batch is ignored, so the list can stay null and filter and sort then return
        // early. totalSize only sets the capacity of the first list.
        if (children.isEmpty()) {
            return;
        }
        if (this.children == null) {
            this.children = (totalSize != null) ? new ArrayList<T>(totalSize) : new ArrayList<T>(children.size());
        }
        this.children.addAll(children);
    }

    @Deprecated
    public void addChildren(final List<T> children) {
        addChildren(children, children.size());
    }

    @Deprecated
    public void addChild(final T child) {
        addChildren(Arrays.asList(child), 1);
    }

    public int compareTo(T o) {
        return this.getName().compareTo(o.getName());
    }

    /**
     * The first pass brings back hidden children that now pass, appending them to the end of the
     * visible list, so order can change until the next sort. The second pass drops loading
     * placeholders and hides children that fail. A null filter passes everything, so every hidden
     * child comes back.
     */
    public void filter(final ITreeFilter<T> filter) {
        if (this.children == null) {
            return;
        }
        if (this.filteredChildren == null) {
            this.filteredChildren = new HashSet<T>();
        }
        Iterator<T> iter = this.filteredChildren.iterator();
        while (iter.hasNext()) {
            T child = iter.next();
            if (isIncluded(filter, child)) {
                iter.remove();
                this.children.add(child);
            }
        }

        iter = this.children.iterator();
        while (iter.hasNext()) {
            T child = iter.next();
            if (child.isLoadingNode()) {
                iter.remove();
            } else if (!isIncluded(filter, child)) {
                iter.remove();
                this.filteredChildren.add(child);
            }
        }
    }

    public void sort(final ITreeSorter<T> sorter) {
        if (this.children == null) {
            return;
        }
        if (sorter != null) {
            Collections.sort(this.children, sorter);
        } else {
            // With no sorter, children are ordered by compareTo, which compares names.
            Collections.sort(this.children);
        }
    }

    private boolean isIncluded(final ITreeFilter<T> filter, final T node) {
        return (filter == null) || filter.isIncluded(node);
    }

    public void setExpanded(final boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isExpanded() {
        return this.expanded;
    }
}
