/*
 * Config field that edits one address string through two Text controls, host in the first and port
 * in the second. Location converts both ways: it splits a stored address into parts and joins the
 * parts back into a full address.
 */
package com.ixlatra.desktop.form;

import com.renrilin.config.ConfigItem;
import com.renrilin.messaging.Location;
import com.renrilin.swt.form.ConfigFormField;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.widgets.Text;

public class ConfigFormFieldAddress extends ConfigFormField<Text, String> {

    public ConfigFormFieldAddress(ConfigItem<String> model, Text... control) {
        super(model, control);
    }

    @Override
    protected String getValueFromControl() {
        String host = SWTUtil.getText(getControls()[0]);
        // SWTUtil.getInt is given 0 as its fallback value for the port.
        int port = SWTUtil.getInt(getControls()[1], 0);
        Location loc = new Location(host, port);
        return loc.getFullAddress();
    }

    @Override
    protected void setValueInControl(String value) {
        Location loc = new Location(value);
        SWTUtil.setText(getControls()[0], loc.getAddress());
        // The port is written as decimal text by concatenating it onto an empty string.
        SWTUtil.setText(getControls()[1], "" + loc.getPort());
    }

    @Override
    public boolean isEmpty() {
        // The field counts as empty if any control has no value, so a host with a blank port is
        // already empty.
        for (Text txt : getControls()) {
            if (!LangUtils.hasValue(txt.getText())) {
                return true;
            }
        }

        return false;
    }
}
