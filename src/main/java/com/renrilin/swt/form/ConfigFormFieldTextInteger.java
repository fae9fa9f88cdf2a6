/*
 * Binds an Integer config item to a text box, parsing the text with SWTUtil.getInt and passing it
 * through an optional converter.
 */
package com.renrilin.swt.form;

import com.renrilin.config.ConfigItem;
import com.renrilin.swt.form.converter.IConverter;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.widgets.Text;

public class ConfigFormFieldTextInteger extends ConfigFormField<Text, Integer> {

	public ConfigFormFieldTextInteger(ConfigItem<Integer> model, Text control) {
		super(model, control);
	}

	public ConfigFormFieldTextInteger(ConfigItem<Integer> model, IConverter<Integer> lConverter, Text control) {
		super(model, lConverter, control);
	}

	@Override
	protected Integer getValueFromControl() {
		Text txt = getControl();
		return SWTUtil.getInt(txt);
	}

	@Override
	protected void setValueInControl(Integer value) {
		Text txt = getControl();
		if (value != null) {
			// Null is shown as empty text.
			SWTUtil.setText(txt, value.toString());
		} else {
			SWTUtil.setText(txt, "");
		}
	}

	@Override
	public boolean isEmpty() {
		// Emptiness is tested on the raw text, so a blank box makes getValue return the model's
		// value rather than a parsed number.
		return !LangUtils.hasValue(getControl().getText());
	}
}
