/*
 * Wraps the platform spinner in a fill-layout composite so it can be placed and tagged like other
 * controls. Value, range and step calls go straight to the inner spinner, as do listeners, so
 * events name the inner widget. Data, font and enabled state are set on both the composite and the
 * inner spinner.
 */
package com.ixlatra.desktop.components;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * A number field with up and down arrows.
 */
public class Spinner extends Composite {

    private final org.eclipse.swt.widgets.Spinner spinner;

    public Spinner(Composite parent) {
        super(parent, SWT.NONE);
        setLayout(new FillLayout());
        spinner = new org.eclipse.swt.widgets.Spinner(this, SWT.BORDER);
    }

    public int getValue() {
        // Reads the selection of the inner spinner, which the platform keeps between its minimum
        // and maximum.
        return spinner.getSelection();
    }

    public void setValue(Integer value) {
        // A null value falls back to the current minimum, e.g. 0 on a fresh spinner.
        spinner.setSelection(value != null ? value : spinner.getMinimum());
    }

    public Spinner setMinimum(int min) {
        spinner.setMinimum(min);
        return this;
    }

    public Spinner setMaximum(int max) {
        spinner.setMaximum(max);
        return this;
    }

    public Spinner setIncrement(int increment) {
        spinner.setIncrement(increment);
        return this;
    }

    public Spinner setPageIncrement(int increment) {
        spinner.setPageIncrement(increment);
        return this;
    }

    public void addModifyListener(ModifyListener l) {
        spinner.addModifyListener(l);
    }

    public void addSelectionListener(SelectionListener l) {
        spinner.addSelectionListener(l);
    }

    /**
     * The form's listeners see the inner spinner, so it carries the field's tags too.
     */
    @Override
    public void setData(String key, Object value) {
        super.setData(key, value);
        spinner.setData(key, value);
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        spinner.setFont(font);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The inner spinner is disabled directly as well as through the composite.
        spinner.setEnabled(enabled);
    }
}
