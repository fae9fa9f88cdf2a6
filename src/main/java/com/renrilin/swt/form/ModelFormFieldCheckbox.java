package com.renrilin.swt.form;

import org.eclipse.swt.widgets.Button;

/**
 * A checkbox bound to a Boolean read from a model; null shows unchecked.
 */
public abstract class ModelFormFieldCheckbox<MODEL> extends ModelFormField<Button, Boolean, MODEL> {

    public ModelFormFieldCheckbox(Button control) {
        super(control);
    }

    public ModelFormFieldCheckbox(MODEL model, Button control) {
        super(model, control);
    }

    @Override
    protected Boolean getValueFromControl() {
        return getControl().getSelection();
    }

    @Override
    protected void setValueInControl(Boolean value) {
        getControl().setSelection(value != null && value);
    }
}
