package com.renrilin.tree;

/**
 * Interface for tree visitors that are used with visitAscending calls on Trees.
 *
 */
public interface AscendingTreeVisitor<V> {
    /**
     * Visit a Vertex.
     * <p/>
     * If AscendingTreeVisitor visited A, B, and C in order, then A is the parent of B and B is the parent of C
     *
     * @param id   ID of the vertex visited
     * @param data instance stored in that vertex
     */
    public void visit(int id, V data);
}
