/*
 * Parses the text box as a Long, and writes a Long back as its decimal text.
 */
package com.renrilin.swt.form;

import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.widgets.Text;

/**
 * A text control bound to a Long read from a model; an empty box reads as null.
 */
public abstract class ModelFormFieldTextLong<MODEL> extends ModelFormField<Text, Long, MODEL> {

    public ModelFormFieldTextLong(Text control) {
        super(control);
    }

    public ModelFormFieldTextLong(MODEL model, Text control) {
        super(model, control);
    }

    @Override
    protected Long getValueFromControl() {
        String txt = getControl().getText().trim();
        if (!LangUtils.hasValue(txt)) {
            return null;
        }
        // Surrounding spaces are trimmed first, so " 42 " reads 42. Text that is not a number,
        // such as "4x", or is beyond the long range reads null, like an empty box.
        try {
            return Long.valueOf(txt);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void setValueInControl(Long value) {
        SWTUtil.setText(getControl(), value != null ? value.toString() : "");
    }

    /**
     * This check does not trim, so a box holding only spaces is not empty yet reads null.
     */
    public boolean isEmpty() {
        return !LangUtils.hasValue(getControl().getText());
    }
}
