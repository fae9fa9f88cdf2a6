package com.renrilin.swt.tree;

import java.util.Comparator;

/**
 * Orders tree nodes by the sort column and direction the tree shows.
 */
public interface ITreeSorter<T> extends Comparator<T> {

    void setAscending(boolean ascending);

    void setColumn(@SuppressWarnings("rawtypes") Enum column);
}
