/*
 * A Canvas that paints its current image at the top-left corner and asks for exactly that image's
 * size. setImage swaps the image and repaints, and a null or disposed image paints nothing.
 */
package com.renrilin.swt.component;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;

/**
 * Draws one image at its own size.
 */
public class ImageWidget extends Canvas {

    private Image image;

    public ImageWidget(AppComposite parent, Image image, int style) {
        super(parent, style);
        this.image = image;
        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                // The field is read at paint time, so an image set later with setImage shows
                // without adding a new listener.
                if (ImageWidget.this.image != null && !ImageWidget.this.image.isDisposed()) {
                    e.gc.drawImage(ImageWidget.this.image, 0, 0);
                }
            }
        });
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        // redraw only repaints; if the new image has a different size, the parent must lay out
        // again before computeSize takes effect.
        this.image = image;
        redraw();
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        // Hints are ignored; with no image the widget asks for 0 by 0.
        if (image == null) {
            return new Point(0, 0);
        }
        Rectangle b = image.getBounds();
        return new Point(b.width, b.height);
    }
}
