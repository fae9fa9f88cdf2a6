/*
 * Binds one or more SWT controls to a value read from a model object, optionally passing that
 * value through an IConverter between its model form and its control form. Subclasses supply how
 * to read the model and how to read and write the control. The base class keeps the last model
 * value and compares it with what the control currently shows to tell whether the user edited it.
 * setModel and update push model values into the control and, when the control's content changes,
 * notify registered selection listeners with synthetic selection events.
 */
package com.renrilin.swt.form;

import com.renrilin.swt.form.converter.IConverter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

public abstract class ModelFormField<CONTROL extends Control, TYPE, MODEL> {

  private final CONTROL[] controls;
  /**
   * Last value taken from the model, kept in model form; isModified compares the control's value,
   * converted back, against it.
   */
  private TYPE value;
  private MODEL model;
  private IConverter<TYPE> converter;
  private final List<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();

  /**
   * ModelFormField that must be updated using the {@link ModelFormField#update} method because it does not
   * have a model.
   * 
   * @param lControl
   */
  public ModelFormField(CONTROL... lControl) {
    // Without a model, update does nothing and returns false until setModel supplies one.
    this(null, null, lControl);
  }

  public ModelFormField(MODEL lModel, CONTROL... lControls) {
    this(lModel, null, lControls);
  }

  public ModelFormField(MODEL lModel, IConverter<TYPE> lConverter, CONTROL... lControls) {
    this.controls = lControls;
    this.converter = lConverter;
    if (lModel != null) {
      setModel(lModel);
    }
  }

  protected abstract TYPE getValueFromModel(MODEL dataModel);

  /**
   * The model value is recorded first, so isModified then tests whether the control already shows
   * it. Only when it differs is the control rewritten and each selection listener sent a synthetic
   * selection event whose widget is the first control.
   */
  private void setValueFromModel(TYPE v) {
    value = v;
    if (isModified()) {
      TYPE convertedValue = converter != null ? converter.toControl(v) : v;
      setValueInControl(convertedValue);
      if (controls != null) {
        for (SelectionListener listener : selectionListeners) {
          Event ev = new Event();
          ev.widget = getControl();
          SelectionEvent se = new SelectionEvent(ev);
          listener.widgetSelected(se);
        }
      }
    }
  }

  protected abstract void setValueInControl(TYPE controlValue);

  protected abstract TYPE getValueFromControl();

  /**
   * Gets just the first control of the field.
   * 
   * @return
   */
  public final CONTROL getControl() {
    // Needs at least one control; an empty array makes this index fail.
    return controls[0];
  }

  /**
   * If there is more than one control field, gets all the controls as an array, otherwise if there is only one,
   * gets that one in an array.
   * 
   * @return
   */
  public final CONTROL[] getControls() {
    return controls;
  }

  public final TYPE getValue() {
    TYPE valueFromControl = getValueFromControl();
    return converter != null ? converter.fromControl(valueFromControl) : valueFromControl;
  }

  public final void setValue(TYPE value) {
    TYPE convertedValue = converter != null ? converter.toControl(value) : value;
    setValueInControl(convertedValue);
  }

  public boolean isModified() {
    TYPE t = getValue();
    TYPE v = value;
    return !equals(t, v);
  }

  /**
   * Returns true only when not forced and the control was edited and the model moved to a value
   * matching neither: stored "a", control "b", model "c" gives true and leaves "b" in the control.
   * With force the edit is overwritten. With no edit the model value is always pushed. Without a
   * model it returns false.
   */
  public boolean update(boolean force) {
    if (model != null) {
      TYPE modelValue = getValueFromModel(model);
      if (isModified()) {
        if (force || equals(getValue(), modelValue)) {
          setValueFromModel(modelValue);
        }
        return !force && !equals(value, modelValue) && !equals(getValue(), modelValue);
      } else {
        setValueFromModel(modelValue);
      }
    }
    return false;
  }

  public void setModel(MODEL model) {
    this.model = model;
    if (this.model != null) {
      TYPE modelValue = getValueFromModel(this.model);
      setValueFromModel(modelValue);
    } else {
      // With no model the stored value becomes null, and the control receives the converter's form
      // of null unless its value already converts back to null.
      TYPE nullString = null;
      setValueFromModel(nullString);
    }
  }

  // utils

  public static boolean equals(Object c1, Object t) {
    if (c1 == null) {
      return t == null;
    }
    if (t == null) {
      return false;
    }
    return c1.equals(t);
  }

  public void addSelectionListener(SelectionListener listener) {
    selectionListeners.add(listener);
  }

  public void removeSelectionListener(SelectionListener listener) {
    selectionListeners.remove(listener);
  }
}
