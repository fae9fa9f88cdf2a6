/*
 * Ties one control to a single named property of an observable model. The constructor registers
 * the field as a listener for that property, and the value field keeps the latest new value. On
 * each change, the control is refreshed only if it still shows the old value, so unsaved user
 * edits survive. revert pushes the remembered value back whenever the control differs from it.
 */
package com.renrilin.swt.form;

import com.renrilin.mvc.IPropertyChangeSupport;
import com.renrilin.swt.form.converter.IConverter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public abstract class FormField<CONTROL, TYPE> implements PropertyChangeListener {

	private final CONTROL control;

	// last value received from the model
	private TYPE value;

	private final IConverter<TYPE> converter;

	public FormField(CONTROL lControl, IPropertyChangeSupport model, Enum property) {
		this(lControl, model, property, null);
	}

	public FormField(CONTROL lControl, IPropertyChangeSupport model, Enum property, IConverter<TYPE> lConverter) {
		this.control = lControl;
		this.converter = lConverter;
		// The enum's name() is the event key, so the model must fire changes under that same name.
		model.addPropertyChangeListener(property.name(), this);
	}

	private void setValue(TYPE v) {
		// Skips the write when the control already holds the remembered value.
		if (isModified()) {
			TYPE convertedValue = converter != null ? converter.toControl(v) : v;
			setValueInControl(control, convertedValue);
		}
	}

	protected abstract void setValueInControl(CONTROL control, TYPE value);

	public final TYPE getValue() {
		TYPE valueFromControl = getValueFromControl(control);
		return converter != null ? converter.fromControl(valueFromControl) : valueFromControl;
	}

	protected abstract TYPE getValueFromControl(CONTROL control);

	public CONTROL getControl() {
		return control;
	}

	public boolean isModified() {
		TYPE t = getValue();
		TYPE v = value;
		return !FormField.equals(t, v);
	}

	public static boolean equals(Object c1, Object c2) {
		if (c1 == null) {
			return (c2 == null);
		} else if (c2 == null) {
			return false;
		}

		return (c1.equals(c2));
	}

	public void revert() {
		setValue(value);
	}

	@SuppressWarnings("unchecked")
	public void propertyChange(PropertyChangeEvent evt) {
		this.value = (TYPE) evt.getNewValue();
		// Example: the model changes from "a" to "b"; a box showing "a" becomes "b", while a box
		// the user changed to "x" keeps "x".
		if (FormField.equals(evt.getOldValue(), getValue())) {
			revert();
		}
	}
}
