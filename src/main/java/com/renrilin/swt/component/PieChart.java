/*
 * Paints a circle split into equal slices, one per colour set through setColors, and reports the
 * diameter as its fixed size whatever the hints. With no colours it draws only an outline.
 */
package com.renrilin.swt.component;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;

/**
 * A round chart of the given diameter with one equal slice per colour.
 */
public class PieChart extends Canvas {

    private final int diameter;
    private Color[] colors = new Color[0];

    public PieChart(AppComposite parent, int diameter) {
        super(parent, SWT.DOUBLE_BUFFERED);
        this.diameter = diameter;
        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                if (colors.length == 0) {
                    // The oval is one pixel smaller so its stroke stays inside the canvas, which
                    // is the diameter wide.
                    e.gc.drawOval(0, 0, PieChart.this.diameter - 1, PieChart.this.diameter - 1);
                    return;
                }
                // SWT angles start at three o'clock and run counter-clockwise, so 90 puts the
                // first slice at the top.
                int start = 90;
                int arc = 360 / colors.length;
                for (int i = 0; i < colors.length; i++) {
                    // Integer division leaves a remainder, and the last slice takes it up. With 7
                    // colours each slice is 51 degrees and the last is 360 - 306 = 54.
                    int angle = i == colors.length - 1 ? 360 - arc * i : arc;
                    e.gc.setBackground(colors[i]);
                    e.gc.fillArc(0, 0, PieChart.this.diameter, PieChart.this.diameter, start, angle);
                    start += angle;
                }
            }
        });
    }

    public void setColors(Color... colors) {
        this.colors = colors == null ? new Color[0] : colors;
        redraw();
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        return new Point(diameter, diameter);
    }
}
