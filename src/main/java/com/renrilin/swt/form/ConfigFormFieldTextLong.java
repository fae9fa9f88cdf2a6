package com.renrilin.swt.form;

import com.renrilin.config.ConfigItem;
import com.renrilin.swt.form.converter.IConverter;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.widgets.Text;

public class ConfigFormFieldTextLong extends ConfigFormField<Text, Long> {

	public ConfigFormFieldTextLong(ConfigItem<Long> model, Text control) {
		super(model, control);
	}

	public ConfigFormFieldTextLong(ConfigItem<Long> model, IConverter<Long> lConverter, Text control) {
		super(model, lConverter, control);
	}

	@Override
	protected Long getValueFromControl() {
		Text txt = getControl();
		// Parsed as a long, so the full long range survives a round trip through the control;
		// unparsable text yields 0, as SWTUtil.getInt gives.
		try {
			return Long.valueOf(txt.getText().trim());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	@Override
	protected void setValueInControl(Long value) {
		Text txt = getControl();
		if (value != null) {
			SWTUtil.setText(txt, value.toString());
		} else {
			SWTUtil.setText(txt, "");
		}
	}

	@Override
	public boolean isEmpty() {
		// Emptiness is judged on the raw text. An empty box therefore makes getValue() return the
		// model's value.
		return !LangUtils.hasValue(getControl().getText());
	}

}
