/*
 * Installs a new GridLayout in the constructor and adjusts it through chained calls that return
 * the builder. include changes which controls the grid shows and lays the composite out again.
 */
package com.renrilin.swt.layout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Puts a GridLayout on the composite and sets it up through chained calls. A value of SWT.DEFAULT
 * (-1) leaves that setting as it is.
 */
public class GridLayoutBuilder extends AbstractLayoutBuilder {

    private final GridLayout layout;

    public GridLayoutBuilder(Composite composite) {
        super(composite);
        this.layout = new GridLayout();
        composite.setLayout(layout);
    }

    public GridLayout getLayout() {
        return layout;
    }

    /**
     * No margins and no spacing.
     */
    public GridLayoutBuilder compact() {
        return margin(0, 0).spacing(0, 0);
    }

    public GridLayoutBuilder columns(int columns) {
        layout.numColumns = columns;
        return this;
    }

    public GridLayoutBuilder columns(int columns, boolean equalWidth) {
        layout.numColumns = columns;
        layout.makeColumnsEqualWidth = equalWidth;
        return this;
    }

    public GridLayoutBuilder margin(int width, int height) {
        // Width applies to left and right, height to top and bottom.
        return margin(width, height, width, height);
    }

    public GridLayoutBuilder margin(LayoutData.Margin m) {
        return margin(m.left, m.top, m.right, m.bottom);
    }

    public GridLayoutBuilder margin(int left, int top, int right, int bottom) {
        // marginWidth and marginHeight are folded into the per-side margins and then zeroed, so a
        // side passed as SWT.DEFAULT keeps its effective margin. On a new layout, marginWidth 5
        // and marginLeft 0 become marginLeft 5. margin(SWT.DEFAULT, 2, 0, 2) then leaves the left
        // at 5 and sets the other sides.
        layout.marginLeft += layout.marginWidth;
        layout.marginRight += layout.marginWidth;
        layout.marginWidth = 0;
        layout.marginTop += layout.marginHeight;
        layout.marginBottom += layout.marginHeight;
        layout.marginHeight = 0;
        if (left != SWT.DEFAULT)
            layout.marginLeft = left;
        if (top != SWT.DEFAULT)
            layout.marginTop = top;
        if (right != SWT.DEFAULT)
            layout.marginRight = right;
        if (bottom != SWT.DEFAULT)
            layout.marginBottom = bottom;
        return this;
    }

    public GridLayoutBuilder spacing(int spacing) {
        return spacing(spacing, spacing);
    }

    public GridLayoutBuilder spacing(int horizontal, int vertical) {
        if (horizontal != SWT.DEFAULT)
            layout.horizontalSpacing = horizontal;
        if (vertical != SWT.DEFAULT)
            layout.verticalSpacing = vertical;
        return this;
    }

    /**
     * Includes the controls of the groups in the grid, or hides them with no cell taken.
     */
    public void include(boolean include, Enum... groups) {
        for (Enum group : groups) {
            for (Control c : getGroupControls(group)) {
                // Each control gets its own grid data builder, and each group's members come from
                // getGroupControls.
                new GridLayoutDataBuilder(c).include(include);
            }
        }
        // Lays out the composite and all its descendants again so the changed cells take effect.
        getComposite().layout(true, true);
    }
}
