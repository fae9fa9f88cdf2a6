/*
 * Config field that picks a locale string from a combo. The first entry means automatic; the
 * entries after it follow CPText.getSupportedLocales() in order, so combo index i maps to
 * supported locale i-1. Reading and writing therefore rely on that list keeping the same order on
 * every call. An unset value is shown as the automatic entry, and choosing that entry stores null.
 */
package com.ixlatra.desktop.form;

import com.ixlatra.service.CPText;
import com.renrilin.config.ConfigItem;
import com.renrilin.i18n.LocaleUtil;
import com.renrilin.swt.form.ConfigFormField;
import com.renrilin.utils.LangUtils;

import java.util.Locale;

import org.eclipse.swt.widgets.Combo;

public class ConfigFormFieldLanguage extends ConfigFormField<Combo, String> {

	public ConfigFormFieldLanguage(ConfigItem<String> configItem, Combo control) {
		super(null, control);
		
		final String auto = CPText.getString("Global.Automatic");
		control.add(auto);
		
		for (Locale l : CPText.getSupportedLocales()) {
    		String name = CPText.getString(l.toString());
    		// A lookup counts as untranslated when it is blank or contains the locale code after
    		// its first character.
    		if (!LangUtils.hasValue(name) || name.indexOf(l.toString()) > 0) { // no translation for this yet, just use the default name
    			name = l.getDisplayName();
    		}
			control.add(name);
    	}

		// Automatic is preselected and the model is attached only now, after every entry exists,
		// so a value pushed into the combo can be found by index.
		getControl().select(0);
		setModel(configItem);
        
	}

	@Override
	protected String getValueFromControl() {
		final int index = getControl().getSelectionIndex();
		// Index 0 (automatic) and -1 (nothing selected) both give null. For example, index 2 gives
		// supportedLocales[1].toString().
		if (index < 1) {
			return null;
		} else {
			Locale[] supportedLocales = CPText.getSupportedLocales();
			final Locale selectedLocale = supportedLocales[index-1];
			return selectedLocale.toString();
		}
	}

	@Override
	protected void setValueInControl(String value) {
		if (!LangUtils.hasValue(value)) {
			getControl().select(0);
			return;
		}
		final Locale locale = LocaleUtil.getLocale(value);
		// A locale missing from the supported list gets index 0, so it is shown as automatic.
		int index = getLocaleIndex(locale);
		getControl().select(index);
	}
	
	private int getLocaleIndex(Locale locale) {
		Locale[] supportedLocales = CPText.getSupportedLocales();
		for (int i = 0; i < supportedLocales.length; i++) {
			if (supportedLocales[i].equals(locale)) {
				return i+1;
			}
		}
		return 0;
	}
	
    /**
     * Determine if this field is empty.
     * 
     * @return Returns true if empty and false otherwise.
     */
	@Override
	public boolean isEmpty() {
		// Only -1 counts as empty; the automatic entry at index 0 is a real selection.
		return getControl().getSelectionIndex() < 0;
	}

}
