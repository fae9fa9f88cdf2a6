/*
 * Installs a new FormLayout on the composite in the constructor. Its margins and spacing are then
 * set by chained calls that return the builder.
 */
package com.renrilin.swt.layout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Puts a FormLayout on the composite and sets it up through chained calls.
 */
public class FormLayoutBuilder extends AbstractLayoutBuilder {

    private final FormLayout layout;

    public FormLayoutBuilder(Composite composite) {
        super(composite);
        this.layout = new FormLayout();
        composite.setLayout(layout);
    }

    public FormLayout getLayout() {
        return layout;
    }

    public FormLayoutBuilder compact() {
        return margin(0, 0).spacing(0);
    }

    public FormLayoutBuilder margin(int width, int height) {
        return margin(width, height, width, height);
    }

    public FormLayoutBuilder margin(LayoutData.Margin m) {
        // The fields are passed as left, top, right, bottom, the order of the four-argument
        // method.
        return margin(m.left, m.top, m.right, m.bottom);
    }

    public FormLayoutBuilder margin(int left, int top, int right, int bottom) {
        // The uniform margins are zeroed so only the per-side values count. They are not folded
        // into the sides first, and a side given as SWT.DEFAULT keeps its current value.
        layout.marginWidth = 0;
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

    public FormLayoutBuilder spacing(int spacing) {
        layout.spacing = spacing;
        return this;
    }
}
