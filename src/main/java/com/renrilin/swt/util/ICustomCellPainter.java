package com.renrilin.swt.util;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.TreeItem;

/**
 * A tree label provider that paints some cells itself.
 */
public interface ICustomCellPainter {

    boolean isCustomCell(TreeItem treeItem);

    void paintCustomCell(TreeItem treeItem, GC gc, int columnIndex, Rectangle drawArea);
}
