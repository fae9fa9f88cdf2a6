package com.renrilin.swt.tree;

import org.eclipse.swt.graphics.Image;

/**
 * Text of each column and the icon of a tree node.
 */
public interface ITreeLabelProvider<T> {

    String getText(T node, int column);

    Image getImage(T node);
}
