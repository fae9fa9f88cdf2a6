package com.renrilin.swt.tree;

/**
 * Decides which tree nodes are shown.
 */
public interface ITreeFilter<T> {

    boolean isIncluded(T node);
}
