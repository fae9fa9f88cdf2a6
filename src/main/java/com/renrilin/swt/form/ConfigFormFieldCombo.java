/*
 * Binds a String config item to a combo by position: values[i] is the model string for combo item
 * i, so the array must match the combo's items.
 */
package com.renrilin.swt.form;

import com.renrilin.config.ConfigItem;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.widgets.Combo;

public class ConfigFormFieldCombo extends ConfigFormField<Combo, String> {

	private final String[] values;

	public ConfigFormFieldCombo(ConfigItem<String> model, Combo control, String[] lValues) {
		super(model, control);
		this.values = lValues;
	}

	public ConfigFormFieldCombo(ConfigItem<String> model, Combo control, Enum[] enums) {
		super(model, control);
		// Enum constants are stored by name() in declaration order.
		values = new String[enums.length];
		for (int i = 0; i < enums.length; i++) {
			values[i] = enums[i].name();
		}
	}

	@Override
	protected String getValueFromControl() {
		if (values == null) {
			return null;
		}
		// No selection reads as null.
		int selected = getControl().getSelectionIndex();
		if (selected < 0) {
			return null;
		}
		return values[selected];
	}

	@Override
	protected void setValueInControl(String value) {
		if (values == null) {
			return;
		}
		// A value that is not in the array leaves the current selection unchanged.
		for (int i = 0; i < values.length; i++) {
			String v = values[i];
			if (LangUtils.equals(value, v)) {
				getControl().select(i);
				return;
			}
		}
	}

	@Override
	public boolean isEmpty() {
		// Empty means nothing is selected, so getValue then falls back to the model value.
		return getControl().getSelectionIndex() < 0;
	}
}
