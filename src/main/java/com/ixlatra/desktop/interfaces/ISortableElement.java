package com.ixlatra.desktop.interfaces;

/**
 * A UI element kept in a sorted column; lower priorities come first.
 */
public interface ISortableElement {

    int getPriority();
}
