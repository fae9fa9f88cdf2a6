/*
 * Config field that binds an Integer setting directly to the Spinner's value, optionally through
 * an IConverter handed to the base class. It never reports itself empty.
 */
package com.ixlatra.desktop.form;

import com.ixlatra.desktop.components.Spinner;
import com.renrilin.config.ConfigItem;
import com.renrilin.swt.form.ConfigFormField;
import com.renrilin.swt.form.converter.IConverter;

public class ConfigFormFieldSpinner extends ConfigFormField<Spinner, Integer> {

	public ConfigFormFieldSpinner(ConfigItem<Integer> model, Spinner control) {
		super(model, control);
	}

	public ConfigFormFieldSpinner(ConfigItem<Integer> model, IConverter<Integer> converter, Spinner control) {
		super(model, converter, control);
	}

	@Override
	protected Integer getValueFromControl() {
		return getControl().getValue();
	}

	@Override
	protected void setValueInControl(Integer value) {
		getControl().setValue(value);
	}

	/**
	 * Determine if this field is empty.
	 * 
	 * @return Returns true if empty or false otherwise.
	 */
	@Override
	public boolean isEmpty() {
		// The spinner always holds a number, so there is no empty state to report.
		return false;
	}
}
