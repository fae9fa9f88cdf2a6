/*
 * A Canvas that paints a horizontal line through the vertical middle of its client area, in the
 * system's normal shadow colour unless setForeground changes it.
 */
package com.renrilin.swt.component;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;

/**
 * A one pixel line across its width, in the foreground colour.
 */
public class HorizontalRule extends Canvas {

    public HorizontalRule(AppComposite parent) {
        super(parent, SWT.NONE);
        setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                Rectangle r = getClientArea();
                // Example: for a client area of 200 by 5, the line runs from (0,2) to (200,2).
                e.gc.drawLine(0, r.height / 2, r.width, r.height / 2);
            }
        });
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        // With no hints it asks for 10 by 1 pixels, and hints that are given are returned
        // unchanged.
        return new Point(wHint == SWT.DEFAULT ? 10 : wHint, hHint == SWT.DEFAULT ? 1 : hHint);
    }
}
