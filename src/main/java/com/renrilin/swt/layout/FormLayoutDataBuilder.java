package com.renrilin.swt.layout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Control;

/**
 * Sets a control's FormData through chained calls. A builder without a control is a template:
 * clone(Control) applies its spacing to a control.
 */
public class FormLayoutDataBuilder {

    private final Control control;
    private final FormData data;
    protected int spacingX = 0;
    protected int spacingY = 0;

    public FormLayoutDataBuilder() {
        this(null);
    }

    public FormLayoutDataBuilder(Control control) {
        this.control = control;
        if (control != null && control.getLayoutData() instanceof FormData) {
            this.data = (FormData) control.getLayoutData();
        } else {
            this.data = new FormData();
            if (control != null) {
                control.setLayoutData(data);
            }
        }
    }

    public Control getControl() {
        return control;
    }

    /**
     * A builder for the control with this builder's spacing.
     */
    public FormLayoutDataBuilder clone(Control c) {
        FormLayoutDataBuilder clone = new FormLayoutDataBuilder(c);
        clone.spacingX = spacingX;
        clone.spacingY = spacingY;
        return clone;
    }

    public FormLayoutDataBuilder spacing(int x, int y) {
        this.spacingX = x;
        this.spacingY = y;
        return this;
    }

    public FormLayoutDataBuilder leftEdge() {
        data.left = new FormAttachment(0, 0);
        return this;
    }

    /**
     * Left edge of the form, with the top aligned to the given control.
     */
    public FormLayoutDataBuilder leftEdge(Control alignTop) {
        data.left = new FormAttachment(0, 0);
        data.top = new FormAttachment(alignTop, 0, SWT.TOP);
        return this;
    }

    public FormLayoutDataBuilder topEdge() {
        data.top = new FormAttachment(0, 0);
        return this;
    }

    public FormLayoutDataBuilder rightEdge() {
        data.right = new FormAttachment(100, 0);
        return this;
    }

    public FormLayoutDataBuilder bottomEdge() {
        data.bottom = new FormAttachment(100, 0);
        return this;
    }

    public FormLayoutDataBuilder left(FormAttachment a) {
        data.left = a;
        return this;
    }

    public FormLayoutDataBuilder right(FormAttachment a) {
        data.right = a;
        return this;
    }

    public FormLayoutDataBuilder top(FormAttachment a) {
        data.top = a;
        return this;
    }

    public FormLayoutDataBuilder bottom(FormAttachment a) {
        data.bottom = a;
        return this;
    }

    /**
     * Under the control, on the left edge.
     */
    public FormLayoutDataBuilder below(Control above) {
        data.top = new FormAttachment(above, spacingY, SWT.BOTTOM);
        data.left = new FormAttachment(0, 0);
        return this;
    }

    /**
     * The bottom reaches down to the top of the control.
     */
    public FormLayoutDataBuilder down(Control under) {
        data.bottom = new FormAttachment(under, -spacingY, SWT.TOP);
        return this;
    }

    /**
     * Right of the control; with a null top control the tops are aligned.
     */
    public FormLayoutDataBuilder after(Control left) {
        return after(left, left);
    }

    public FormLayoutDataBuilder after(Control left, Control alignTop) {
        data.left = new FormAttachment(left, spacingX, SWT.RIGHT);
        if (alignTop != null) {
            data.top = new FormAttachment(alignTop, 0, SWT.TOP);
        }
        return this;
    }

    /**
     * In the value column: left aligned with the anchor, top aligned with the label.
     */
    public FormLayoutDataBuilder next(Control anchor, Control label) {
        if (anchor == control) {
            data.left = new FormAttachment(label, spacingX, SWT.RIGHT);
        } else {
            data.left = new FormAttachment(anchor, 0, SWT.LEFT);
        }
        data.top = new FormAttachment(label, 0, SWT.TOP);
        return this;
    }

    /**
     * At x, y from the form's top left corner.
     */
    public FormLayoutDataBuilder location(int x, int y) {
        data.left = new FormAttachment(0, x);
        data.top = new FormAttachment(0, y);
        return this;
    }

    public FormLayoutDataBuilder size(int width, int height) {
        data.width = width;
        data.height = height;
        return this;
    }

    public FormLayoutDataBuilder include(boolean include) {
        if (control != null) {
            control.setVisible(include);
        }
        if (!include) {
            data.width = 0;
            data.height = 0;
        } else {
            data.width = SWT.DEFAULT;
            data.height = SWT.DEFAULT;
        }
        return this;
    }

    /**
     * Puts this control behind the tab folder, a little larger, as a box of the given colour.
     */
    public FormLayoutDataBuilder whiteBox(Control tabFolder, Color color) {
        FormData fd = (FormData) tabFolder.getLayoutData();
        data.left = fd.left;
        data.top = fd.top;
        data.right = fd.right;
        data.bottom = fd.bottom;
        control.setBackground(color);
        control.moveBelow(tabFolder);
        return this;
    }
}
