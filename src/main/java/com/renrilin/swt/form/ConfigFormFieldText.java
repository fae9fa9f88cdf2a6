/*
 * Binds a String config item to a text box, trimming text when it is read and showing an empty
 * string for a value without content.
 */
package com.renrilin.swt.form;

import com.renrilin.config.ConfigItem;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.widgets.Text;

public class ConfigFormFieldText extends ConfigFormField<Text, String> {

	public ConfigFormFieldText(ConfigItem<String> model, Text control) {
		super(model, control);
	}

	@Override
	protected void setValueInControl(String value) {
		Text text = getControl();
		if (LangUtils.hasValue(value)) {
			SWTUtil.setText(text, value);
		} else {
			SWTUtil.setText(text, "");
		}
	}

	@Override
	public boolean isEmpty() {
		// A field whose trimmed text has no value is empty, so getValue then returns the model's
		// value.
		return !LangUtils.hasValue(getValueFromControl());
	}

	@Override
	protected String getValueFromControl() {
		String value = getControl().getText();
		if (LangUtils.hasValue(value)) {
			value = value.trim();
		}
		return value;
	}

	public void setFocus() {
		// Selects all text before focusing, so typing replaces the whole value.
		getControl().selectAll();
		getControl().setFocus();
	}

}
