package com.renrilin.swt.form.converter;

/**
 * Converts a form value between its model form and the form shown in the control.
 */
public interface IConverter<TYPE> {

    TYPE toControl(TYPE value);

    TYPE fromControl(TYPE value);
}
