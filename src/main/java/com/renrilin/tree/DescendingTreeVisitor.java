/*
 * Callbacks for depth-first walks, called before and after a vertex's children.
 */
package com.renrilin.tree;

public interface DescendingTreeVisitor<V> {
    /**
     * Pre-order callback
     */
    public void preChildVisit(int id, V data);

    /**
     * Post-order callback
     */
    public void postChildVisit(int id, V data);
}
