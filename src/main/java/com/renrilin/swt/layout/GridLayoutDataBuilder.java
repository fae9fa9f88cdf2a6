package com.renrilin.swt.layout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;

/**
 * Sets a control's GridData through chained calls. The GridData is created on first use and kept
 * on the control, so several builders for one control add up. A builder without a control only
 * collects the values.
 */
public class GridLayoutDataBuilder {

    private final Control control;
    private final GridData data;

    public GridLayoutDataBuilder() {
        this(null);
    }

    public GridLayoutDataBuilder(Control control) {
        this.control = control;
        if (control != null && control.getLayoutData() instanceof GridData) {
            this.data = (GridData) control.getLayoutData();
        } else {
            this.data = new GridData();
            if (control != null) {
                control.setLayoutData(data);
            }
        }
    }

    public static GridLayoutDataBuilder create(Control control) {
        return new GridLayoutDataBuilder(control);
    }

    public Control getControl() {
        return control;
    }

    public GridData getData() {
        return data;
    }

    /**
     * Fills and grabs the extra space in each direction that is true.
     */
    public GridLayoutDataBuilder fill(boolean horizontal, boolean vertical) {
        if (horizontal) {
            data.horizontalAlignment = SWT.FILL;
        }
        data.grabExcessHorizontalSpace = horizontal;
        if (vertical) {
            data.verticalAlignment = SWT.FILL;
        }
        data.grabExcessVerticalSpace = vertical;
        return this;
    }

    /**
     * SWT alignments (BEGINNING, CENTER, END, FILL, or LEFT/RIGHT/TOP/BOTTOM). SWT.DEFAULT leaves
     * that direction as it is.
     */
    public GridLayoutDataBuilder align(int horizontal, int vertical) {
        if (horizontal != SWT.DEFAULT) {
            data.horizontalAlignment = horizontal;
        }
        if (vertical != SWT.DEFAULT) {
            data.verticalAlignment = vertical;
        }
        return this;
    }

    /**
     * An excluded control is hidden and takes no cell.
     */
    public GridLayoutDataBuilder include(boolean include) {
        data.exclude = !include;
        if (control != null) {
            control.setVisible(include);
        }
        return this;
    }

    /**
     * A hidden control still takes its cell.
     */
    public GridLayoutDataBuilder visible(boolean visible) {
        if (control != null) {
            control.setVisible(visible);
        }
        return this;
    }

    /**
     * Width and height hints; SWT.DEFAULT leaves the preferred size.
     */
    public GridLayoutDataBuilder size(int width, int height) {
        data.widthHint = width;
        data.heightHint = height;
        return this;
    }

    public GridLayoutDataBuilder span(int columns) {
        return span(columns, SWT.DEFAULT);
    }

    public GridLayoutDataBuilder span(int columns, int rows) {
        if (columns != SWT.DEFAULT) {
            data.horizontalSpan = columns;
        }
        if (rows != SWT.DEFAULT) {
            data.verticalSpan = rows;
        }
        return this;
    }

    public GridLayoutDataBuilder indent(int x, int y) {
        data.horizontalIndent = x;
        data.verticalIndent = y;
        return this;
    }

    public GridLayoutDataBuilder indentX(int x) {
        data.horizontalIndent = x;
        return this;
    }

    public GridLayoutDataBuilder indentY(int y) {
        data.verticalIndent = y;
        return this;
    }

    public GridLayoutDataBuilder minSize(int width, int height) {
        data.minimumWidth = width;
        data.minimumHeight = height;
        return this;
    }
}
