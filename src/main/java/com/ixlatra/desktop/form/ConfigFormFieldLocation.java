package com.ixlatra.desktop.form;

import com.ixlatra.desktop.components.Location;
import com.renrilin.config.ConfigItem;
import com.renrilin.swt.form.ConfigFormField;
import com.renrilin.utils.LangUtils;

/**
 * Field backed by the file path of the desktop Location component, not
 * com.renrilin.messaging.Location. The path is stored as given.
 */
public class ConfigFormFieldLocation extends ConfigFormField<Location, String> {

    public ConfigFormFieldLocation(ConfigItem<String> model, Location control) {
        super(model, control);
    }

    @Override
    protected String getValueFromControl() {
        return getControl().getFile();
    }

    @Override
    protected void setValueInControl(String value) {
        getControl().setFile(value);
    }

    /**
     * Determine if this field is empty.
     * 
     * @return Returns true if empty and false otherwise.
     */
    @Override
    public boolean isEmpty() {
        // The field is empty whenever LangUtils.hasValue rejects the path.
        return !LangUtils.hasValue(getControl().getFile());
    }
}
