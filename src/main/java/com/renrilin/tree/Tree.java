/*
 * Declares the operations an int-keyed tree offers: adding, moving, updating and removing
 * vertices, reading vertex data, walking upward or depth-first with visitors, and listing edges as
 * (parent, child) pairs.
 */
package com.renrilin.tree;

import com.renrilin.utils.Pair;

import java.util.Set;

/**
 * Interface defining basic operations on a tree.
 */
public interface Tree<V> {
    public void addVertex(int id, V data, Integer parent)
        throws TreeException;

    public void moveVertex(int id, int parent)
        throws TreeException;

    public void updateVertex(int id, V data)
        throws TreeException;

    public void removeVertex(int id)
        throws TreeException;

    public V getVertexValue(int id)
        throws TreeException;

    public void visitAscending(int id, AscendingTreeVisitor<? super V> visitor)
        throws VertexNotFoundException;

    public void visitDepthFirst(DescendingTreeVisitor<? super V> visitor);

    public void visitDepthFirst(int id, DescendingTreeVisitor<? super V> visitor)
        throws VertexNotFoundException;

    public Set<Pair<Integer,Integer>> getEdges();
}
