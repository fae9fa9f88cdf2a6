/*
 * Sets up a form-layout builder with the desktop layout builder, the default font and
 * CPFormLayoutDataBuilder. It also creates a submit row and a hidden loader on this builder's
 * composite.
 */
package com.ixlatra.desktop.layout;

import com.ixlatra.desktop.components.Loader;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.utils.CPFont;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormBuilder;

/**
 * Form-layout form with the desktop's margins, spacing and fonts.
 */
public class CPFormBuilder extends FormBuilder {

    public CPFormBuilder(AppComposite composite) {
        super(composite, new CPFormLayoutBuilder(composite), CPFont.DEFAULT);
        // Layout data then starts with CPLayout.SPACING_TEXT on both axes.
        setFormLayoutDataBuilder(new CPFormLayoutDataBuilder());
    }

    public SubmitForm createSubmitRow(String submitName) {
        // The row gets no cancel button, and no layout data is set here; the caller places it.
        return new SubmitForm(getComposite(), submitName, SubmitForm.CancelMode.NONE);
    }

    /**
     * A hidden loader showing the text of the key.
     */
    public Loader createLoader(String key, Object... params) {
        Loader loader = new Loader(getComposite());
        loader.setText(key, params);
        loader.setFont(getFont());
        // Starts hidden with its text and font already set, so the caller only needs to show it.
        loader.setVisible(false);
        return loader;
    }
}
