/*
 * Binds a Boolean config item to a check button's selection state; it is never empty, so the
 * button is read unless the model is locked.
 */
package com.renrilin.swt.form;

import com.renrilin.config.ConfigItem;

import org.eclipse.swt.widgets.Button;

public class ConfigFormFieldCheckbox extends ConfigFormField<Button, Boolean> {

	public ConfigFormFieldCheckbox(ConfigItem<Boolean> config, Button button) {
		super(config, button);
	}

	@Override
	protected Boolean getValueFromControl() {
		return getControl().getSelection();
	}

	@Override
	protected void setValueInControl(Boolean value) {
		getControl().setSelection(value);
	}

	@Override
	public boolean isEmpty() {
		return false;
	}
}
