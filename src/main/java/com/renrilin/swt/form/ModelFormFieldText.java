package com.renrilin.swt.form;

import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.widgets.Text;

/**
 * A text control bound to a String read from a model; an empty box reads as null.
 */
public abstract class ModelFormFieldText<MODEL> extends ModelFormField<Text, String, MODEL> {

    public ModelFormFieldText(Text control) {
        super(control);
    }

    public ModelFormFieldText(MODEL model, Text control) {
        super(model, control);
    }

    @Override
    protected String getValueFromControl() {
        // an empty box reads as null, as null shows empty: with no model it is unmodified
        String text = getControl().getText();
        return LangUtils.hasValue(text) ? text : null;
    }

    @Override
    protected void setValueInControl(String value) {
        SWTUtil.setText(getControl(), value != null ? value : "");
    }

    public boolean isEmpty() {
        return !LangUtils.hasValue(getControl().getText());
    }
}
