/*
 * Paints a rounded panel framed by a drop shadow built from only two images, a top-left corner and
 * a top edge strip. On each paint, paintControl reuses one Transform to mirror the corner into the
 * other three corners and to flip or rotate the edge strip onto the other three sides. It then
 * resets the Transform to identity and fills a rounded rectangle over the middle. The Transform
 * lives as long as the control and is disposed by the dispose listener. shadowOn decides whether
 * the shadow part runs at all.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPImage;
import com.renrilin.swt.component.AppComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class GuestRestoreBorder extends AppComposite {

    private final Image dsTopLeft, dsTop;
    /**
     * Created once per control and reset with setElements before every use in paintControl. It
     * holds the native resource that disposeControl frees.
     */
    private final Transform transform;

    /**
     * Read only at paint time. setShadowOn does not request a redraw, so a change shows on the
     * next paint.
     */
    private boolean shadowOn = true;

    public GuestRestoreBorder(Composite parent) {
        // DOUBLE_BUFFERED makes SWT paint into an offscreen buffer, so the many separate draws in
        // paintControl appear as one frame.
        super(parent, null, SWT.DOUBLE_BUFFERED);
        setBackgroundMode(SWT.INHERIT_DEFAULT);
        transform = new Transform(getDisplay());
        dsTopLeft = CPImage.getImage(CPImage.ROUNDED_DS_TOP_LEFT);
        dsTop = CPImage.getImage(CPImage.ROUNDED_DS_TOP);

        setLayout(new GridLayout());

        addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent e) {
                GuestRestoreBorder.this.paintControl(e);
            }
        });

        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                GuestRestoreBorder.this.disposeControl();
            }
        });
    }

    private void paintControl(PaintEvent e) {
        GC gc = e.gc;
        gc.setAntialias(SWT.ON);

        // Offsets
        int cornerImageWidth = dsTopLeft.getBounds().width;
        int edgeImageWidth = dsTop.getBounds().width;
        int edgeImageHeight = dsTop.getBounds().height;

        int width = getSize().x;
        int height = getSize().y;

        // This is the space between the two corners, clamped at zero. For example, a width of 600
        // with a 10 px corner image gives 580, while a width of 15 gives 0 rather than -5. The
        // height calculation also uses the corner's width, so the corner is treated as square.
        int edgeWidth = Math.max(width - (cornerImageWidth * 2), 0);
        int edgeHeight = Math.max(height - (cornerImageWidth * 2), 0);

        int dropShadowX = 0;

        // This matches a paint request covering exactly the 12 px strip starting at the origin. In
        // that case only the top-left corner, the left edge and a 10 px wide fill are drawn.
        boolean leftEdgeOnly = e.x == 0 && e.y == 0 && e.width == 12;

        if (shadowOn) {
            // Draw drop shadow

            // Top left corner
            gc.drawImage(dsTopLeft, 0, 0);

            if (!leftEdgeOnly) {
                // Top edge
                gc.drawImage(dsTop, 0, 0,
                             edgeImageWidth,
                             edgeImageHeight,
                             cornerImageWidth + dropShadowX, 0,
                             edgeWidth,
                             edgeImageHeight);

                // Mirrors x, so drawing at x = -width lands the flipped corner against the right
                // side.
                transform.setElements(-1, 0, 0, 1, 0, 0);
                gc.setTransform(transform);
                // Top right corner
                gc.drawImage(dsTopLeft, -width, 0);

                // Mirrors y, so drawing at y = -height puts the flipped corner and edge strip
                // along the bottom.
                transform.setElements(1, 0, 0, -1, 0, 0);
                gc.setTransform(transform);
                // Bottom left corner
                gc.drawImage(dsTopLeft, 0, -height);
                // Bottom edge
                gc.drawImage(dsTop, 0, 0,
                             edgeImageWidth,
                             edgeImageHeight,
                             cornerImageWidth + dropShadowX, -height,
                             edgeWidth,
                             edgeImageHeight);

                // Mirrors both axes, so (-width, -height) places the corner at the bottom right.
                transform.setElements(-1, 0, 0, -1, 0, 0);
                gc.setTransform(transform);
                // Bottom right corner
                gc.drawImage(dsTopLeft, -width, -height);
                // Right edge
                transform.setElements(1, 0, 0, 1, 0, 0);
                // A 90 degree rotation turns the horizontal strip vertical. The strip's length now
                // runs downward from cornerImageWidth for edgeHeight pixels, and y = -width sets
                // it against the right side.
                transform.rotate(90);
                gc.setTransform(transform);
                gc.drawImage(dsTop, 0, 0,
                             edgeImageWidth,
                             edgeImageHeight,
                             cornerImageWidth, -width,
                             edgeHeight,
                             edgeImageHeight);
            }

            // Left edge
            transform.setElements(1, 0, 0, 1, 0, 0);
            // The opposite rotation. An x of -(height - cornerImageWidth) with length edgeHeight
            // makes the strip span from cornerImageWidth to height - cornerImageWidth along the
            // left side. This part is drawn even when leftEdgeOnly is set.
            transform.rotate(270);
            gc.setTransform(transform);
            gc.drawImage(dsTop, 0, 0,
                         edgeImageWidth,
                         edgeImageHeight,
                         -(height - cornerImageWidth), 0,
                         edgeHeight,
                         edgeImageHeight);
        }

        // Fill the rounded background
        int roundedWidth = leftEdgeOnly ? 10 : (width - 8);
        // Back to identity; otherwise the fill would go through the last flip or rotation left by
        // the shadow steps.
        transform.setElements(1, 0, 0, 1, 0, 0);
        gc.setTransform(transform);
        // Fills with the GC's current background colour, inset 5 px at the left and bottom. With a
        // width of 600 it spans x 5 to 597, with 20 px corner arcs.
        gc.fillRoundRectangle(5, 0,
                              roundedWidth,
                              height - 5,
                              20,
                              20);
    }

    @Override
    public Color getBackground() {
        // Always reports the application background colour, whatever was passed to setBackground.
        return CPColor.BACKGROUND;
    }

    private void disposeControl() {
        // Only the Transform is freed here; the two images are obtained from CPImage.
        transform.dispose();
    }

    public void setShadowOn(boolean shadowOn) {
        this.shadowOn = shadowOn;
    }

    /**
     * Preview entry point: a shell with the window background image holds a border with 20 px
     * margins, run through the app's event loop.
     */
    public static void main(String[] args) {
        AppComposite app = AppComposite.createApp();
        Shell shell = app.getShell();
        shell.setLayout(new GridLayout());
        shell.setBackground(CPColor.BACKGROUND);
        shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
        shell.setBackgroundImage(CPImage.getImage("window_bg"));

        Composite composite = new Composite(shell, SWT.NONE);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        composite.setLayout(new GridLayout());

        GuestRestoreBorder dsc = new GuestRestoreBorder(composite);
        dsc.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout dscLayout = new GridLayout();
        dscLayout.marginHeight = 20;
        dscLayout.marginWidth = 20;
        dsc.setLayout(dscLayout);

        shell.setSize(600, 500);
        shell.open();
        dsc.layout();
        composite.layout();
        app.run();
    }
}
