/*
 * Paints its own fill, inset border and title, and shrinks the client area so the layout places
 * the children under the border and title. The border width and the measured title height are used
 * by painting, getClientArea, computeTrim and the title hit test alike. After any of these
 * changes, the children move only when a layout runs. In portlet mode, a mouse release inside the
 * title band sends a TitleClickEvent through the inherited sendEvent.
 */
package com.renrilin.swt.component;

import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * A group box that draws its own border, fill and title. The children sit inside the border,
 * under the title. In portlet mode a click on the title sends a TitleClickEvent.
 */
public class StyleableGroup extends AppComposite {

    public interface Event {
        public static class TitleClickEvent implements IEvent {
            private final Object source;

            public TitleClickEvent(Object source) {
                this.source = source;
            }

            public String getName() {
                return LangUtils.getClassShortName(getClass());
            }

            public Object getSource() {
                return source;
            }
        }
    }

    /**
     * Space left of the title and, halved, above it. It is also added to the measured title
     * height.
     */
    private static final int TITLE_GAP = 4;

    private String title;
    private Font titleFont;
    private Color titleColor;
    private Color borderColor;
    private Color fillColor;
    private int borderWidth = 0;
    private boolean portletMode = false;

    public StyleableGroup(Composite parent, String id, int style) {
        super(parent, id, style);
        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                paint(e.gc);
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent e) {
                // The title band is the border plus the title height, measured at the moment of
                // the click. Without a title, only the border counts.
                if (portletMode && e.y < getTitleHeight() + borderWidth) {
                    Event.TitleClickEvent event = new Event.TitleClickEvent(StyleableGroup.this);
                    sendEvent(event);
                }
            }
        });
    }

    public StyleableGroup(Composite parent) {
        this(parent, null, SWT.NONE);
    }

    /**
     * Registers the listener for the group's events (a title click).
     */
    public void addListener(IListener l, Event events) {
        // Registration goes through the inherited addListener, keyed by the event class that the
        // mouse handler sends.
        addListener(l, Event.TitleClickEvent.class);
    }

    private void paint(GC gc) {
        // The inherited area is the whole control, not the reduced area this class reports.
        Rectangle r = super.getClientArea();
        if (fillColor != null) {
            gc.setBackground(fillColor);
            gc.fillRectangle(r.x, r.y, r.width, r.height);
        }
        if (borderWidth > 0 && borderColor != null) {
            gc.setForeground(borderColor);
            gc.setLineWidth(borderWidth);
            // SWT centres a line on its path, so the rectangle is inset by half the width. With
            // width 4 it starts at 2,2 and is 4 smaller, so the stroke covers exactly the edge
            // pixels.
            int h = borderWidth / 2;
            gc.drawRectangle(r.x + h, r.y + h, r.width - borderWidth, r.height - borderWidth);
        }
        if (LangUtils.hasValue(title)) {
            if (titleFont != null) {
                gc.setFont(titleFont);
            }
            gc.setForeground(titleColor != null ? titleColor : getForeground());
            // The title is drawn transparently over the fill, inside the border.
            gc.drawText(title, r.x + borderWidth + TITLE_GAP, r.y + borderWidth + TITLE_GAP / 2, true);
        }
    }

    private int getTitleHeight() {
        if (!LangUtils.hasValue(title)) {
            return 0;
        }
        // A temporary GC is needed to measure text outside a paint. It is disposed in finally
        // because a GC holds a native resource.
        GC gc = new GC(this);
        try {
            if (titleFont != null) {
                gc.setFont(titleFont);
            }
            return gc.textExtent(title).y + TITLE_GAP;
        } finally {
            gc.dispose();
        }
    }

    @Override
    public Rectangle getClientArea() {
        Rectangle r = super.getClientArea();
        // A 100x80 control with border 2 and a title 18 high gives an area at 2,20 sized 96x58.
        // Math.max keeps the size at zero when the control is smaller than border and title
        // together.
        int top = borderWidth + getTitleHeight();
        return new Rectangle(r.x + borderWidth, r.y + top, Math.max(0, r.width - 2 * borderWidth),
                Math.max(0, r.height - top - borderWidth));
    }

    @Override
    public Rectangle computeTrim(int x, int y, int width, int height) {
        Rectangle t = super.computeTrim(x, y, width, height);
        int top = borderWidth + getTitleHeight();
        // Adds exactly what getClientArea takes away, so a size computed for the children grows to
        // the outer size of the group.
        return new Rectangle(t.x - borderWidth, t.y - top, t.width + 2 * borderWidth, t.height + top + borderWidth);
    }

    public String getTitle() {
        return title;
    }

    /**
     * The children move under a new title at the next layout (subclasses lay out their own
     * children, which may not exist yet while they are built).
     */
    public void setTitle(String title) {
        this.title = title;
        redraw();
    }

    public void setTitleFont(Font font) {
        this.titleFont = font;
        redraw();
    }

    public void setTitleColor(Color color) {
        this.titleColor = color;
        redraw();
    }

    public void setBorderColor(Color color) {
        this.borderColor = color;
        redraw();
    }

    public void setBorderWidth(int width) {
        this.borderWidth = width;
        // The client area depends on the width, so the children move only at the next layout.
        redraw();
    }

    public void setFillColor(Color color) {
        this.fillColor = color;
        redraw();
    }

    public boolean isPortletMode() {
        return portletMode;
    }

    public void setPortletMode(boolean portletMode) {
        this.portletMode = portletMode;
        setCursor(null);
        redraw();
    }
}
