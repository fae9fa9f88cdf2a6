package com.renrilin.tree;

/**
 * Base class with empty implementations of the various visitor interfaces
 *
 */
public class BaseTreeVisitor<V> implements AscendingTreeVisitor<V>, DescendingTreeVisitor<V> {
    /**
     * No-op callbacks; subclass and override only the ones needed.
     */
    public void preChildVisit(int id, V data) {}

    public void postChildVisit(int id, V data) {}

    public void visit(int id, V data) {}
}
