/*
 * A MiG-layout form builder with the desktop's default font. The one-argument constructor uses the
 * layout from CPMigLayout.createForm(). Each createForm overload ends in the two-argument one,
 * which wraps a new child composite in another CPMigFormBuilder. It also offers the spinner and
 * note label of the grid builder.
 */
package com.ixlatra.desktop.layout;

import com.ixlatra.desktop.components.Spinner;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.IMigLayout;
import com.renrilin.swt.layout.MigFormBuilder;

import org.eclipse.swt.widgets.Label;

/**
 * MiG form with the desktop's standard two column layout and fonts.
 */
public class CPMigFormBuilder extends MigFormBuilder {

    public CPMigFormBuilder(AppComposite composite) {
        this(composite, CPMigLayout.createForm());
    }

    public CPMigFormBuilder(AppComposite composite, IMigLayout layout) {
        super(composite, layout, CPFont.DEFAULT);
    }

    @Override
    public CPMigFormBuilder createForm() {
        return createForm(null, getDefaultStyle());
    }

    @Override
    public CPMigFormBuilder createForm(String id) {
        return createForm(id, getDefaultStyle());
    }

    @Override
    public CPMigFormBuilder createForm(String id, int style) {
        AppComposite c = createChild(id, style);
        // Only the child composite is passed on, so the sub-form gets a fresh CPMigLayout form
        // layout from the one-argument constructor; auto flush is not copied.
        return new CPMigFormBuilder(c);
    }

    public Spinner createSpinner() {
        Spinner spinner = new Spinner(getComposite());
        // Edits in the spinner are reported to this builder's changeListener.
        spinner.addModifyListener(changeListener);
        spinner.setFont(getFont());
        return spinner;
    }

    public Label createNoteLabel(String text) {
        Label lbl = createLabel(text);
        lbl.setFont(CPFont.SMALL);
        lbl.setForeground(CPColor.FADED_TEXT);
        return lbl;
    }
}
