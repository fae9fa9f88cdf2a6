/*
 * Extends the grid form builder with the desktop layout builder and the default font, and keeps
 * sub-forms of this type. Every createForm overload ends in the four-argument one, which builds a
 * compact CPGridFormBuilder on a new child composite. The desktop widgets it makes are handed the
 * builder's changeListener, and its submit row spans all columns.
 */
package com.ixlatra.desktop.layout;

import com.ixlatra.desktop.components.BandwidthSelector;
import com.ixlatra.desktop.components.Spinner;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Label;

/**
 * Grid form with the desktop's margins, spacing and fonts, and its own widgets.
 */
public class CPGridFormBuilder extends GridFormBuilder {

    public CPGridFormBuilder(AppComposite composite) {
        super(composite, new CPGridLayoutBuilder(composite), CPFont.DEFAULT);
    }

    @Override
    public CPGridFormBuilder createForm(int columns) {
        // Passes a null id and the builder's default style to the four-argument overload.
        return createForm(null, columns, getDefaultStyle());
    }

    @Override
    public CPGridFormBuilder createForm(int columns, int style) {
        return createForm(null, columns, style);
    }

    @Override
    public CPGridFormBuilder createForm(String id, int columns) {
        return createForm(id, columns, getDefaultStyle());
    }

    /**
     * A compact sub-form; the column count and auto flush are copied over.
     */
    @Override
    public CPGridFormBuilder createForm(String id, int columns, int style) {
        AppComposite c = createChild(id, style);
        // Returning CPGridFormBuilder rather than GridFormBuilder keeps the desktop widget methods
        // available on sub-forms.
        CPGridFormBuilder form = new CPGridFormBuilder(c);
        form.layout().compact().columns(columns);
        form.setAutoFlush(isAutoFlush());
        return form;
    }

    /**
     * The row with the message area and the submit (and cancel) button, across the whole form.
     */
    public SubmitForm createSubmitRow(String submitName) {
        return createSubmitRow(submitName, SubmitForm.CancelMode.NONE);
    }

    public SubmitForm createSubmitRow(String submitName, SubmitForm.CancelMode cancelMode) {
        SubmitForm submitForm = new SubmitForm(getComposite(), submitName, cancelMode);
        // numColumns is read when the row is made, so in a three-column form the row spans three
        // cells; columns added later are not covered.
        GridLayoutDataBuilder.create(submitForm).fill(true, false).span(layout().getLayout().numColumns, SWT.DEFAULT);
        return submitForm;
    }

    public BandwidthSelector createBandwidthSelector(String name) {
        return new BandwidthSelector(getComposite(), getFont(), changeListener, name);
    }

    public Spinner createSpinner() {
        Spinner spinner = new Spinner(getComposite());
        // Edits in the spinner are reported to the builder's changeListener.
        spinner.addModifyListener(changeListener);
        spinner.setFont(getFont());
        return spinner;
    }

    /**
     * A small, faded label.
     */
    public Label createNoteLabel(String text) {
        Label lbl = createLabel(text);
        // The small font and faded colour replace the builder's defaults on this label only.
        lbl.setFont(CPFont.SMALL);
        lbl.setForeground(CPColor.FADED_TEXT);
        return lbl;
    }

    public ImageButton createImageButton(String skinName) {
        // CPImage turns the name into a button skin, and the inherited overload builds the button
        // from it.
        return createImageButton(CPImage.getButtonSkin(skinName));
    }
}
