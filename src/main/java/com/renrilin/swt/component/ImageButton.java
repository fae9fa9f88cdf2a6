/*
 * A Canvas that draws one of four skin images, chosen from the enabled state, a pressed flag and a
 * hover flag. Mouse track and mouse listeners keep those flags current and redraw on each change.
 * A selection is sent only on mouse up, and only when the left button went down here, the release
 * point lies inside, and the widget is enabled. Leaving the widget cancels the press. The
 * preferred size is the size of the normal image.
 */
package com.renrilin.swt.component;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Event;

/**
 * A button drawn from a skin's images; a click inside it notifies the selection listeners.
 */
public class ImageButton extends Canvas {

    private final ImageSkin.ButtonSkin skin;
    /**
     * The listeners are kept in this list instead of SWT's own listener table, so only
     * addSelectionListener and removeSelectionListener reach them.
     */
    private final List<SelectionListener> listeners = new ArrayList<SelectionListener>();
    private boolean hover = false;
    private boolean down = false;

    public ImageButton(AppComposite parent, ImageSkin.ButtonSkin skin) {
        super(parent, SWT.DOUBLE_BUFFERED);
        this.skin = skin;
        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                Image img = currentImage();
                if (img != null && !img.isDisposed()) {
                    e.gc.drawImage(img, 0, 0);
                }
            }
        });
        addMouseTrackListener(new MouseTrackAdapter() {
            public void mouseEnter(MouseEvent e) {
                hover = true;
                redraw();
            }

            public void mouseExit(MouseEvent e) {
                hover = false;
                down = false;
                redraw();
            }
        });
        addMouseListener(new MouseListener() {
            public void mouseDoubleClick(MouseEvent e) {
            }

            public void mouseDown(MouseEvent e) {
                // Only button 1 arms a press; a right or middle press sets down to false.
                down = e.button == 1;
                redraw();
            }

            public void mouseUp(MouseEvent e) {
                // A click counts only when the press was armed here and the release point lies in
                // client-area coordinates inside the widget.
                boolean clicked = down && getClientArea().contains(e.x, e.y);
                down = false;
                redraw();
                if (clicked && isEnabled()) {
                    Event ev = new Event();
                    ev.widget = ImageButton.this;
                    ev.x = e.x;
                    ev.y = e.y;
                    SelectionEvent se = new SelectionEvent(ev);
                    // The loop runs over a copy, so a listener may add or remove listeners while
                    // being notified without a ConcurrentModificationException.
                    for (SelectionListener l : new ArrayList<SelectionListener>(listeners)) {
                        l.widgetSelected(se);
                    }
                }
            }
        });
    }

    private Image currentImage() {
        // Disabled wins over pressed, and pressed wins over hover. The paint listener skips an
        // image that is null or disposed.
        if (!isEnabled()) {
            return skin.getDisabled();
        }
        if (down) {
            return skin.getDown();
        }
        return hover ? skin.getHover() : skin.getNormal();
    }

    public void addSelectionListener(SelectionListener l) {
        listeners.add(l);
    }

    public void removeSelectionListener(SelectionListener l) {
        listeners.remove(l);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Redraws so that the disabled or normal image shows at once.
        redraw();
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        // Hints are ignored; without a normal image the button asks for 0 by 0.
        Image img = skin.getNormal();
        if (img == null) {
            return new Point(0, 0);
        }
        Rectangle b = img.getBounds();
        return new Point(b.width, b.height);
    }
}
