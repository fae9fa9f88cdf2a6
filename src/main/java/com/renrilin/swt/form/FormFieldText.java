/*
 * Text-box form field where blank or whitespace-only text reads as null and other text is trimmed;
 * a null or empty value is shown as an empty box.
 */
package com.renrilin.swt.form;

import com.renrilin.mvc.IPropertyChangeSupport;
import com.renrilin.swt.form.converter.IConverter;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.widgets.Text;

public class FormFieldText extends FormField<Text, String> {

	public FormFieldText(Text control, IPropertyChangeSupport model, Enum property) {
		super(control, model, property);
	}

	public FormFieldText(Text txt, IPropertyChangeSupport model, Enum property, IConverter<String> converter) {
		super(txt, model, property, converter);
	}

	@Override
	protected String getValueFromControl(Text control) {
		// Reads through getControl(), the same control that is passed in.
		String value = getControl().getText();
		if (LangUtils.hasValue(value)) {
			value = value.trim();
		}
		// Mapping blank to null makes an empty box equal to a null model value, so it does not
		// count as modified.
		return LangUtils.hasValue(value) ? value : null;
	}

	public boolean isEmpty() {
		return !LangUtils.hasValue(getValue());
	}

	@Override
	protected void setValueInControl(Text control, String value) {
		if (LangUtils.hasValue(value)) {
			SWTUtil.setText(control, value);
		} else {
			SWTUtil.setText(control, "");
		}
	}
}
