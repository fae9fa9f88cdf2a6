package com.renrilin.tree;

import java.util.List;

/**
 * For all practical purposes, a SimpleTree that is not required to have its root as a single value. This is effectively
 * implemented by creating a virtual root, whose ID should *never* be considered usable.
 *
 */
public interface Forest<V> extends Tree<V> {
    /**
     * Returns a list of the IDs of all trees present in this forest. Note that all vertices beneath this root are still
     * bound by the rules of being a proper Tree; only the true root of each sub-tree contained under a root is exempt
     * from the normally proscribed rules of trees.
     *
     * @returns List of IDs of roots found in this tree.
     */
    List<Integer> getTreeRoots();

    /**
     * Given a vertex in a tree, pull it and set it up as the root of its own tree
     */
    public int makeTreeRoot(int id) throws TreeException;

    /**
     * Adds a new vertex to the tree, under the Meta-root. This will be equivalent to addVertex against the meta-root.
     */
    public void addTreeRoot(int id, V data) throws TreeException;
}
