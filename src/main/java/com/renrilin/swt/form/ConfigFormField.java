/*
 * Binds a ConfigItem model to one or more SWT controls, with an optional converter between the
 * model and control forms of the value. update pulls the model value into the controls, flush
 * pushes the control value back into the model, and the value field remembers the last value
 * loaded so that user edits can be detected. Subclasses read and write the control and define when
 * it is empty. While a model value is being loaded, flush is suppressed and the controls carry an
 * IGNORE_EVENTS flag; registered listeners are then told through a synthetic selection event.
 */
package com.renrilin.swt.form;

import com.renrilin.config.ConfigItem;
import com.renrilin.swt.form.converter.IConverter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

public abstract class ConfigFormField<CONTROL extends Control, TYPE extends Serializable> {

	/**
	 * Data key under which each control stores this field, so code holding only the control can
	 * reach it.
	 */
	public static final String AUTO_FLUSH = "AUTO_FLUSH";

	/**
	 * Element 0 is the primary control; getControl and isIgnoreEvents use only that one.
	 */
	private final CONTROL[] controls;

	// last value loaded from the model
	private TYPE value;

	private ConfigItem<TYPE> model;

	private IConverter<TYPE> converter;

	/**
	 * True only inside setValueFromModel, so flush calls caused by the programmatic write are
	 * dropped.
	 */
	private boolean ignoreFlush = false;

	private final List<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();

	public ConfigFormField(ConfigItem<TYPE> lModel, CONTROL... lControl) {
		this(lModel, null, lControl);
	}

	public ConfigFormField(ConfigItem<TYPE> lModel, IConverter<TYPE> lConverter, CONTROL... lControl) {
		// Controls must be assigned before setModel, because update(true) writes into them.
		this.controls = lControl;
		this.converter = lConverter;
		if (lModel != null) {
			setModel(lModel);
		}
		for (Control c : controls) {
			c.setData(AUTO_FLUSH, this);
		}
	}

	private void setValueFromModel(TYPE v) {
		ignoreFlush = true;
		value = v;
		TYPE convertedValue = converter != null ? converter.toControl(v) : v;

		TYPE controlValue = getValueFromControl();

		// The control is rewritten, and listeners fire, only when it is locked or shows something
		// other than the converted model value.
		if (isLocked() || !ConfigFormField.equals(convertedValue, controlValue)) {
			setIgnoreEvents(true);
			setValueInControl(convertedValue);
			setIgnoreEvents(false);

			// Fire selection events to all listeners
			if (controls != null) {
				for (SelectionListener listener : selectionListeners) {
					Event ev = new Event();
					ev.widget = getControl();
					SelectionEvent se = new SelectionEvent(ev);
					listener.widgetSelected(se);
				}
			}

		}

		ignoreFlush = false;
	}

	protected abstract void setValueInControl(TYPE value);

	public final CONTROL getControl() {
		return controls[0];
	}

	public final CONTROL getControls(int index) {
		return controls[index];
	}

	public final CONTROL[] getControls() {
		return controls;
	}

	public final TYPE getValue() {
		// A locked or empty field reports the model's value instead of the control's, or null with
		// no model.
		if (isLocked() || isEmpty()) {
			return getModel() != null ? getModel().getValue() : null;
		}
		TYPE valueFromControl = getValueFromControl();
		return converter != null ? converter.fromControl(valueFromControl) : valueFromControl;
	}

	/**
	 * Writes to the control without touching the remembered value, so isModified can become true
	 * afterwards.
	 */
	public final void setValue(TYPE value) {
		TYPE convertedValue = converter != null ? converter.toControl(value) : value;
		setIgnoreEvents(true);
		setValueInControl(convertedValue);
		setIgnoreEvents(false);
	}

	public boolean isIgnoreEvents() {
		// The flag is read from the first control only, although setIgnoreEvents sets it on all of
		// them.
		Object o = getControl().getData("IGNORE_EVENTS");
		if (o != null && o instanceof Boolean) {
			Boolean ignore = (Boolean) o;
			return ignore.booleanValue();
		}
		return false;
	}

	public void setIgnoreEvents(boolean ignore) {
		for (Control c : controls) {
			if (ignore) {
				c.setData("IGNORE_EVENTS", new Boolean(true));
			} else {
				c.setData("IGNORE_EVENTS", null);
			}
		}

	}

	protected abstract TYPE getValueFromControl();

	public abstract boolean isEmpty();

	public final boolean isModified() {
		TYPE t = getValue();
		TYPE v = value;
		// Locked fields never count as modified, and having no model counts as locked.
		return !equals(t, v) && !isLocked();
	}

	public final boolean isLocked() {
		if (model == null) {
			return true;
		}
		return model.isLocked();
	}

	/**
	 * @param force
	 *            forces update even if !isModified()
	 */
	public final boolean update(boolean force) {
		if (model != null) {
			for (CONTROL c : controls) {
				c.setEnabled(!model.isLocked());
			}
			force |= model.isLocked();
			TYPE modelValue = model.getValue();
			// Forced reload, or a user edit: the control is overwritten only if it already equals
			// the model value, which keeps user changes.
			if (force || isModified()) {
				// Don't clobber user changes with model values
				if (force || equals(getValue(), modelValue)) {
					setValueFromModel(modelValue);
				}
				// Returns true on a conflict; for example, loaded 5, user typed 7, model now 9:
				// 5≠9 and 7≠9 give true, and the control keeps 7.
				return !force && !equals(value, modelValue) && !equals(getValue(), modelValue);
			}
			// Unmodified fields simply follow the model.
			setValueFromModel(modelValue);
		}
		return false;
	}

	public final void flush() {
		if (model == null || ignoreFlush) {
			return;
		}
		// Uses the raw control value, not getValue, so an empty control is also written to the
		// model.
		TYPE v = getValueFromControl();
		if (converter != null) {
			v = converter.fromControl(v);
		}
		model.setValue(v);
	}

	public final ConfigItem<TYPE> getModel() {
		return model;
	}

	public final void setModel(ConfigItem<TYPE> model) {
		this.model = model;
		if (this.model != null) {
			update(true);
		} else {
			// With no model the field forgets its value and writes null into the control.
			TYPE nullString = null;
			setValueFromModel(nullString);
		}
	}

	/**
	 * Null-safe equality: two nulls are equal, and one null is never equal to a non-null.
	 */
	public static boolean equals(Object c1, Object c2) {
		if (c1 == null) {
			return (c2 == null);
		} else if (c2 == null) {
			return false;
		}

		return (c1.equals(c2));
	}

	/**
	 * Registers a listener that is notified when the value is set from the model
	 * 
	 * @param listener
	 */
	public void addSelectionListener(SelectionListener listener) {
		selectionListeners.add(listener);
	}

	public void removeSelectionListener(SelectionListener listener) {
		selectionListeners.remove(listener);
	}
}
